package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.util.ConnectionHandler;

import java.util.Set;

/**
 * Keeps a structure cache in step with the changes of its collection: it tells which records were
 * inserted, updated or deleted since the cache was last updated, and where to read them from.
 */
public interface CacheUpdater {

    /**
     * Deletes the change logs of caches that are no longer valid.
     *
     * @param validCacheIds ids of the caches still valid
     * @param ch connection handler
     */
    void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler ch) throws PersistenceException;

    /**
     * Deletes the changes marked by {@link #markChanges(ConnectionHandler)}: they have been applied.
     *
     * @param ch connection handler
     */
    void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * @param ch connection handler
     * @return the changes marked by {@link #markChanges(ConnectionHandler)}
     */
    CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * @param ch connection handler
     * @return the retriever that reads the changed records
     */
    StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch);

    /**
     * @return true if the cache holds all the data of the records
     */
    boolean isAllDataStoredInCache();

    /**
     * @return true if data should be read from the cache rather than from the database
     */
    boolean isCachePreferred();

    /**
     * @return true if the records are stored in the database
     */
    boolean isDataStoredInDB();

    /**
     * @return true if the changes are read from the database
     */
    boolean isDbUsedForUpdate();

    /**
     * @param invalidItemCount number of changed items
     * @param itemCount number of all items
     * @return true if reloading the whole cache is better than applying the changes
     */
    boolean isFullReloadNeeded(int invalidItemCount, int itemCount);

    /**
     * @param ch connection handler
     * @return true if the change log of the cache can be used
     */
    boolean isValid(ConnectionHandler ch) throws PersistenceException;

    /**
     * Marks the changes logged so far, so that they are read by the next
     * {@link #getChanges(ConnectionHandler)}.
     *
     * @param ch connection handler
     */
    void markChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * Removes the change logs of an expired cache.
     *
     * @param ch connection handler
     * @param expiredCacheId id of the expired cache
     */
    void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) throws PersistenceException;
}
