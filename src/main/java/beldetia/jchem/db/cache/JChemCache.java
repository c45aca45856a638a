/*
 * Keeps an in-memory copy of one structure table's index data and keeps it in step with the
 * database. loadCache is the entry point: from time to time it does registration and log
 * housekeeping, then decides whether anything must be read, and calls load. load either fills the
 * store from scratch through firstLoad and fullReload, or applies logged changes through
 * updateChanges. Both paths end in insertStructures, which streams records into the CacheStore and
 * asks the CachePool for memory as the store grows. Subclasses choose the cached columns through
 * the abstract is...Cached methods, and these shape the field list requested from the database;
 * one ReentrantReadWriteLock guards the store during writes.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.impl.sql.search.MixedMolIndexEntry;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.sizeinfo.NoSize;
import com.beldetia.util.sizeinfo.SizeInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for caches, it handles some base tasks of the cache.
 * 
 */
public abstract class JChemCache implements Iterable<MolIndexEntry> {


    /**
     * Name of a system property; when it is set to any value, getWrappedStructureRetriever wraps
     * every retriever in a NullCdSmilesLoaderStructureRecordRetriever.
     */
    public static final String LOAD_NULL_CD_SMILES_ENTRIES_IN_CACHE = "loadNullCdSmilesEntriesInCache";
    private static final Logger LOGGER = Logger.getLogger(JChemCache.class.getName());
    /**
     * Constant to indicate that the record's id is invalid
     */
    public static final int INVALID_CACHE_POSITON = -1;

    /**
     * Constant to indicate that the cache is loaded
     */
    public static final int STATUS_LOADED = 1;

    /**
     * Constant to indicate that the cache is updated
     */
    public static final int STATUS_UPDATED = 2;

    /**
     * Constant to indicate that the something went wrong during load.
     */
    public static final int STATUS_UNSUCCESFUL = 4;
    
    /**
     *  Constant to indicate that there is not enough memory for load the whole table
     */
    public static final int STATUS_OUT_OF_MEMORY = 8;

    /**
     * Separator character used between SMARTS stored in the cd_smarts field.
     */
    public static final String SMARTS_SEPARATOR = Character.valueOf('\u001e').toString();

    /**
     * The default initial size of a cache
     */
    public static final int DEFAULT_INITIAL_CACHE_CAPACITY = 1000;

    /**
     * Number of fingerprint columns requested per record and handed to the store;
     * getCachedFieldNameList emits CD_FP1 through CD_FP followed by this count.
     */
    private final int fpColumnCount;
    /**
     * Fixed at 32 by the constructor and passed to whichever cache store is built.
     */
    private final int screenDescriptorLength;
    /**
     * isEnoughStorageSpace asks the pool for memory only when the item count is a multiple of this
     * value, so with 20000 the check runs at 0, 20000, 40000 items; it must stay non-zero because
     * it is used as a modulus.
     */
    private int memoryCheckSamplingFrequency = 20000;
    
    /**
     *  Its usage speeds well: (number & LOG_FREQUENCY_MASK) == 0L.
     */
    private static final long LOG_FREQUENCY_MASK = 0xFFFF;

    /**
     * Changed only through incrementRefCount and decrementRefCount, which are not synchronized,
     * hence the atomic counter.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Wall-clock millis taken at the start of each loadCache; it is Long.MAX_VALUE until the first
     * load and is the base from which load durations are computed.
     */
    private long lastSearchTime = Long.MAX_VALUE;
    private final String timestamp;
    protected final String tableName;
    protected final String logTableName;
    /**
     * Identifies this cache's registration; housekeeping keeps its logs and deletes logs of cache
     * ids that are no longer valid.
     */
    protected final String cacheID;
    /**
     * Key under which this cache is put into and removed from the CachePool, built as the
     * repository metadata UUID, a dot, then the qualified table name.
     */
    protected final String cacheHashKey;
    /**
     * True once a load finished without STATUS_UNSUCCESFUL; while false, load does a full first
     * load instead of applying logged changes.
     */
    private boolean loaded = false;
    
    @NoSize
    private final CachePool cachePool;
    /**
     * Per-record failures keyed by cd_id, filled when the store throws on a record; cleared by
     * resetCache, and per id when markAsInvalid drops that id.
     */
    private final Map<Integer, Exception> fails;

    /**
     * Volatile because loadCache writes it under the object monitor while resetRegistered writes
     * it without synchronization.
     */
    private volatile boolean isRegistered = false;
    private final boolean registrationNeeded;

    /**
     * Millis of the last registration refresh; the initial 0 makes the first loadCache run the
     * administration block.
     */
    private long registrationTime = 0;
    private long lastLoadTime = 0L;
    private long firstFullLoadTime = 0L;
    private boolean readOnlyDatabase = false;
    /**
     * Explicit read-only override; null means isReadOnly falls back to the database property read
     * during administration.
     */
    private Boolean readOnlyCacheSetting;

    private final boolean cartridgeMode;
    private final String indexedTableName;
    private final String indexedColumnName;

    protected final StructureCollectionType collectionType;

    private boolean pinned;
    
    @NoSize
    protected final CacheUpdater cacheUpdater;

    @NoSize
    private final CacheDirectUpdater cacheDirectUpdater;

