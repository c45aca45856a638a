package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.List;

/**
 * Records the modifications of a structure collection for the caches of the collection, so that
 * their {@link CacheUpdater} can find them.
 */
public interface CacheUpdateRecordHolder {

    /**
     * Tells which caches the modifications are recorded for.
     */
    interface CacheProvider {

        /**
         * @return every cache registered for the collection
         */
        List<String> getAllRegisteredCaches();

        /**
         * @return the caches registered since the last call
         */
        List<String> getNewCaches() throws PersistenceException;
    }

    /**
     * Releases the resources of the holder.
     */
    void close() throws PersistenceException;

    /**
     * Records the modifications kept back so far.
     *
     * @param cacheProvider the caches to record for
     */
    void flush(CacheProvider cacheProvider) throws PersistenceException;

    /**
     * @return true if the holder needs the id of each inserted record
     */
    boolean needsReturnIdOnInsert();

    /**
     * @param id id of the deleted record
     * @param caches the caches to record for
     */
    void storeDelete(long id, List<String> caches) throws PersistenceException;

    /**
     * @param structureRecord the inserted record
     * @param cacheProvider the caches to record for
     */
    void storeInsert(StructureRecord structureRecord, CacheProvider cacheProvider) throws PersistenceException;

    /**
     * Records a deletion of records not known one by one.
     *
     * @param caches the caches to record for
     */
    void storeMultipleDeletes(List<String> caches) throws PersistenceException;

    /**
     * @param structureRecord the updated record
     * @param cacheProvider the caches to record for
     */
    void storeUpdate(StructureRecord structureRecord, CacheProvider cacheProvider) throws PersistenceException;
}
