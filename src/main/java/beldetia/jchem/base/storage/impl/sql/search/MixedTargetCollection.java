/*
 * Serves structure searches from two backends at once: an in-memory cache collection and a
 * SQL-only collection over the same metadata. For each request it chooses which backend answers.
 * Routing depends on whether a cache is attached and whether the data in question is cached. It
 * also depends on isCacheLoaded, which updateBeforeSearchIfNeeded sets before a search; until that
 * call isCacheUsed is false, so index lookups go to SQL. Descriptor-bearing requests combine both
 * backends: rows are streamed from SQL and each is joined with the cached entry of the same cd_id.
 * Cache management, locks and validity checks go straight to the cache collection.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.ConnectionHandler;
import beldetia.util.SupplierException;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

public class MixedTargetCollection extends TargetCollectionBase implements CurrentTargetCollection {

    private final CacheTargetCollection cacheTargetCollection;
    private final SqlOnlyTargetCollection sqlOnlyTargetCollection;
    /**
     * Set by updateBeforeSearchIfNeeded; together with an attached cache it decides isCacheUsed.
     * It is left unchanged when that call finds no cache.
     */
    private boolean isCacheLoaded = false;
    /**
     * Snapshot of the descriptor.caching.enabled system property taken at construction;
     * getIndexEntry with a descriptor name decides by this snapshot.
     */
    private final boolean isDescriptorCachingEnabled;

    public MixedTargetCollection(ConnectionHandler connectionHandler,
                                 TargetCollectionMetaData metaData,
                                 String cartridgeIndexedTable,
                                 String cartridgeIndexedColumn
    ) throws SQLException, PersistenceException {
        // No load error handler is passed on to the cache collection.
        this(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn, null);
    }

    public MixedTargetCollection(ConnectionHandler connectionHandler,
                                 TargetCollectionMetaData metaData,
                                 String cartridgeIndexedTable,
                                 String cartridgeIndexedColumn,
                                 StructureLoadErrorHandler structureLoadErrorHandler
    ) throws SQLException, PersistenceException {
        super(metaData);
        this.isDescriptorCachingEnabled = isDescriptorCachingEnabled();
        // Both collections share the connection handler and metadata, but only the SQL one needs
        // the indexed table and column, and only the cache one gets the error handler.
        sqlOnlyTargetCollection = new SqlOnlyTargetCollection(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn);
        cacheTargetCollection = new CacheTargetCollection(connectionHandler, metaData, structureLoadErrorHandler);
    }

    @Override
    public void setJChemCache(JChemCache cache) {
        cacheTargetCollection.setJChemCache(cache);
    }

    @Override
    @Deprecated
    public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
        // Without an attached cache the original structure is read from SQL.
        if (getCache() != null && getCache().isOriginalStructureCached()) {
            return cacheTargetCollection.getOriginalStructureInBytes(id);
        } else {
            return sqlOnlyTargetCollection.getOriginalStructureInBytes(id);
        }
    }

    @Override
    public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush, boolean getSupergraph)
            throws PersistenceException {
        // Sources come from the cache only when its updater reports that all data is stored there;
        // otherwise the whole batch is fetched through SQL.
        if (getCache() != null && getCache().getCacheUpdater().isAllDataStoredInCache()) {
            return cacheTargetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        } else {
            return sqlOnlyTargetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        }
    }

    @Override
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitue) throws PersistenceException {
        // Autocalculated values are read through SQL regardless of the cache state.
        return sqlOnlyTargetCollection.createAutocalcCtValueFilter(indexesToSubstitue);
    }

    @Override
    public IndexLimits getIndexLimits() throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getIndexLimits() : sqlOnlyTargetCollection.getIndexLimits();
    }

    @Override
    public HitIterator getAllIDs() throws PersistenceException {
        if(!isCacheUsed()) {
            return sqlOnlyTargetCollection.getAllIDs();
        } else {
            return cacheTargetCollection.getAllIDs();
        }
    }

    /**
     * True only once a cache is attached and the last updateBeforeSearchIfNeeded decided to load
     * it. getIndexLimits, getAllIDs, getSimilarityDescriptor, getIndexEntry and
     * getIndexEntryOfCdId switch backends on it.
     */
    private boolean isCacheUsed() {
        return getCache() != null && isCacheLoaded;
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx, String descriptorName) throws PersistenceException {
        // The supplier is built eagerly but opens no SQL query until its get is called. The
        // SQL-only path ignores it and reads the entry directly.
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = getSqlIteratorFuture(descriptorName);
        return isDescriptorCachingEnabled ?
                cacheTargetCollection.getCachedMolIndexEntryWithMd(idx, descriptorName, iteratorProvider) :
                sqlOnlyTargetCollection.getIndexEntry(idx, descriptorName);
    }

    @Override
    public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName) throws PersistenceException {
        // Any failure, including a SupplierException raised inside the SQL supplier, is rethrown
        // as PersistenceException.
        try {
            return getMixedMdData(descriptorName);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    private CloseableExIterator<MolIndexEntry, PersistenceException> getMixedMdData(String descriptorName) throws Exception {
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = getSqlIteratorFuture(descriptorName);
        // Reads the system property anew on each call rather than using the field set in the
        // constructor. Without descriptor caching, the SQL iterator is opened at once.
        return isDescriptorCachingEnabled() ?
                cacheTargetCollection.getCachedMolIndexEntriesWithMd(descriptorName, iteratorProvider) : iteratorProvider.get();
    }

    private Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> getSqlIteratorFuture(String descriptorName) {
        // Supplier.get cannot throw checked exceptions, so a PersistenceException from opening the
        // query is wrapped in SupplierException. The descriptor column name is resolved only when
        // get is called.
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = () -> {
            String molecularDescriptorName = sqlOnlyTargetCollection.getDescriptorColumnName(descriptorName);
            try {
                return getSqlCollectionIterator(molecularDescriptorName);
            } catch (PersistenceException e) {
                throw new SupplierException(e);
            }
        };
        return iteratorProvider;
    }


    private CloseableExIterator<MolIndexEntry, PersistenceException> getSqlCollectionIterator(String molecularDescriptorName) throws PersistenceException {
        // Streams structure records carrying the descriptor column from the database. Each next
        // call joins one record with the cached entry that has the same cd_id.
        CloseableExIterator<StructureRecord, PersistenceException> iterator = sqlOnlyTargetCollection.getMdIteratorFromDb(molecularDescriptorName);
        CloseableExIterator<MolIndexEntry, PersistenceException> sqlIterator = new CloseableExIterator<MolIndexEntry, PersistenceException>() {
            @Override
            public MolIndexEntry next() throws PersistenceException {
                StructureRecord sr = iterator.next();
                int cdid = sr.getId().intValue();
                // Looked up in the cache collection directly, not through isCacheUsed. If the
                // lookup returns null, the resulting MixedMolIndexEntry reports cache index -1.
                MolIndexEntry cacheIndexEntry = cacheTargetCollection.getIndexEntryOfCdId(cdid);
                return new MixedMolIndexEntry(cacheIndexEntry, sr, molecularDescriptorName);
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return iterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                iterator.close();
            }
        };
        return sqlIterator;
    }

    static public boolean isDescriptorCachingEnabled() {
        // A missing property, or any value other than a case-insensitive true, counts as disabled,
        // following Boolean.parseBoolean.
        String enabled = System.getProperty("descriptor.caching.enabled", "false");
        return Boolean.parseBoolean(enabled);
    }

    @Override
    protected HitIterator screenByHash(int queryHash, int maxCount, String fieldName) throws PersistenceException {
        // With connection-based distributed search, SQL answers whenever there is no cache or the
        // cache updater reports that data is stored in the database.
        if (DistributedParameters.INSTANCE.isSearchUseConnection()
                && (getCache() == null || getCache().getCacheUpdater().isDataStoredInDB())) {
            return sqlOnlyTargetCollection.screenByHash(queryHash, maxCount, fieldName);
        }
        boolean isFieldStoredInCache;
        // Field names match case-insensitively, so CD_HASH also counts as cd_hash. That field is
        // served from the cache only if hashes are cached, and the tautomer hash field only if
        // that field is cached. Any other field is never treated as cached.
        if (fieldName.equalsIgnoreCase("cd_hash")) {
            isFieldStoredInCache = getCache() != null && getCache().isHashCached();
        } else if (fieldName.equalsIgnoreCase(CdTableField.TAUTOMER_HASH_FIELD.getFieldName())) {
            isFieldStoredInCache = getCache() != null && getCache().isCached(CdTableField.TAUTOMER_HASH_FIELD);
        } else {
            isFieldStoredInCache = false;
        }
        // Even a cached field goes to SQL unless the updater prefers the cache. getCache is
        // non-null here because isFieldStoredInCache can only be true with a cache attached.
        if (isFieldStoredInCache && getCache().getCacheUpdater().isCachePreferred()) {
            return cacheTargetCollection.screenByHash(queryHash, maxCount, fieldName);
        }
        return sqlOnlyTargetCollection.screenByHash(queryHash, maxCount, fieldName);
    }

    @Override
    public int[] getSimilarityDescriptor(int index) throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getSimilarityDescriptor(index) : sqlOnlyTargetCollection.getSimilarityDescriptor(index);
    }

    @Override
    public void releaseCache() {
        cacheTargetCollection.releaseCache();
    }

    @Override
    public void close() throws PersistenceException {
        cacheTargetCollection.close();
        sqlOnlyTargetCollection.close();
    }

    @Override
    public void printSearchInfo(StringBuilder infoToErrBuf) {
        cacheTargetCollection.printSearchInfo(infoToErrBuf);
    }

    @Override
    public String getCacheError() {
        return cacheTargetCollection.getCacheError();
    }

    @Override
    public void loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
        cacheTargetCollection.loadCache();
    }

    @Override
    public long getCacheLoadTime() throws PersistenceException {
        return cacheTargetCollection.getCacheLoadTime();
    }

    @Override
    public double getCacheSizeEstimate() throws PersistenceException {
        return cacheTargetCollection.getCacheSizeEstimate();
    }

    @Override
    public double getCacheSize() throws PersistenceException {
        return cacheTargetCollection.getCacheSize();
    }

    @Override
    public boolean updateBeforeSearchIfNeeded(NEEDED_DATA data) throws DatabaseSearchException, SQLException, PersistenceException {
        // The SQL collection is updated first on every call, even when no cache is attached.
        sqlOnlyTargetCollection.updateBeforeSearchIfNeeded(data);
        JChemCache cache = getCache();
        // With no cache the method returns false without touching isCacheLoaded, so the value from
        // an earlier call stays in place.
        if (cache == null) {
            return false;
        }
        boolean loadCacheNeeded;
        switch (data) {
            // For HASH_AND_ORIGINAL_STRUCTURE, the cache is loaded only if it holds hashes or
            // original structures. A cache holding neither leaves isCacheLoaded false, and later
            // lookups then use SQL. Every other kind of needed data loads the cache.
            case HASH_AND_ORIGINAL_STRUCTURE:
                if (cache.isHashCached()) {
                    loadCacheNeeded = true;
                } else if (cache.isOriginalStructureCached()) {
                    loadCacheNeeded = true;
                } else {
                    loadCacheNeeded = false;
                }
                break;
            default:
                loadCacheNeeded = true;
                break;
        }
        // The decision is recorded before delegating, so isCacheUsed follows it even if the cache
        // update below throws.
        isCacheLoaded = loadCacheNeeded;
        if (loadCacheNeeded) {
            return cacheTargetCollection.updateBeforeSearchIfNeeded(data);
        } else {
            return false;
        }
    }

    private JChemCache getCache() {
        return cacheTargetCollection.getCache();
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx) throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getIndexEntry(idx) : sqlOnlyTargetCollection.getIndexEntry(idx);
    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        sqlOnlyTargetCollection.setConnectionHandler(connectionHandler);
        cacheTargetCollection.setConnectionHandler(connectionHandler);
    }

    @Override
    protected CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(ConfigurationContext configContext, HitIterator screenedCdIds, IntVector nonCachedIDs)
            throws PersistenceException {
        // Passing this collection means each screened cd_id is resolved through
        // getIndexEntryOfCdId, so the choice between cache and SQL follows isCacheUsed.
        ScreenedItemsIterator screenedItemsIterator = new ScreenedItemsIterator(screenedCdIds, configContext, this);
        return screenedItemsIterator;
    }

    @Override
    protected Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
        // Index entries and search contexts come only from the cache collection, whatever
        // isCacheLoaded says.
        return cacheTargetCollection.getIndexEntries();
    }

    @Override
    protected List<SearchContext> createSearchContextList(ConfigurationContext configContext) throws PersistenceException {
        return cacheTargetCollection.createSearchContextList(configContext);
    }

    @Override
    public byte[] getExtraInformation(int id) throws PersistenceException {
        // Row ids come from the cache only when the cache is in use and also caches row ids;
        // otherwise they come from SQL.
        if (isCacheUsed() && getCache().isRowidCached()) {
            return cacheTargetCollection.getExtraInformation(id);
        } else {
            return sqlOnlyTargetCollection.getExtraInformation(id);
        }
    }

    @Override
    public MolIndexEntry getIndexEntryOfCdId(int id) throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getIndexEntryOfCdId(id) : sqlOnlyTargetCollection.getIndexEntryOfCdId(id);
    }

    @Override
    public boolean isValid(int idx) throws PersistenceException {
        // Validity checks and the read and write locks belong to the cache collection in every
        // case.
        return cacheTargetCollection.isValid(idx);
    }

    @Override
    public Lock getReadLock() {
        return cacheTargetCollection.getReadLock();
    }

    @Override
    public Lock getWriteLock() {
        return cacheTargetCollection.getWriteLock();
    }
}