    /**
     * Decides per record id whether it belongs in this cache; insertStructures and
     * getMissingMarkDeleted both filter with it.
     */
    private final IdAcceptor idAcceptor;

    private final CacheStore cacheStore;
    private final MolecularDescriptorStore molecularDescriptorStore;
    
    /**
     * Maps a cd_id to its cache index or -1; the method reference is bound to this instance and
     * used by getMolIndexEntryWithMd.
     */
    Function<Integer, Integer> cdId2IndexConverter = this::findID;
    /**
     * True only when the updater uses the database for updates and CacheRegistrationUtil says row
     * ids are needed; it adds a RID or ROWID column to the field list.
     */
    private final boolean rowidCached;

    /**
     * Guards the cache store; it is reentrant, so fullReload and firstLoad can take the write lock
     * again while loadCache or editStructureRecords already holds it.
     */
    @NoSize
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    @NoSize
    private final ConnectionHandler conh;
    private final TargetCollectionMetaData metaData;
    
    /**
     * Reads names, timestamp and updater type from metaData, builds both updaters, picks the store
     * type from markush, then resets so the new stores start empty; exceptions from the updater
     * factory or store construction propagate.
     */
    JChemCache(ConnectionHandler conh, TargetCollectionMetaData metaData, CachePool cachePool,
            int cachedFpColumnCount, Boolean pinned, String indexedTableName,
            String indexedColumnName, boolean registrationNeeded, boolean markush, String[] markushDescriptorTables) 
            throws SQLException, PersistenceException, IOException, StructureRecordMakerException {
        this.conh = conh;
        this.metaData = metaData;
        tableName = metaData.getQualifiedCollectionName();
        collectionType = metaData.getCollectionType();


        logTableName = TableInfo.getLogTableName(tableName);
        cacheID = CacheRegistrationUtil.getCacheID();
        fails = new HashMap<Integer, Exception>();
        this.cachePool = cachePool;

        this.timestamp = metaData.getValidityTimestamp();
        this.cartridgeMode = metaData.isIndexTable();
        this.indexedTableName = indexedTableName;
        this.indexedColumnName = indexedColumnName;

        this.fpColumnCount = cachedFpColumnCount;
        this.screenDescriptorLength = 32;
        this.cacheHashKey = metaData.getRepositoryMetaDataUUID() + "." + tableName;

        // A null pinned argument means the value comes from CacheManager's default, so callers can
        // leave the choice to global settings.
        if (pinned == null) {
            this.pinned = CacheManager.INSTANCE.getPinCacheDefaultValue();
        } else {
            this.pinned = pinned;
        }

        CacheUpdaterType cacheUpdaterType = metaData.getCacheUpdaterType();
        this.cacheUpdater = cacheUpdaterType.createCacheUpdater(conh, this.cacheID, this.tableName, this.indexedTableName);

        // A second updater, separate from cacheUpdater, that receives changes pushed through
        // editStructureRecords; the indexed table name is passed only for index tables.
        this.cacheDirectUpdater = new CacheDirectUpdater(this.tableName, metaData.isIndexTable()? this.indexedTableName : null, null, false, true);
        this.idAcceptor = metaData.getIdAcceptor();
        this.registrationNeeded = registrationNeeded;
        this.rowidCached = this.cacheUpdater.isDbUsedForUpdate() && CacheRegistrationUtil.isRowIdNeeded();

        // A Markush cache gets a store that also takes the Markush descriptor table names; every
        // other collection gets the general store with its collection type.
        if(markush) {
            cacheStore = new MarkushCacheMolIndexStore(this.getFPColumnCount(), this.screenDescriptorLength, this.getSecondaryStructureColumName(), this.cacheUpdater.isAllDataStoredInCache(), markushDescriptorTables, this.rowidCached);
        }
        else {
            cacheStore = new GeneralCacheMolIndexStore(this.getFPColumnCount(), this.screenDescriptorLength, this.collectionType, this.getSecondaryStructureColumName(), this.cacheUpdater.isAllDataStoredInCache(), this.rowidCached);
        }
        // Built after cacheStore because it is given this; resetCache below needs both stores
        // non-null, so that call must stay last.
        molecularDescriptorStore = new MolecularDescriptorStore(this);


        this.resetCache();
    }

    private void setLastSearch(long lastSearchTime) {
        this.lastSearchTime = lastSearchTime;
    }

    public final long getLastSearchTime() {
        return this.lastSearchTime;
    }

    public final long getLastLoadTime() {
        return this.lastLoadTime;
    }

    public final long getFirstFullLoadTime() {
        return this.firstFullLoadTime;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final int getRefCount() {
        return this.refCount.get();
    }

    public final Map<Integer, Exception> getFails() {
        return this.fails;
    }

    /**
     * Reference counting is left to callers; nothing in this class reads refCount apart from
     * getRefCount.
     */
    public void incrementRefCount() {
        this.refCount.incrementAndGet();
    }

    public void decrementRefCount() {
        this.refCount.decrementAndGet();
    }

    /**
     * Loads the cache from the chemcalc_registration and log tables.
     * 
     * @param conh the connecionHandler of the current thread
     * @return The cache status (STATUS_LOADED or STATUS_UPDATED)
     * @throws SQLException
     */
    public synchronized int loadCache(ConnectionHandler conh) throws SQLException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Cache " + this.tableName + " loading started for " + tableName);
        }

