package beldetia.jchem.db;

/**
 * Names of the property-table entries that keep the Chemical Terms expressions of the
 * Chemical Terms columns of structure tables:
 * <code>table.TABLE.chemTermColumn.COLUMN</code> (<code>idxtable.</code> for index tables).
 */
public final class CTColumnPropUtil {

    /**
     * Put between the table name and the column name, so a table's entries share one prefix.
     */
    private static final String CT_COLUMN_INFIX = ".chemTermColumn.";

    private CTColumnPropUtil() {
    }

    /**
     * @param tableName the table name with schema
     * @param indexTable whether the table is an index table
     * @return the common prefix of the property names of the table's Chemical Terms columns
     */
    public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
        // For example, ("S.T", false) gives "table.S.T.chemTermColumn." and ("S.T", true) gives
        // "idxtable.S.T.chemTermColumn.".
        return (indexTable ? "idxtable." : "table.") + tableName + CT_COLUMN_INFIX;
    }

    /**
     * @param tableName the table name with schema
     * @param indexTable whether the table is an index table
     * @param columnName the column name
     * @return the property name of the column's Chemical Terms expression
     */
    public static String getChemTermColumnPropName(String tableName, boolean indexTable,
            String columnName) {
        // Every column's property name starts with the prefix above, so all entries of one table
        // can be matched by that prefix.
        return getChemTermColumnPropNamePfx(tableName, indexTable) + columnName;
    }
}
