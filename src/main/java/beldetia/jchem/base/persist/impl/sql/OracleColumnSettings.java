package beldetia.jchem.base.persist.impl.sql;

import java.sql.Types;

/**
 * Storage settings of LOB columns of Oracle tables.
 */
public enum OracleColumnSettings {

    INSTANCE;

    /**
     * The storage clause of a LOB column, appended to CREATE TABLE: LOBs are kept in the row while
     * small and read through the buffer cache, as structures are read often.
     *
     * @param columnType {@link Types#BLOB} or {@link Types#CLOB}
     * @param columnName name of the column
     * @return the clause, starting with a line break; empty for other column types
     */
    public String getColumnStorageExtension(int columnType, String columnName) {
        // Only LOB columns take a LOB storage clause; other columns add nothing to the statement.
        if (columnType != Types.BLOB && columnType != Types.CLOB) {
            return "";
        }
        // The column name is inserted as given.
        return "\nLOB (" + columnName + ") STORE AS (ENABLE STORAGE IN ROW CACHE)";
    }
}