        int status = 0;

        // Start of this load; setLastLoadTime and setFirstFullLoadTime subtract it from the finish
        // time to get a duration.
        this.setLastSearch(System.currentTimeMillis());

        try {

            // registrationTime is refreshed only by the registration block below, so when that
            // block is skipped (read-only, or no registration needed) administration runs on every
            // call; otherwise it runs again only after CachePool.cacheAdministrationTimeout has
            // passed.
            boolean cacheAdministration = System.currentTimeMillis() - CachePool.cacheAdministrationTimeout > this.registrationTime;

            if (cacheAdministration) {
                // The database is asked only when no explicit setting exists, because isReadOnly
                // ignores readOnlyDatabase whenever readOnlyCacheSetting is set.
                if (this.readOnlyCacheSetting == null) {
                    DatabaseProperties dbProp = new DatabaseProperties(conh, this.cartridgeMode);
                    this.readOnlyDatabase = dbProp.isDatabaseReadonly();
                }

                // Housekeeping deletes rows and registrations, so it is skipped for a read-only
                // cache.
                if (!this.isReadOnly()) {
                    List<String> allTables = CacheUtil.getExistingTables(conh);

                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Purging tables:");
                        for (String table : allTables) {
                            LOGGER.finer(table);
                        }
                    }
                    this.cachePool.purgeZombieTableCaches(this.tableName, this.cacheHashKey, allTables);
                    CachePool.deleteExpiredCacheRegistrationsAndLogs(this.cacheID, conh);
                    Set<String> usedCacheIds = CachePool.getValidCacheIds(conh);
                    // The current cacheID is added to the valid set so
                    // deleteLogsForInvalidCacheids keeps this cache's own logs.
                    usedCacheIds.add(this.cacheID);
                    this.cacheUpdater.deleteLogsForInvalidCacheids(usedCacheIds, conh);
                }
            }

            // Without a registration round the previous flag stands in for wasRegistered.
            boolean wasRegistered = this.isRegistered;

