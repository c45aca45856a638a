package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Collections;

/**
 * Creates the structure record makers that turn structures into the rows of a structure table.
 */
public class StructureRecordMakerCreator {

    private StructureRecordMakerCreator() {
    }

    /**
     * @param compressingAllowed whether the stored structure may be compressed
     * @param updateHandlerMetaData the metadata of the table
     * @param tableName the name of the table
     */
    public static StructureRecordMaker createStructureRecordMaker(boolean compressingAllowed,
            UpdateHandlerMetaData updateHandlerMetaData, String tableName)
            throws StructureRecordMakerException, PersistenceException {
        // Both overloads end here, with an empty list as the second constructor argument.
        return new StructureRecordMaker(compressingAllowed, Collections.emptyList(), tableName, updateHandlerMetaData);
    }

    /**
     * Reads the metadata of the table from the database, for inserting records.
     *
     * @param compressingAllowed whether the stored structure may be compressed
     * @param ch the connection
     * @param tableName the name of the table
     * @param indexedTable the table indexed by the structure table, may be null
     * @param indexedColumn the indexed column, may be null
     */
    public static StructureRecordMaker createStructureRecordMaker(boolean compressingAllowed, ConnectionHandler ch,
            String tableName, String indexedTable, String indexedColumn)
            throws StructureRecordMakerException, PersistenceException, SQLException {
        // The collection is read from the database on every call. Nothing is cached between calls.
        StructureCollection sc = PersistenceObjectFactory.createStructureCollection(
                ch, tableName, indexedTable, indexedColumn);
        // The metadata comes from that collection as it stands now, including the descriptor
        // names, types and settings.
        UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(
                sc.getStructureCollectionMetaData(),
                true,
                sc.getDescriptorNames(true),
                sc.getDescriptorNames(false),
                sc.getDescriptorTypes(),
                sc.getDescriptorSettings());
        // Delegates so that records made from database metadata are built the same way as those
        // from given metadata.
        return createStructureRecordMaker(compressingAllowed, updateHandlerMetaData, tableName);
    }
}
