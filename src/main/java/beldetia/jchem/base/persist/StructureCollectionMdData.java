package beldetia.jchem.base.persist;

import java.sql.SQLException;

/**
 * Writes the molecular descriptor data of the structures of a collection into its descriptor
 * table, one row per structure id.
 */
public abstract class StructureCollectionMdData {

    /**
     * Stores the descriptor of a new structure.
     *
     * @param id structure id (cd_id)
     * @param data descriptor data; nothing is stored for null
     */
    public abstract void insertMdData(int id, byte[] data) throws SQLException;

    /**
     * Replaces the descriptor of a structure, or stores it if there was none.
     *
     * @param id structure id (cd_id)
     * @param data descriptor data; for null the stored descriptor is removed
     */
    public abstract void updateMdData(int id, byte[] data) throws SQLException;

    /**
     * Writes the data kept back in a batch.
     */
    public abstract void flush() throws SQLException;

    /**
     * Writes the data kept back and releases the statements.
     */
    public abstract void close() throws SQLException;
}
