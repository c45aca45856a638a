/*
 * Builds one list of structure table names by reading DatabaseProperties twice, once with false
 * and once with true. It concatenates both results into a new Vector in that order.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Vector;

class CacheUtil {
    static Vector<String> getExistingTables(ConnectionHandler ch) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, false);
        Vector<String> names = dbProps.getStructureTableNames();
        Vector<String> tables = new Vector<String>();
        tables.addAll(names);
        // A second properties object is built with the flag set to true; its names are appended
        // after the first set.
        dbProps = new DatabaseProperties(ch, true);
        names = dbProps.getStructureTableNames();
        tables.addAll(names);
        return tables;
    }
}
