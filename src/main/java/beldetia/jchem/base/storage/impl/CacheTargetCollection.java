/*
 * Serves a structure table's search data from an in-memory JChemCache instead of the database. An
 * instance holds at most one cache reference at a time: setJChemCache swaps it, decrementing the
 * old cache's reference count and incrementing the new one's, and releaseCache or close give it
 * up. loadCache asks the held cache to load through the connection handler, then turns the
 * returned status bits into a DatabaseSearchException or passes per-structure load failures to the
 * error handler. Lookups by cd_id go through findIndexOfCdId, which maps an id to a cache index;
 * -1 is treated as not found, and most accessors then read by that index. Load-time and size
 * queries look the cache up in the shared CachePool by a key built from the repository UUID and
 * table name, not through the held reference.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.context.SearchContextLists;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.sql.search.ScreenedItemsIterator;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheTargetCollection extends TargetCollectionBase implements CurrentTargetCollection {

    private static final Logger logger = Logger.getLogger(CacheTargetCollection.class.getName());
    /**
     * Process-wide pool shared by all instances; it answers the load-time and size queries and
     * supplies the total size shown by printSearchInfo.
     */
    private static final CachePool cachePool = CachePool.getInstance();

    /**
     * Structure cache object.
     */
    private JChemCache cache;
    /**
     * Not final because setConnectionHandler can replace it; loadCache uses whichever handler is
     * current when it runs.
     */
    private ConnectionHandler connectionHandler;
    private final StructureLoadErrorHandler structureLoadErrorHandler;
    /**
     * Assigned only when a load reports the unsuccessful status bit; getCacheError returns it as
     * is.
     */
    private String cacheError;


    /**
     * No cache is attached here, so getCache returns null until setJChemCache is called, and every
     * method that reads the cache needs that call first.
     */
    public CacheTargetCollection(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData,
        StructureLoadErrorHandler structureLoadErrorHandler) {
        super(metaData);
        this.connectionHandler = connectionHandler;
        this.structureLoadErrorHandler = structureLoadErrorHandler;
    }

    /**
     * Wraps the plain collection metadata in CachedTargetCollectionMetaData before delegating to
     * the main constructor.
     */
    public CacheTargetCollection(ConnectionHandler connectionHandler, StructureCollectionMetaData baseMetaData,
        StructureLoadErrorHandler structureLoadErrorHandler)
        throws PersistenceException {
        this(connectionHandler, new CachedTargetCollectionMetaData(baseMetaData), structureLoadErrorHandler);
    }

    @Override
    @Deprecated
    public OriginalStructure getOriginalStructureInBytes(final int id) throws PersistenceException {
        // The index is resolved once, when this method is called, but both accessors below read
        // through getCache on each call, so they use whatever cache is held at that moment.
        final int index = findIndexOfCdId(id);
        return new OriginalStructure() {

            @Override
            public byte[] getStructure() {
                return getCache().getOriginalStructure(index);
            }

            @Override
            public Boolean getChiralFlag() throws PersistenceException {
                String flags = getCache().getIndexEntry(index).getFlags().toString();
                // The chiral flag is true exactly when the flags text contains the letter c.
                return flags == null ? null : flags.contains("c");
            }
        };
    }

    /**
     * Each position i of the result matches idList[i]. For example, with idList {5, 9} where 9 is
     * not cached, result is {bytes, null} and dataFieldValues gains two arrays, the second being
     * null.
     */
    @Override
    public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush,
        boolean getSupergraph) throws PersistenceException {
        int l = idList.length;
        byte[][] result = new byte[l][];
        Object[][] values = new Object[l][];
        int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();
        for (int i = 0; i < l; i++) {
            int index = findIndexOfCdId(idList[i]);
            if (index != -1) {
                // The search structure is read as Markush data only for Markush collections;
                // otherwise null is passed on.
                byte[] markushData = getCollectionType().isMarkush() ? getCache().getSearchStructure(index) : null;
                result[i] = getStructureValue(getCache().getIndexEntry(index).getFlags(), markushData,
                    getCache().getOriginalStructure(index), isMarkush == null ? null : isMarkush, i, getSupergraph);
                if (dataFieldValues != null) {
                    Object[] resultsToReturn = new Object[dataFieldCount];
                    for (int y = 0; y < dataFieldCount; y++) {
                        // Of the requested data fields, only the prepared structure field is
                        // filled, with the cached search structure; every other field is left
                        // null.
                        if (dataFieldNames.get(y).equals(getPreparedStructureFieldName())) {
                            resultsToReturn[y] = getCache().getSearchStructure(index);
                        } else {
                            resultsToReturn[y] = null;
                        }
                    }
                    values[i] = resultsToReturn;
                }
            }
        }
        if (dataFieldValues != null) {
            // Appended once, after the loop, so the caller's list keeps the same order as idList.
            Collections.addAll(dataFieldValues, values);
        }
        return result;
    }

    @Override
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitue) throws PersistenceException {
        return null;
    }

    @Override
    public IndexLimits getIndexLimits() throws PersistenceException {
        // Both limits are inclusive. If getMaxIndex returns 100, the valid range is 0 to 99, and
        // the upper bound is read from the held cache on each call.
        return new IndexLimits() {

            @Override
            public int getMin() {
                return 0;
            }

            @Override
            public int getMax() {
                return getCache().getMaxIndex() - 1;
            }
        };
    }

    @Override
    public HitIterator getAllIDs() throws PersistenceException {
        // The id list is taken once, here, and the iterator walks that snapshot by position, so
        // close has nothing to free.
        final IntVector ids = getCache().getAllIDs();
        return new HitIterator() {

            int i;

            @Override
            public int next() throws PersistenceException {
                int nextId = ids.get(i);
                ++i;
                return nextId;
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return i < ids.size();
            }


            @Override
            public void close() throws PersistenceException {
                //nothing
            }
        };
    }

    @Override
    public int[] getSimilarityDescriptor(int index) {
        return getCache().getSimilarityDescriptor(index);
    }


    @Override
    public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName) throws PersistenceException {
        // Descriptor-backed entries come through getCachedMolIndexEntriesWithMd instead.
        throw new UnsupportedOperationException("Cache cannot provide descriptor data.");
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx) {
        return getCache().getIndexEntry(idx);
    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void setJChemCache(JChemCache cache) {
        // The old cache is released before the field changes, so its count drops, and the new one
        // is acquired after, so its count rises. Passing the same cache does nothing, and passing
        // null only releases.
        if (this.cache != cache) {
            releaseCache();
            this.cache = cache;
            acquireCache();
        }
    }

    @Override
    public void loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
        try {
            // status bits: 4 = loading failed, 8 = out of memory, 1 and 2 = some structures failed to load
            int status = loadCache(getConnectionHandler());
            // The unsuccessful bit is checked first; the out-of-memory bit only chooses which
            // message is stored and thrown.
            if ((status & JChemCache.STATUS_UNSUCCESFUL) > 0) {
                if ((status & JChemCache.STATUS_OUT_OF_MEMORY) > 0) {
                    cacheError = "Table \"" + getStructureTable()
                        + "\" could not fit into structure cache (out of memory).\nPlease read further about 'cache size' in our documentation or the FAQ according to out of memory errors\n";
                } else {
                    cacheError = "Unknown error during loading table \"" + getStructureTable() + "\" into structure cache.";
                }
                String msg = ("ERROR: " + cacheError);
                throw new DatabaseSearchException(msg);
            } else {
                try {
                    // Failures are forwarded only when the status says the cache was loaded or
                    // updated; any other successful status skips the handler.
                    if (((status & JChemCache.STATUS_LOADED) > 0 || (status & JChemCache.STATUS_UPDATED) > 0)) {
                        if (getLoadFailures() != null) {
                            for (Map.Entry<Integer, Exception> entry : getLoadFailures().entrySet()) {
                                if (structureLoadErrorHandler != null) {
                                    structureLoadErrorHandler.handleStructureLoadingError(getMetaData().getCollectionType(),
                                        entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the failure map or the handler is wrapped, so callers see
                    // only DatabaseSearchException.
                    throw new DatabaseSearchException(e);
                }
            }
        } catch (OutOfMemoryError e) {
            String msg = "\nERROR: JChem has run out of memory when trying to cache chemical hashed fingerprint information.\n"
                + "Please visit Please read further about 'cache size' in the documentation or the FAQ according to out of memory errors\n";
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", e);
                logger.severe(msg);
            }
            throw new DatabaseSearchException(msg);
        }
    }

    @Override
    public void releaseCache() {
        // Decrements at most once per held reference: the field is then nulled, so a second call
        // sees null and does nothing.
        if (getCache() != null) {
            getCache().decrementRefCount();
        }
        cache = null;
    }


    @Override
    public boolean updateBeforeSearchIfNeeded(NEEDED_DATA needed_data) throws DatabaseSearchException, SQLException, PersistenceException {
            // Ignores needed_data, calls loadCache on every invocation and always returns true.
            loadCache();
        return true;
    }

    @Override
    public String getCacheError() {
        return cacheError;
    }

    @Override
    public long getCacheLoadTime() throws PersistenceException {
        String cacheHashKey;
        try {
            // A failure to build the key and an empty pool entry both surface as the same
            // IllegalStateException.
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            return cache.getLastLoadTime();
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    @Override
    public double getCacheSize() throws PersistenceException {
        String cacheHashKey;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            // Reports the cache's calculated size in MB; getCacheSizeEstimate below reports the
            // estimated size instead.
            return toMB(cache.getCalculatedSize());
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    @Override
    public double getCacheSizeEstimate() throws PersistenceException {
        String cacheHashKey;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            return toMB(cache.getEstimatedSize());
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    @Override
    public void printSearchInfo(StringBuilder infoToErrBuf) {
        long cachingTime = 0;
        try {
            // If the load time cannot be obtained, the method returns without writing anything to
            // the buffer.
            cachingTime = getCacheLoadTime();
        } catch (PersistenceException|IllegalStateException e) {
            return;
        }
        if (getCache().isLoaded()) {
            infoToErrBuf.append("Cache is loaded: ");
            infoToErrBuf.append(cachingTime).append(" ms\n");
            // Per-table size uses the held cache's estimated size, set against the total of the
            // whole pool.
            infoToErrBuf.append("Cache size (this table / total): ")
                .append(toMB(getCache().getEstimatedSize())).append(" / ")
                .append(toMB(cachePool.getTotalCacheSize())).append(" MBytes\n");
        } else {
            infoToErrBuf.append("Cache is not loaded.");
        }
    }

    @Override
    public void close() throws PersistenceException {
        releaseCache();
    }

    private void acquireCache() {
        // Null-safe, so attaching null leaves every reference count untouched.
        if (getCache() != null) {
            getCache().incrementRefCount();
        }
    }

    public JChemCache getCache() {
        return cache;
    }

    protected ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    private Map<Integer,Exception> getLoadFailures() {
        // Maps integer keys to the exception recorded for each one by the held cache; loadCache
        // passes these pairs to the error handler.
        return getCache().getFails();
    }

    private int loadCache(ConnectionHandler connectionHandler) throws SQLException {
        return getCache().loadCache(connectionHandler);
    }

    private String getCacheHashKey() throws SQLException, PersistenceException {
        String propertyTableIdentifier = getMetaData().getRepositoryMetaDataUUID();
        // With a UUID of u1 and table T the key is u1.T; with no UUID it is just T.
        String cacheHashKey = propertyTableIdentifier == null ? getStructureTable() : propertyTableIdentifier + "."
            + getStructureTable();
        return cacheHashKey;
    }

    @Override
    public HitIterator screenByHash(final int queryHash, final int maxCount, String fieldName)
        throws PersistenceException {
        assert "cd_hash".equalsIgnoreCase(fieldName) || (CdTableField.TAUTOMER_HASH_FIELD.getFieldName()).equalsIgnoreCase(fieldName);
        // Linear scan over every cached id, mapping each back to its cache index before reading
        // its hash.
        IntVector allIds = getCache().getAllIDs();
        final IntVector matchIds = new IntVector();
        for (int i = 0; i < allIds.size(); i++) {
            int index = findIndexOfCdId(allIds.get(i));
            Integer hash;
            // The field name chooses between the cd_hash and tautomer hash columns. Any other name
            // makes hash equal to queryHash, so every id matches.
            if ("cd_hash".equalsIgnoreCase(fieldName)) {
                hash = getCache().getHash(index);
            } else if ((CdTableField.TAUTOMER_HASH_FIELD.getFieldName()).equalsIgnoreCase(fieldName)) {
                hash = getCache().getTautomerHash(index);
            } else {
                hash = queryHash;
            }
            // A null hash never matches. A maxCount of zero or less means no cap; with maxCount 2
            // the scan stops after the second match.
            if (hash != null && hash == queryHash) {
                matchIds.add(allIds.get(i));
                if (maxCount > 0 && matchIds.size() >= maxCount) {
                    break;
                }
            }
        }
        return new HitIterator() {

            int i = 0;

            @Override
            public int next() throws PersistenceException {
                int nextId = matchIds.get(i);
                ++i;
                return nextId;
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return i < matchIds.size();
            }

            @Override
            public void close() throws PersistenceException {
            }
        };
    }


    @Override
    public CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(
        ConfigurationContext configContext, HitIterator screenedCdIds, IntVector nonCachedIDs) throws PersistenceException {
        // nonCachedIDs is not used; conversion of the screened ids into search contexts is left to
        // ScreenedItemsIterator, reading from this collection.
        return new ScreenedItemsIterator(screenedCdIds, configContext, this);
    }

    @Override
    public Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
        // The cache itself is the iterable of index entries, so iteration reflects its current
        // contents.
        return getCache();
    }

    private int findIndexOfCdId(int id) {
        return getCache().findID(id);
    }

    @Override
    public MolIndexEntry getIndexEntryOfCdId(int cd_id) throws PersistenceException {
        int findIndexOfCdId = findIndexOfCdId(cd_id);
        // Returns null for ids that are not cached, instead of passing -1 on to getIndexEntry.
        if (findIndexOfCdId == -1) {
            return null;
        }
        return getIndexEntry(findIndexOfCdId);
    }

    @Override
    public List<SearchContext> createSearchContextList(ConfigurationContext configContext) throws PersistenceException {
        // Sets the cache's store on the caller's context object, so it stays set there after this
        // returns.
        configContext.setMolIndexStore(getCache().getStore());
        return SearchContextLists.create(configContext);
    }


    @Override
    public byte[] getExtraInformation(int id) throws PersistenceException {
        int index = findIndexOfCdId(id);
        // Resolves the id to a cache index and returns the extra information the cache holds for
        // it.
        return getCache().getExtraInformation(index);
    }

    @Override
    public boolean isValid(int idx) {
        return getCache().isValid(idx);
    }



    @Override
    public Lock getReadLock() {
        // The locks belong to the cache, so every collection holding the same cache shares them.
        return getCache().getReadLock();
    }


    @Override
    public Lock getWriteLock() {
        return getCache().getWriteLock();
    }

    public CloseableExIterator<MolIndexEntry, PersistenceException> getCachedMolIndexEntriesWithMd(String descriptorName, Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {
        // The supplier is handed to the cache unchanged along with the descriptor name.
        return getCache().getMolIndexEntriesWithMd(descriptorName, iteratorProvider);
    }

    public MolIndexEntry getCachedMolIndexEntryWithMd(int idx, String descriptorName, Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {
        return getCache().getMolIndexEntryWithMd(idx, descriptorName, iteratorProvider);
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx, String descriptorName) throws PersistenceException {
        // Descriptor data by index comes through getCachedMolIndexEntryWithMd instead.
        throw new UnsupportedOperationException("Cache cannot provide descriptor data.");
    }
}
