package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * A target collection as searched now: it may be backed by a structure cache, which is loaded or
 * updated before a search.
 */
public interface CurrentTargetCollection extends TargetCollection {

    /**
     * Releases the collection (and its reference to the cache).
     */
    void close() throws PersistenceException;

    /**
     * @return the error of the last cache load, or null
     */
    String getCacheError();

    /**
     * @return time the last cache load took, in milliseconds
     */
    long getCacheLoadTime() throws PersistenceException;

    /**
     * @return size of the cache in megabytes
     */
    double getCacheSize() throws PersistenceException;

    /**
     * @return estimated size of the cache in megabytes
     */
    double getCacheSizeEstimate() throws PersistenceException;

    /**
     * Loads the cache, or brings it up to date.
     */
    void loadCache() throws PersistenceException, DatabaseSearchException, SQLException;

    /**
     * @param sb receives a description of the cache used
     */
    void printSearchInfo(StringBuilder sb);

    /**
     * Drops the reference to the cache.
     */
    void releaseCache();

    /**
     * @param ch the connection handler to use from now on
     */
    void setConnectionHandler(ConnectionHandler ch);

    /**
     * @param cache the cache backing the collection
     */
    void setJChemCache(JChemCache cache);

    /**
     * Brings the data a search needs up to date.
     *
     * @param neededData the data the search needs
     * @return true if a cache is used for the search
     */
    boolean updateBeforeSearchIfNeeded(TargetCollection.NEEDED_DATA neededData)
            throws PersistenceException, DatabaseSearchException, SQLException;
}
