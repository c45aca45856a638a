package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.file.ProgressWriter;

import java.util.List;
import java.util.Map;

/**
 * A stored collection of structures (a structure table): records are inserted, updated and
 * deleted through {@link #handleRecord(StructureCollectionModification)}.
 */
public interface StructureCollection {

    /**
     * Writes pending changes and releases the resources of the collection.
     */
    void close() throws PersistenceException;

    /**
     * Writes pending (batched) changes.
     */
    void flush() throws PersistenceException;

    /**
     * @param insert true for the descriptors computed on insert, false for those computed on update
     * @return names of the molecular descriptors kept for the collection
     */
    List<String> getDescriptorNames(boolean insert) throws PersistenceException;

    /**
     * @return descriptor settings by descriptor name
     */
    Map<String, String> getDescriptorSettings() throws PersistenceException;

    /**
     * @return descriptor types by descriptor name
     */
    Map<String, String> getDescriptorTypes() throws PersistenceException;

    /**
     * @return a new record without values, fitting the fields of this collection
     */
    StructureRecord getEmptyStructureRecord() throws PersistenceException;

    /**
     * @return name of the collection
     */
    String getName();

    /**
     * @return number of rows whose values are already precalculated
     */
    int getPrecalculatedRowCount() throws PersistenceException;

    /**
     * @return meta data of the collection
     */
    StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException;

    /**
     * Carries out one insert, update or delete.
     *
     * @param modification the modification
     */
    void handleRecord(StructureCollectionModification modification) throws PersistenceException;

    /**
     * Recalculates the stored values of the collection.
     *
     * @param changeStandardization whether the standardization changes
     * @param standardizerConfig the new standardizer configuration
     * @param chemTermColCfg Chemical Terms expressions by column name, may be null
     * @param tautomerDuplicateFiltering the new tautomer duplicate filtering setting, may be null
     * @param pw progress writer
     * @param regenerationMode regeneration mode
     * @return true if the recalculation succeeded
     */
    boolean recalculateCollection(boolean changeStandardization, String standardizerConfig,
            Map<String, String> chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw,
            int regenerationMode) throws PersistenceException;

    /**
     * Marks every row as not precalculated.
     */
    void resetPreCalculatedValues() throws PersistenceException;

    /**
     * @param batchAllowed whether modifications may be sent to the database in batches
     */
    void setBatchAllowed(boolean batchAllowed);

    /**
     * @param id row id
     * @param value whether the row counts as precalculated
     */
    void setPreCalculated(long id, boolean value) throws PersistenceException;
}
