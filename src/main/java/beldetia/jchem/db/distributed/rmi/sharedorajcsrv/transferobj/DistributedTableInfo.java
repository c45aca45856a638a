package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * The structure table searched by the nodes. In cartridge mode the structure table is the index
 * of a column of another (indexed) table.
 */
public class DistributedTableInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The strings are final and travel with the object to the nodes.
     */
    private final String tableName;
    private final String indexedTable;
    private final String indexedColumn;

    /**
     * @param tableName the structure table
     * @param indexedTable the indexed table in cartridge mode, otherwise null
     * @param indexedColumn the indexed column in cartridge mode, otherwise null
     */
    public DistributedTableInfo(String tableName, String indexedTable, String indexedColumn) {
        this.tableName = tableName;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
    }

    /**
     * @return the structure table
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the indexed table, null if not in cartridge mode
     */
    public String getIndexedTable() {
        return indexedTable;
    }

    /**
     * @return the indexed column, null if not in cartridge mode
     */
    public String getIndexedColumn() {
        return indexedColumn;
    }

    /**
     * @return whether the structure table indexes a column of another table
     */
    public boolean isCartridgeMode() {
        // Only indexedTable decides the mode. indexedColumn is not checked.
        return indexedTable != null;
    }

    @Override
    public String toString() {
        return isCartridgeMode() ? tableName + " (" + indexedTable + "." + indexedColumn + ")" : tableName;
    }
}