            if (!this.isReadOnly() && this.registrationNeeded && cacheAdministration) {
                boolean permanentCache = CacheRegistrationUtil.isPermanent();
                // For a non-permanent cache the flag is cleared first, so it stays false if any of
                // the following registration steps throws.
                if (!permanentCache){
                    this.isRegistered = false;
                }
                String timestamp = new Timestamp(System.currentTimeMillis()).toString();

                PrivateCacheRegistrationUtil cru = new PrivateCacheRegistrationUtil(conh);
                cru.updateValidityTimestamp(timestamp);
                this.registrationTime = System.currentTimeMillis();
                //check for cahce validity at once here
                wasRegistered = CachePool.manageRegistration(this.cacheID, permanentCache, this.registrationTime, conh);
                this.isRegistered = true;
            }

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("isRegistered=" + this.isRegistered);
            }

            // Reload when not registered, not previously registered, never loaded, or when the
            // updater reports itself invalid; otherwise nothing is read and status stays 0.
            if (!this.isRegistered || !wasRegistered || !this.loaded || !cacheUpdater.isValid(conh)) {
                try {
                    this.getWriteLock().lock();
                    // Zero pool memory means nothing can be stored: status becomes
                    // UNSUCCESFUL|OUT_OF_MEMORY (4|8 = 12) and load is not attempted.
                    if(this.cachePool.getMaxCacheMemory() == 0){
                        status |= STATUS_UNSUCCESFUL;
                        status |= STATUS_OUT_OF_MEMORY;
                    } else{
                        // The cache is put into the pool before loading so that the pool's memory
                        // handling during the load includes it; it is removed again below if the
                        // status carries STATUS_UNSUCCESFUL.
                        this.cachePool.put(cacheHashKey, this);
                        // A cache that was not registered may have missed logged changes, so
                        // loaded is cleared to force a full first load instead of a change replay.
                        if (!wasRegistered  && !this.isReadOnly()) {
                            this.loaded = false;
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.finer("Unloaded, cache was unregistered");
                            }
                        }
                        status |= this.load(conh, this.cacheUpdater);
                    }
                    if ((status & STATUS_UNSUCCESFUL) > 0) {
                        this.cachePool.removeCacheFor(this.cacheHashKey);
                        this.logTableCacheFailure();
                    } else {
                        this.setFirstFullLoadTime();
                    }
                } finally {
                    this.getWriteLock().unlock();
                }
            }

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Cache " + this.tableName + " loading finished");
            }
            this.setLastLoadTime();
        } catch (PersistenceException e) {
            // Persistence failures reach the caller as SQLException, matching this method's
            // signature.
            APIEvolutionSupport.throwSQLException(e);
        }

        return status;
    }

    private void setLastLoadTime() {
        // Stores the duration of this loadCache call in millis, not a point in time.
        this.lastLoadTime = System.currentTimeMillis() - this.getLastSearchTime();
    }

    private void setFirstFullLoadTime() {
        // Only the first call after construction sets it; later reloads leave the value unchanged.
        if (this.firstFullLoadTime == 0) {
            this.firstFullLoadTime = System.currentTimeMillis() - this.getLastSearchTime();
        }
    }

    /**
     * Combines first load and change replay into one status bit set, e.g. a first load that runs
     * out of memory returns 1|4|8 = 13, and a clean change replay returns 2.
     */
    private int load(ConnectionHandler conh, CacheUpdater currentCacheUpdater) throws PersistenceException {
        int status = 0;
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("loaded=" + this.loaded + ", readOnlyDatabase=" + this.readOnlyDatabase);
        }

        // first load
        boolean runFirstLoad = !this.loaded;

        if (runFirstLoad) {
            status |= STATUS_LOADED;
            status |= this.firstLoad(conh, currentCacheUpdater);
        }

        // Change replay is skipped for a read-only cache whose updater uses the database, and also
        // after a first load in the same call, since that load already read the current state.
        boolean runUpdateChanges = !this.isReadOnly() || !currentCacheUpdater.isDbUsedForUpdate();

        runUpdateChanges =  runUpdateChanges && !runFirstLoad;
        
        if (runUpdateChanges) {
            status |= STATUS_UPDATED;
            status |= this.updateChanges(conh, currentCacheUpdater);
        }

        // loaded is set only on success, so a failed load is retried from scratch on the next
        // call.
        if ((status & STATUS_UNSUCCESFUL) == 0) {
            this.loaded = true;
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Returning status " + status);
        }

        return status;
    }
    
    /**
     * Clears this cache id's expired logs when writable, then either reads the whole table or
     * rebuilds from the updater's changes alone; returns the status of the chosen path.
     */
    private int firstLoad(ConnectionHandler conh, CacheUpdater currentCacheUpdater) throws PersistenceException {

        if (!this.isReadOnly()) {
            this.cacheUpdater.removeLogsForExpiredCacheid(conh, this.cacheID);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Total loading of cache for table " + this.tableName);
        }

        // When the updater's data lives in the database the table is read in full; otherwise the
        // store is emptied and only the changes held by the updater are applied, which is the path
        // the direct updater of editStructureRecords can take.
        if (currentCacheUpdater.isDataStoredInDB()) {
            StructureRecordRetriever structureRecordRetriever = this.getWrappedStructureRetriever(currentCacheUpdater.getStructureRecordRetriever(conh));
            return this.fullReload(structureRecordRetriever);
        } else {
            try {
                this.lock.writeLock().lock();
                this.resetCache();
                return this.updateChanges(conh, currentCacheUpdater);
            } finally {
                this.lock.writeLock().unlock();
            }
        }
    }

    /**
     * Wrapping depends only on the system property being present, so it can be switched per JVM
     * without touching the updater.
     */
    private StructureRecordRetriever getWrappedStructureRetriever(StructureRecordRetriever structureRecordRetriever) {
        return System.getProperty(LOAD_NULL_CD_SMILES_ENTRIES_IN_CACHE) != null ? new NullCdSmilesLoaderStructureRecordRetriever(structureRecordRetriever, this.conh, this.metaData, this.indexedTableName, this.indexedColumnName) : structureRecordRetriever;
    }
    
    /**
     * markChanges fixes the set of logged changes to read, and the finally block calls
     * deleteMarkedChanges even when loading throws.
     */
    private int updateChanges(ConnectionHandler conh, CacheUpdater currentCacheUpdater) throws PersistenceException {

        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        currentCacheUpdater.markChanges(conh);
        
        try {
            CacheChanges cacheChanges = currentCacheUpdater.getChanges(conh);
            StructureRecordRetriever structureRecordRetriever = this.getWrappedStructureRetriever(currentCacheUpdater.getStructureRecordRetriever(conh));
            
            // Any change clears the descriptor data held by molecularDescriptorStore; when there
            // is no change that data is kept.
            if (cacheChanges.hasAnyChange()) {
                this.molecularDescriptorStore.reset();
            }
            

            int status;
            // A load-all request ends here with STATUS_LOADED plus the status of the full reload,
            // skipping delete, insert and update handling.
            if (cacheChanges.isLoadAll()) {
                assert currentCacheUpdater.isDataStoredInDB();

                if (finerLogEnabled) {
                    LOGGER.finer("Total reload of cache " + this.tableName + "!");
                }

                status = STATUS_LOADED;
                status |= this.fullReload(structureRecordRetriever);
                return status;
            }
            
            // New ids are found by scanning every id in the table; updated ids are excluded there
            // because they are inserted in the update step below, and cached ids no longer in the
            // table are marked invalid.
            if (cacheChanges.isLoadByComparingIDList()) {
                assert currentCacheUpdater.isDataStoredInDB();

                if (finerLogEnabled) {
                    LOGGER.finer("Load of cache " + this.tableName + " by comparing ID list");
                }

                IntVector idList = this.getMissingMarkDeleted(structureRecordRetriever, cacheChanges.getUpdates(), JChemCache.LOGGER);
                status = this.insertStructures(structureRecordRetriever, idList, false);
            } else {
                if (finerLogEnabled) {
                    LOGGER.finer("Loading inserted structures only into " + this.tableName);
                }

                // Deleted ids are invalidated before inserts are read, and their entries in fails
                // are dropped.
                this.markAsInvalid(cacheChanges.getDeletes());
                status = this.insertStructures(structureRecordRetriever, cacheChanges.getInserts(), false);
            }

            // Updates are applied only when the insert step succeeded: old entries are marked
            // invalid first, then the updater weighs invalid items against all items to choose a
            // full reload or re-inserting just the updated ids.
            if ((status & STATUS_UNSUCCESFUL) <= 0) {
                this.markAsInvalid(cacheChanges.getUpdates());
                int itemCount = this.cacheStore.getItemCount();
                int invalidItemCount = this.cacheStore.getInvalidItemCount();
                if (currentCacheUpdater.isFullReloadNeeded(invalidItemCount, itemCount)) {
                    assert currentCacheUpdater.isDataStoredInDB();
                    if (finerLogEnabled) {
                        LOGGER.finer("Total reload of " + this.tableName
                                + ", number of invalid cache rows is greater than 10%!\nInvalid rows: " + invalidItemCount + "\nRow count: " + itemCount);
                    }
                    status |= this.fullReload(structureRecordRetriever);
                    status |= STATUS_LOADED;
                    return status;
                } else {
                    if (finerLogEnabled) {
                        LOGGER.finer("Loading updated structures only in " + this.tableName);
                    }
                    status |= this.insertStructures(structureRecordRetriever, cacheChanges.getUpdates(), false);
                }
            }

            return status;
        } finally {
            // Runs on every exit, including the early returns and exceptions above.
            currentCacheUpdater.deleteMarkedChanges(conh);
        }
    }

    /**
     * Order is CD_ID, CD_FP1..n, CD_FLAGS, then optional columns; e.g. with 2 fingerprint columns
     * and only SMILES enabled it yields CD_ID, CD_FP1, CD_FP2, CD_FLAGS, CD_SMILES, followed by
     * any CdTableField the subclass caches.
     */
    protected List<String> getCachedFieldNameList() {
        List<String> fieldNameList = new ArrayList<String>();

        fieldNameList.add("cd_id".toUpperCase());

        for (int i = 1; i <= this.fpColumnCount; i++) {
            fieldNameList.add(("cd_fp".toUpperCase()) + i);
        }

        fieldNameList.add("cd_flags".toUpperCase());

        if (this.isSmilesCached()) {
            fieldNameList.add("cd_smiles".toUpperCase());
        }

        if (this.isSmartsCached()) {
            fieldNameList.add("cd_smarts".toUpperCase());
        }

        if (this.isMarkushCached()) {
            fieldNameList.addAll(JChemCache.getMarkushFieldNameList());
        }

        if (this.isHashCached()) {
            fieldNameList.add("cd_hash".toUpperCase());
        }

        // In cartridge mode the structure is read from the indexed table's column, named
        // table.column, the same name getSecondaryStructureColumName returns for the lookup in
        // getOriginalStructure.
        if (this.isOriginalStructureCached()) {
            if (this.cartridgeMode) {
                fieldNameList.add(this.indexedTableName + "." + this.indexedColumnName);
            } else {
                fieldNameList.add("cd_structure".toUpperCase());
            }
        }

        // The row id column is named RID in cartridge mode and ROWID otherwise.
        if (this.isRowidCached()) {
            if (this.cartridgeMode) {
                fieldNameList.add("rid".toUpperCase());
            } else {
                fieldNameList.add("rowid".toUpperCase());
            }
        }

        for (CdTableField cdTableField : CdTableField.values()) {
            if (this.isCached(cdTableField)) {
                fieldNameList.add(cdTableField.getFieldName().toUpperCase());
            }
        }

        return fieldNameList;
    }

    public boolean isRowidCached(){
        return this.rowidCached;
    }
    
    /**
     * Produces CD_MARKUSH followed by one entry per Markush descriptor name, named by its
     * position, e.g. three names give CD_MARKUSH, 0.MD_DATA, 1.MD_DATA, 2.MD_DATA.
     */
    public static List<String> getMarkushFieldNameList() {
        List<String> markushFieldNameList = new ArrayList<String>();
        int descLength = MarkushTableInfo.getMarkushDescriptorNames().length;
        markushFieldNameList.add("cd_markush".toUpperCase());
        for (int i = 0; i < descLength; i++) {
            String markushDescriptorName = i + "."
                    + "md_data".toUpperCase();
            markushFieldNameList.add(markushDescriptorName);
        }
        return markushFieldNameList;
    }

    /**
     * Queues inserts, then updates, then deletes in the direct updater, skipping null arguments,
     * and applies them through load; the write lock spans both steps, so no read-lock holder runs
     * between queuing and applying.
     */
    public void editStructureRecords(List<StructureRecord> insertRecords, List<StructureRecord> updateRecords, int[] deleteRecords)
            throws PersistenceException {
        try {
            this.lock.writeLock().lock();
            if (insertRecords != null) {
                for (StructureRecord structureRecord : insertRecords) {
                    this.cacheDirectUpdater.insertRecord(structureRecord);
                }
            }
            if (updateRecords != null) {
                for (StructureRecord structureRecord : updateRecords) {
                    this.cacheDirectUpdater.updateRecord(structureRecord);
                }
            }
            if (deleteRecords != null) {
                for (int i = 0; i < deleteRecords.length; i++) {
                    this.cacheDirectUpdater.deleteRecord(deleteRecords[i]);
                }
            }

            // load receives a newly created ConnectionHandler rather than one from the caller, and
            // its status is discarded.
            ConnectionHandler fakeConnectionHandler = new ConnectionHandler();
            this.load(fakeConnectionHandler, this.cacheDirectUpdater);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Empties the store and reads every accepted record (null id list, dbCache true) under the
     * write lock, returning the status of insertStructures.
     */
    private int fullReload(StructureRecordRetriever structureRecordRetriever) throws PersistenceException {

        try {
            this.lock.writeLock().lock();
            this.resetCache();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Cache " + this.tableName + " is reset");
            }
            return this.insertStructures(structureRecordRetriever, null, true);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /*
     * Load needed records
     */
    private int insertStructures(StructureRecordRetriever structureRecordRetriever, IntVector idList, boolean dbCache)
            throws PersistenceException {

        //reset status at the beginning
        int status = 0;

        // A null list means all records, but an empty list means nothing to load, so status 0 is
        // returned without opening an iterator.
        if (idList != null && idList.isEmpty()) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("idList is empty, returning: " + status);
            }

            return status;
        }
        
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Creating record iterator.");
        }
        // The requested columns come from getCachedFieldNameList, so subclass settings decide what
        // each record carries.
        CloseableExIterator<StructureRecord, PersistenceException> recordIterator = structureRecordRetriever.getRecordIterator(idList, this.getCachedFieldNameList(), this.idAcceptor, dbCache);
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Record iterator is retrieved.");
        }
        try {
            long counter = 0;

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Structure record count: " + counter);
            }
            while (recordIterator.hasNext()) {
                counter++;
                StructureRecord sr = recordIterator.next();
                Long structureID = sr.getId();
                // Records the acceptor rejects are skipped and never reach the store, even though
                // the retriever returned them.
                boolean storeElement = this.idAcceptor.isAccepted(structureID);
                if (storeElement) {
                    boolean isStructureProcessed = this.processStructureRecord(sr);
                    // The mask keeps progress logging to every 65536th record, e.g. counts 65536
                    // and 131072.
                    if ((counter & LOG_FREQUENCY_MASK) == 0 && LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.finest("Structure record count: " + counter);
                    }
                    // Only a lack of memory stops the load; entries already stored stay in place
                    // and the result is UNSUCCESFUL|OUT_OF_MEMORY (12).
                    if (!isStructureProcessed) {
                        status |= STATUS_OUT_OF_MEMORY;
                        status |= STATUS_UNSUCCESFUL;
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.finer("Structure record processing failed, returning status: " + status);
                        }
                        return status;
                    }
                } else {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Structure record should not be stored. Structure ID: " + structureID);
                    }
                }
            }
        } finally {
            // The iterator is closed on the early return and on exceptions as well.
            recordIterator.close();
        }
        
        this.logCacheLoad(status, "load()");

        return status;
    }

    /**
     * Returns false only when the pool cannot free enough memory; an exception from the store for
     * one record is logged and kept in fails, and the record still counts as processed so loading
     * goes on.
     */
    private boolean processStructureRecord(StructureRecord sr) {
        boolean isStructureProcessed;
        if (!this.isEnoughStorageSpace()) {
            isStructureProcessed = false;
        } else {
            try {
                this.cacheStore.processStructureRecord(sr);
            } catch (Exception e) {
                e.printStackTrace();
                if (LOGGER.isLoggable(Level.INFO) ) {
                    LOGGER.info(e.getMessage() + ", for id: " + sr.getId());
                }
                // The failure is recorded only when the id is not INVALID_CACHE_POSITON (-1).
                if(sr.getId() != INVALID_CACHE_POSITON){
                    this.fails.put(sr.getId().intValue(), e);
                }
            }
            isStructureProcessed = true;
        }
        return isStructureProcessed;
    }

    /**
     * Each id is invalidated in the store and its recorded failure is dropped, so fails holds only
     * failures of current entries.
     */
    private void markAsInvalid(IntVector idList) {
        for (int x = 0; x < idList.size(); x++) {
            int currentCdId = idList.get(x);
            this.cacheStore.markAsInvalid(currentCdId);
            this.fails.remove(currentCdId);
        }
    }

    /**
     * Returns table ids that are neither cached nor in exclude, and marks cached ids absent from
     * the table invalid; e.g. cache {1,2,3}, table {2,3,4,5}, exclude {5} returns [4] and
     * invalidates 1.
     */
    private IntVector getMissingMarkDeleted(StructureRecordRetriever structureRecordRetriever, IntVector exclude, Logger logger) throws PersistenceException {

        IntVector newList = new IntVector();
        Set<Integer> cdIdList = new HashSet<Integer>();
        cdIdList.addAll(this.cacheStore.getStoredCdIds().asUnmodifiableList());
        List<String> fieldList = Arrays.asList(new String[] { "cd_id".toUpperCase() });
        // exclude increasing order - binary vektor search in the while loop
        exclude.sort();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + this.tableName + " start marking missing and deleted records");
        }
        CloseableExIterator<StructureRecord, PersistenceException> recordIterator = StructureCollectionHandler.getAllRecords(structureRecordRetriever, fieldList, this.idAcceptor);

        try {
            while (recordIterator.hasNext()) {
                StructureRecord sr = recordIterator.next();
                int id = sr.getId().intValue();
                // An id already cached is removed from the set, so after the scan the set holds
                // only ids that no longer exist in the table.
                if (!cdIdList.contains(id)) {
                    if (exclude.indexOfWithBinarySearch(id) == -1) {
                        newList.add(id);
                    }
                } else {
                    cdIdList.remove(id);
                }
            }
        } finally {
            recordIterator.close();
        }

        // These leftovers are the deleted records.
        for (Integer cdId : cdIdList) {
            this.cacheStore.markAsInvalid(cdId);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + this.tableName + " finished marking invalid and deleted records");
        }

        return newList;
    }

    private void logCacheLoad(int status, String dbName) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nCache " + this.tableName + " loading is ended in " + dbName + ".\nCache status: " + status);
            LOGGER.finer(this.cacheStore.getItemCount() + " structures loaded into cache");
            this.logCachedTables();
        }
    }

    private void logTableCacheFailure() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nCache " + this.tableName + " load was unsuccesful, (hash key: " + this.cacheHashKey + ") has been removed from cache pool.");
        }
        logCachedTables();
    }

    /**
     * Lists every cached table with its estimated size, using the pool's getCachedTables with
     * false.
     */
    private void logCachedTables() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nLoaded caches:");
            Map<String, Long> cachedTables = this.cachePool.getCachedTables(false);
            for (Map.Entry<String, Long> element : cachedTables.entrySet()) {
                LOGGER.finer("** Hash key: " + element.getKey() + ", estimated size: " + element.getValue());
            }
        }
    }

    int getFPColumnCount() {
        return this.fpColumnCount;
    }

    /**
     * Like the other index-based accessors in this class, it works only with a CacheMolIndexStore
     * and throws UnsupportedOperationException for any other store type.
     */
    public int getCdId(int index) {
        if(this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore)this.cacheStore).getCdId(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    /**
     * Returns the index of structure with the given structure record id.
     * 
     * @param id
     *          Id of the structure record in the data base table
     * @return
     *          Returns the index of the structure with the given id if cached, -1 (INVALID_CACHE_POSITION) otherwise
     */
    public int findID(int id) {
        if(this.cacheStore instanceof CacheMolIndexStore) {
            Integer v = ((CacheMolIndexStore)this.cacheStore).getIndex(id) ;
            // A missing mapping (null) is returned as -1.
            return v != null? v : -1;
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public IntVector getAllIDs() {
        return this.cacheStore.getStoredCdIds();
    }

    public IntVector getAllIndices() {
        if(this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore)this.cacheStore).getValues();
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    /**
     * Counts stored cd_ids; getMaxIndex instead returns the store's item count, which
     * updateChanges weighs against the invalid item count.
     */
    public int getStructureCount() {
        return this.cacheStore.getStoredCdIds().size();
    }

    public int getMaxIndex() {
        return this.cacheStore.getItemCount();
    }

    protected int getMemoryCheckSamplingFrequency() {
        return memoryCheckSamplingFrequency;
    }

    /**
     * Must not be set to zero, because isEnoughStorageSpace divides the item count by it.
     */
    protected void setMemoryCheckSamplingFrequency(int memoryCheckSamplingFrequency) {
        this.memoryCheckSamplingFrequency = memoryCheckSamplingFrequency;
    }

    /*
     * Asks the cache pool to free memory for this cache if necessary.
     */
    boolean ensureSpaceConstraints() {
        return this.cachePool.freeMemoryIfNecessary(this);
    }

    private boolean isEnoughStorageSpace() {
        // An empty store (count 0) also triggers a check, so memory is tested before the first
        // record is stored.
        if (this.cacheStore.getItemCount() % this.getMemoryCheckSamplingFrequency() == 0 ) {
            if (!this.cachePool.freeMemoryIfNecessary(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the store, the descriptor data and the recorded failures together; called from the
     * constructor, fullReload and firstLoad.
     */
    public void resetCache() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Cache " + this.tableName + " reseting");
        }
        this.cacheStore.resetCacheStore();
        this.molecularDescriptorStore.reset();
        this.fails.clear();
    }

    /*
     * Returns an int representation  of the fingerprints
     * int_1: 32 bit in fp column nr. 1
     * int_2: 32 bit in fo column nr. 2
     */
    public int[] getSimilarityDescriptor(int index) {
        // Reads the fingerprint of the cached entry at this index; accessing it goes through
        // getIndexEntry and so needs a CacheMolIndexStore.
        Fingerprint fingerprint=this.getIndexEntry(index).getFingerprint();
        return fingerprint.asArray();
    }

    public MolIndexEntry getIndexEntry(int index) {
        if(this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore)this.cacheStore).getIndexEntry(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }	
    }

    public byte[] getSearchStructure(int index){
        return this.getIndexEntry(index).getSearchStructure();
    }

    /**
     * Sums the two stores' own estimates, whereas getCalculatedSize below measures this object
     * with SizeInfo.deepSizeOf.
     */
    public long getEstimatedSize() {
        return this.cacheStore.getEstimatedSize() + this.molecularDescriptorStore.getEstimatedSize();
    }

    public long getCalculatedSize() {
        SizeInfo si = SizeInfo.newInstance();
        return si.deepSizeOf(this);
    }

    protected String getCollectionUUID() {
        return this.cacheHashKey;
    }

    public String getCollectionName() {
        return this.tableName;
    }

    public boolean isPinned() {
        return this.pinned;
    }
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    public CacheUpdater getCacheUpdater(){
        return this.cacheUpdater;
    }
    abstract boolean isSmilesCached();
    abstract boolean isSmartsCached();
    abstract boolean isMarkushCached();

    public abstract boolean isOriginalStructureCached();

    /**
     * Non-null only in cartridge mode, where the structure lives in the indexed table's column.
     */
    private String getSecondaryStructureColumName() {
        if (this.cartridgeMode) {
            return this.indexedTableName + "." + this.indexedColumnName;
        } else {
            return null;
        }
    }

    /**
     * Prefers the record's structure bytes; if absent and in cartridge mode, falls back to the
     * secondary column, using a byte[] value directly, converting a String, and returning null for
     * any other value.
     */
    protected byte[] getOriginalStructure(StructureRecord sr) {
        byte[] originalStructure = sr.getStructureAsByteArray();

        if (originalStructure == null) {
            String secondaryStructureColumnName = this.getSecondaryStructureColumName();
            if (secondaryStructureColumnName != null) {
                Object originalStructureObject = sr.getValue(this.getSecondaryStructureColumName());
                if (originalStructureObject instanceof byte[]) {
                    originalStructure = (byte[]) originalStructureObject;
                } else if (originalStructureObject instanceof String) {
                    originalStructure = ByteArrayConverterUtil.convertToByteArray((String) originalStructureObject);
                } else {
                    originalStructure = null;
                }
            }
        }
        return originalStructure;
    }

    public abstract boolean isMdDataCached();

    public abstract boolean isHashCached();

    public abstract boolean isCached(CdTableField cdTableField);

    @Override
    public Iterator<MolIndexEntry> iterator() {
        return this.cacheStore.iterator();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public int getHash(int index) {
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).getHash(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public int getTautomerHash(int index) {
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).getTautomerHash(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public byte[] getOriginalStructure(int index){
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).getOriginalStructure(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnlyCacheSetting = readOnly;
    }

    /**
     * An explicit setReadOnly value wins; otherwise the database property decides, which is false
     * until administration first reads it.
     */
    private boolean isReadOnly(){
        if (this.readOnlyCacheSetting == null) {
            return this.readOnlyDatabase;
        } else {
            return this.readOnlyCacheSetting;
        }
    }

    /**
     * Clearing loaded makes the next load do a full first load instead of a change replay.
     */
    void resetLoaded() {
        this.loaded = false;
    }

    void setLoaded() {
        this.loaded = true;
    }

    /**
     * Clearing the flag makes the next loadCache reload, since an unregistered cache always passes
     * the reload test.
     */
    void resetRegistered() {
        this.isRegistered = false;
    }

    public MolIndexStore getStore() {
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).getStore();
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public byte[] getExtraInformation(int index) {
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).getExtraInformation(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    public boolean isValid(int index) {
        if (this.cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) this.cacheStore).isValid(index);
        } else {
            throw new UnsupportedOperationException("Method doesn't work with this cache store type");
        }
    }

    /**
     * Both locks come from the same ReentrantReadWriteLock that the load paths take while writing
     * the store.
     */
    public Lock getReadLock() {
        return this.lock.readLock();
    }

    public Lock getWriteLock() {
        return this.lock.writeLock();
    }

    /**
     * Returns the cached index entries combined with the data of the given molecular descriptor.
     */
    public CloseableExIterator<MolIndexEntry, PersistenceException> getMolIndexEntriesWithMd(String descriptorName, Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {
        // The local converter does the same mapping as the field of the same name, from cd_id to
        // cache index.
        Function<Integer, Integer> cdId2IndexConverter = this::findID;
        Iterator<DescriptorWithId> descriptorData = this.molecularDescriptorStore.getDescriptorData(descriptorName, iteratorProvider, cdId2IndexConverter);

        return new CloseableExIterator<MolIndexEntry, PersistenceException> (){

            // Nothing is held by this iterator, so closing does nothing.
            @Override
            public void close() throws PersistenceException {
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return descriptorData.hasNext();
            }

            @Override
            public MolIndexEntry next() throws PersistenceException {
                // Each descriptor item carries a cache index, which is turned back into the cached
                // entry and merged with that item's descriptor bytes.
                DescriptorWithId descriptorWithId = descriptorData.next();
                byte[] singleDescriptorData = descriptorWithId.getDescriptorData();
                MolIndexEntry cachedIndexEntry = JChemCache.this.getIndexEntry(descriptorWithId.getCacheIndex());
                MolIndexEntry mixedEntry = MixedMolIndexEntry.fromEntryAndDescriptorData(singleDescriptorData, cachedIndexEntry);
                return mixedEntry;
            }
        };
    }

    /**
     * Single-entry form of getMolIndexEntriesWithMd: fetches one descriptor item for idx, then
     * merges its bytes with the cached entry at the cache index that item reports.
     */
    public MolIndexEntry getMolIndexEntryWithMd(int idx, String descriptorName, Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {
        DescriptorWithId descriptorWithId = this.molecularDescriptorStore.getSingleDescriptorData(idx, descriptorName, iteratorProvider, cdId2IndexConverter);

        byte[] singleDescriptorData = descriptorWithId.getDescriptorData();
        MolIndexEntry cachedIndexEntry = this.getIndexEntry(descriptorWithId.getCacheIndex());
        return MixedMolIndexEntry.fromEntryAndDescriptorData(singleDescriptorData, cachedIndexEntry);
    }
}
