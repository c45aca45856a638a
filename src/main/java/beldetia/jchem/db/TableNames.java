package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the names of the structure tables recorded in the property table.
 */
public final class TableNames {

    /**
     * The class has no instances; only the static iterator method is used.
     */
    private TableNames() {
    }

    /**
     * Returns the structure table names. The names are read at once; the progress writer, if
     * given, notes the table being handed out.
     *
     * @param conh the connection handler
     * @param pw the progress writer, may be null
     * @return the names of the structure tables
     * @throws SQLException if the property table cannot be read
     */
    public static Iterator<String> iterator(ConnectionHandler conh, ProgressWriter pw)
            throws SQLException {
        // All names are read here, before the first call to next. A failure reading the property
        // table therefore throws from this method, never during the iteration.
        final List<String> names = new DatabaseProperties(conh, false).getStructureTableNames();
        final Iterator<String> it = names.iterator();
        // This iterator does not override remove, so remove throws UnsupportedOperationException
        // and the name list cannot be changed through it.
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public String next() {
                String name = it.next();
                // The note is set as each name is handed out, so the progress writer shows the
                // table returned last.
                if (pw != null) {
                    pw.setNote("Table " + name);
                }
                return name;
            }
        };
    }
}
