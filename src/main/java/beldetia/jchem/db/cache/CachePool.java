package beldetia.jchem.db.cache;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.search.JChemCacheFactory;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cluster wide cache repository.
 */

public final class CachePool implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(CachePool.class.getName());
	private static final int MEGABYTE_SIZE = 1024*1024;
	private static final int HOUR_IN_MS = 60*60*1000;

	private final Hashtable<String, JChemCache> cacheHash = new Hashtable<>();
	private volatile int maxCacheSizeMB  = -1;
	private volatile int minFreeMemMB = -1;
	private volatile long maxCacheMemory = -1;
	private boolean maxCacheMemoryCalculated = false;

    /**
     * Constant showing that auto detection is needed,
     * for example the max cache size should be automatically set
     *
     */
    public static final int DETECT = -1;

    /**
     * The default time length in hours after which cache cleaning occurs.
     */
    public static final double DEFAULT_EXPIRATION_TIME = 0;

    private static final String IS_REGISTERED_SQL = "SELECT cache_id FROM [TABLENAME] WHERE cache_id= ?";
    private static final String GET_VALID_CACHE_IDS = "SELECT cache_id FROM [TABLENAME] WHERE (registration_time>= ? ) OR (is_protected<>0) GROUP BY cache_id";
    private static final String DELETE_EXPIRED_SELECT_SQL = "SELECT cache_id FROM [TABLENAME] WHERE (registration_time< ? ) AND (is_protected=0) AND cache_id<> ? GROUP BY cache_id";
    private static final String DELETE_EXPIRED_EXECUTE_SQL = "DELETE FROM [TABLENAME] WHERE (registration_time< ? ) AND (is_protected=0) AND cache_id <> ?";
    private static final String UPDATE_SQL = "UPDATE [TABLENAME] SET registration_time= ? WHERE cache_id= ?";
    private static final String DELETE_MARKED_SQL = "DELETE FROM [TABLENAME] WHERE cache_id= ?";

    private double expirationTime = DEFAULT_EXPIRATION_TIME;

    // default 1 day in miliseconds = 86400000
    static long cacheRegistrationTimeout = 24*HOUR_IN_MS;

    // default 60 minutes in miliseconds = 3600000
    static long cacheAdministrationTimeout = HOUR_IN_MS;

    private static final CachePool INSTANCE = new CachePool();

    /**
     * Decides which cache dropOneTableCache() evicts first. The comparator puts lower priority
     * first.
     */
    private CacheRemovalMethod cacheRemovalMethod = CacheManager.CacheRemovalMethodImplementation.getDefaultCacheRemovalMethod();

    public CachePool() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Being constructed");
        }
    }

    /** 
    * Sets the maximum memory available for caching.
    * If size is <code>-1</code> ({@link #DETECT}), the limit is detected automatically.
    *@param maxCacheSizeMB memory allocation size limit in megabytes
    */
    public void setMaxCacheSizeMB(int maxCacheSizeMB) {
        // Resetting the flag makes the next getMaxCacheMemory() recompute the limit with the new
        // setting.
        this.maxCacheMemoryCalculated = false;
        this.maxCacheSizeMB = maxCacheSizeMB;
    }

    /**
     * Sets the minimum free memory in megabytes that has to be kept.
     * <code>-1</code> ({@link #DETECT}) means that auto detection is needed.
     */
    public void setMinFreeMemMB(int minFreeMemMB) {
        this.maxCacheMemoryCalculated = false;
        this.minFreeMemMB = minFreeMemMB;
    }

	private synchronized void recalculateMemSize() {
        long maxCacheSize = this.maxCacheSizeMB;
        long minFreeMem = this.minFreeMemMB;
        //byte units
        if(maxCacheSize != DETECT)
            maxCacheSize = (maxCacheSize < 0 ? 0 : maxCacheSize) * MEGABYTE_SIZE;
        if (minFreeMem != DETECT)
            minFreeMem = (minFreeMem<0?0:minFreeMem)*MEGABYTE_SIZE;

        // Only an explicit cache size combined with a zero free-memory reserve skips the heap
        // measurement. A size given together with a reserve is capped by what the heap can spare.
        if (minFreeMem == 0 && maxCacheSize != DETECT) {
        // user has nicely given max cache size with minMemFree == 0
        maxCacheMemory = maxCacheSize;
        } else {
			Runtime rt = Runtime.getRuntime();
			long max = 0;
			try {
				max = rt.maxMemory();
			} catch (NoSuchMethodError e) {
				// Without Runtime.maxMemory() no heap ceiling is known, so caching is left
				// effectively unlimited.
				maxCacheMemory = Long.MAX_VALUE;
				return;
			}
            // Collects garbage first so freeMemory() is not understated by unreachable objects.
            // This blocks for a full collection each time the limit is recalculated.
            System.gc();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            // Java heap still obtainable: the unused part of the current heap plus the room it may
            // still grow to. Example: max 4096 MB, total 1024 MB, free 512 MB gives 3584 MB
            // available.
            long available = max - total + free;
            if (minFreeMem == DETECT) {
                // The detected reserve is a tenth of the available heap, clamped to 250..1000 MB.
                // Example: 3584 MB available gives 358 MB, while 1000 MB available gives 100 MB,
                // which is raised to 250 MB.
                minFreeMem = available/10;
                // limit the maximum admitted minimum free memory size
                if(minFreeMem<250*MEGABYTE_SIZE)
                    minFreeMem = 250*MEGABYTE_SIZE;
                if (minFreeMem>1000*MEGABYTE_SIZE)
                    minFreeMem = 1000*MEGABYTE_SIZE;
            }
            // This can be negative when the reserve exceeds the available heap. The final clamp
            // turns it into 0, so no cache fits.
            long toAllocate = available - minFreeMem;
            if (maxCacheSize == DETECT) {
                maxCacheSize = available - minFreeMem;
                maxCacheSize = maxCacheSize < 0 ? 0 : maxCacheSize;
            }
            // An explicit size never raises the limit above what the heap can spare after the
            // reserve.
            maxCacheMemory = Math.min(toAllocate, maxCacheSize);
        }
        // The stored limit is never negative, so callers only see 0 or more.
        maxCacheMemory = maxCacheMemory < 0 ? 0 : maxCacheMemory;
	}

    /**
    * Returns existing cache.
    */
    public synchronized JChemCache getCache(String hashKey) {
        return cacheHash.get(hashKey);
    }

    /**
    * Clears pool.
    */
    public synchronized void clear() {
        cacheHash.clear();
    }

    /**
    * Returns the approximate cache size in memory [byte]
    */
    public synchronized long getTotalCacheSize() {
        long result = 0;
        Iterator<JChemCache> iterator = cacheHash.values().iterator();
        while(iterator.hasNext()) {
            result += iterator.next().getEstimatedSize();
        }
        return result;
    }

    /**
    *   Inserts a new cache into the pool.
    */
    public synchronized void put(String structureTableHashKey, JChemCache cache){
        cacheHash.put(structureTableHashKey, cache);
    }

    /**
     * Test whether a JChemCache can be deleted from CachePool.
     * Dropping a JChemCache is possible if it is not pinned and
     * its data is stored in the database.
     *
     *@param cache JChemCache
     * @return boolean true if conditions are satisfied
     */
    private boolean isAvailableForDelete(JChemCache cache) {
        if (cache.isPinned()) {
            return false;
        }
        if (!cache.getCacheUpdater().isDataStoredInDB()) {
            return false;
        }
        return true;
    }

    /**
    * Drops at most one structure cache which can be deleted.
    * Of these the structure cache with lowest priority is dropped.
    *@param searchedTableHashKey hash key of the cache that must not be dropped;
    *                            empty string (or null) if there is no such cache
    * @return true if drop operation has been successful otherwise false
    */
    public synchronized boolean dropOneTableCache(String searchedTableHashKey) {
        // A null key becomes "". The hash keys come from getCacheHashKey() and always contain a
        // dot, so no real key matches "".
        if (searchedTableHashKey == null) searchedTableHashKey = "";
        JChemCache lowestPriorityCache = null;
        String cacheToRemove = null;
        Set<Map.Entry<String, JChemCache>> entrySet = cacheHash.entrySet();
        for (Map.Entry<String, JChemCache> entry: entrySet) {
            String key = entry.getKey();
            if(key.equals(searchedTableHashKey)) continue;
            JChemCache cache = entry.getValue();
            if (!isAvailableForDelete(cache)) {
                continue;
            }
            if (lowestPriorityCache == null) {
                lowestPriorityCache = cache;
                cacheToRemove = key;
                continue;
            }
            // lower value means lower priority
            if (cacheRemovalMethod.getCacheRemovalComparator().compare(cache, lowestPriorityCache) < 0) {
                lowestPriorityCache = cache;
                cacheToRemove = key;
            }
        } // enhanced for end
        if(cacheToRemove != null){
            // Keys prefixed with PT_ID_ have the form "<id>.<table>". Only the table part is
            // reported.
            String tableNameToDrop = cacheToRemove.startsWith("PT_ID_")?
                cacheToRemove.substring(cacheToRemove.indexOf(".") + 1):cacheToRemove;
            LOGGER.log(Level.FINER,"Table "+tableNameToDrop+" is dropped in dropOneTableCache()");
            System.err.println("WARNING: Due to lack of memory the following table had to be dropped from the cache: " +
                                tableNameToDrop);
            removeCacheFor(cacheToRemove);
            return true;
        }
        return false;
    }

    /**
     * Purges zombie cache data. These are cache instances in memory matching tables that
     * do not exist, or, if an expiration time is set, that have not been searched
     * within the expiration time.
     *
     * @param tableToExclude table name to be excluded, only logged
     * @param hashKey the cacheHashKey
     * @param existingTables names of the existing tables
     */
    public synchronized void purgeZombieTableCaches(String tableToExclude, String hashKey, List<String> existingTables) {
        StringBuilder logMsg = null;
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST);

        // Zombie detection only runs for keys carrying a property-table id prefix. The expiration
        // sweep below runs either way.
        if (hashKey.startsWith("PT_ID_")) {
            String ptid = hashKey.substring(0, hashKey.indexOf("."));

            if (tableToExclude == null) tableToExclude = "";

            if (finerLogEnabled) {
                LOGGER.log(Level.FINER, "Purging expired tables");
            }

            if (finestLogEnabled) {
                logMsg = new StringBuilder("\n Property table ID: " + ptid + "\n");
                logMsg.append(" Table to exclude: " + tableToExclude + "\n");
                logMsg.append(" Hash key: "+hashKey+"\n");

                logMsg.append(" Existing tables\n");
                Iterator<String> exists = existingTables.iterator();
                while (exists.hasNext()) {
                    String key = exists.next();
                    logMsg.append("** " + key + "\n");
                }
                logMsg.append("\n");

                logMsg.append(" Table(s) found\n");
                LOGGER.log(Level.FINEST, logMsg.toString());
            }

            // Keys are collected first and removed afterwards, so the key set is not modified
            // while it is being iterated.
            Vector<String> cachesToDelete = new Vector<String>();

            Iterator<String> hashKeyIterator = cacheHash.keySet().iterator();
            logMsg = new StringBuilder(" Table(s) found\n");
            while (hashKeyIterator.hasNext()) {
                String key = hashKeyIterator.next();

                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("Processing key="+key+"...");
                }

                // This is a substring test, so a key containing this id anywhere is treated as
                // belonging to the same property table.
                if(!key.contains(ptid)) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Skipping " + key + " containing " + ptid);
                    }

                    continue;
                }

                String tableName = key.startsWith("PT_ID_")?key.substring(key.indexOf(".") + 1):key;

                if (finestLogEnabled) {
                    logMsg.append("** Hash key: "+key+"\n");
                    logMsg.append("**** Tablename: "+tableName+"\n");
                }

                // The cache currently being searched is kept even if its table is not listed as
                // existing.
                if (!(key.equals(hashKey)) && !existingTables.contains(tableName)) {
                    cachesToDelete.add(key);
                }
            }
            // remove zombie caches
            if (finestLogEnabled)
                LOGGER.log(Level.FINEST, logMsg.toString());

            if (finerLogEnabled)
                logMsg = new StringBuilder(" Table(s) deleted from cachepool:\n");

            Iterator<String> iterator = cachesToDelete.iterator();
            while (iterator.hasNext()) {
                String table = iterator.next();

                cacheHash.remove(table);
                if (finerLogEnabled)
                logMsg.append("** " + table + "\n");
            }

            if (finerLogEnabled) {
                logMsg.append("\n");
                LOGGER.log(Level.FINER, logMsg.toString());
            }
        } else {
            if (finerLogEnabled) {
                LOGGER.log(Level.FINER, " No appropriate property table identifier exists!\n\n");
            }
        }

        // An expiration time of zero or less, which is the default, disables time-based eviction.
        if (expirationTime <= 0) return;

        if (finerLogEnabled)
            logMsg = new StringBuilder(" Cashes removed due to expiration:\n");

        Iterator<String> iterator = cacheHash.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            if(key.equals(hashKey)) continue;

            JChemCache cache = cacheHash.get(key);

            // Milliseconds since the last search converted to hours. Example: 5400000 ms gives 1.5
            // hours, which a 1.0 expiration exceeds.
            double elapsedHours = (System.currentTimeMillis()-cache.getLastSearchTime());
            elapsedHours = elapsedHours/HOUR_IN_MS;
            int searcherCount = cache.getRefCount();

            // Caches still referenced by active searchers are kept even when expired.
            if (elapsedHours > expirationTime && searcherCount == 0) {
                // Removal goes through the iterator, the only way to modify the map during this
                // loop without ConcurrentModificationException.
                iterator.remove();
                if (finerLogEnabled)
                    logMsg.append("** " + key + "\n");
            }
        }

        if (finerLogEnabled) {
            logMsg.append("\n");
            LOGGER.log(Level.FINER, logMsg.toString());
        }
    }

    /**
     * Sets the time length after which cache cleaning occurs.
     *
     *@param expirationTime the time length in hours after which cache cleaning occurs
     */
    public synchronized void setExpirationTime(double expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Returns the table caches available in the pool with their estimated sizes.
     * Results are ordered by hashKeys.
     * Only log messages are created if performLog is true.
     *
     *@return the hash keys in alphabetic order mapped to the estimated cache sizes
     */
    public synchronized SortedMap<String, Long> getCachedTables(boolean performLog) {
        SortedMap<String, Long> result = new TreeMap<String, Long>();
        Set<Map.Entry<String, JChemCache>> entrySet = cacheHash.entrySet();

        boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST) && performLog;
        if (finestLogEnabled) {
            LOGGER.log(Level.FINEST, "\nLoaded caches:");
        }
        for(Map.Entry<String, JChemCache> entry: entrySet) {
            long memSize = entry.getValue().getEstimatedSize();
            result.put(entry.getKey(), memSize);
            if (finestLogEnabled) {
                LOGGER.log(Level.FINEST, "** Hash key: "+entry.getKey()+", estimated size: "+memSize);
            }

        }
        return result;
    }

    /**
     * Check cache pool if current sCache can be loaded into memory without
     * causing too much memory usage.
     * While the limit is exceeded, other caches are dropped.
     * @param sCache cache into which load the stored structure from database
     * @return <code>true</code> if loading into memory can be performed
     */
    boolean freeMemoryIfNecessary(JChemCache sCache) {
        long totalSize = getTotalCacheSize();
        float cacheMemoryLimit = getMaxCacheMemory();
        // The limit comes from getMaxCacheMemory(), which never returns a negative value, so the
        // -1 test only matters if setMaxCacheMemory(-1) was used. A limit of 0 makes the loop drop
        // every droppable cache.
        while (cacheMemoryLimit != -1 && totalSize >= cacheMemoryLimit) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "\nTrying to drop a structure cache " +
                    " due to lack of sufficient memory!\nCurrent cache estimated size: " +
                    sCache.getEstimatedSize()+"\nTotal estimated size:"+
                    totalSize+"\nMax. size:"+cacheMemoryLimit);
            }
            //try to drop an other candidate table cache
            if (!dropOneTableCache(sCache.cacheHashKey)) {
                return false;
            }
            if (LOGGER.isLoggable(Level.FINEST)) {
                getCachedTables(true);
            }
            // Sizes are re-summed after each drop, so every iteration removes exactly one cache
            // until the total falls below the limit.
            totalSize = getTotalCacheSize();
        }
        return true;
    }

    public static long getCacheRegistrationTimeout() {
        return cacheRegistrationTimeout;
    }

    static void setCacheRegistrationTimeout(long timeoutInMS) {
        cacheRegistrationTimeout = timeoutInMS;
    }

    /**
     * If cr table has to be cleared more frequently than the #cacheRegistrationTimeout (creating first connection,
     * to invalidate all caches in memory, this is the typical use for this time out.
     *
     * @param timeoutInMS Time since last performed cr table cleaning controls the new performance
     */
    public static void setCacheAdministrationTimeout(long timeoutInMS) {
        cacheAdministrationTimeout = timeoutInMS;
    }

    /**
     * If cr table has to be cleared more frequently than the #cacheRegistrationTimeout (creating first connection,
     * to invalidate all caches in memory, this is the typical use for this time out.
     *
     * @return  Time since last performed cr table cleaning controls the new performance
     */
    public static long getCacheAdministrationTimeout() {
        return cacheAdministrationTimeout;
    }

    /**
     * Registers the cache, or refreshes its registration time if it is already registered
     * and not permanent.
     *
     * @return true if the cache was already registered
     * @throws java.sql.SQLException
     */
    static synchronized boolean manageRegistration(String cacheID, boolean permanent, long registrationTime,
                        ConnectionHandler conh) throws SQLException {
        boolean registered = isRegistered(cacheID, conh);
        if (registered) {
            //just update the timestamp
            if (!permanent) {
                updateCacheRegistration(cacheID, registrationTime, conh);
            }
        } else {
            tryRegistration(cacheID, permanent, registrationTime, conh);
        }
        return registered;
    }

    private static boolean isRegistered(String cacheID, ConnectionHandler conh) throws SQLException {
        boolean ret = false;
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "\nDeciding whether cache is registered, cr table: "+crTable+", cache id: "+cacheID);
        }
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh,
                (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), IS_REGISTERED_SQL,
                crTable)));
        try {
            stmt.setString(1, cacheID);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ret = true;
                }
            }
        } finally {
            stmt.close();
        }
        return ret;
    }

    /**
     *  Removes logs for a list of cache ids (which are expired).
     *  Loaded caches belonging to these ids are removed from the pool.
     * 
     * @param conh
     * @param dbProps DatabaseProperties
     * @param expiredCacheIds a list of expired cache ids
     * @throws SQLException
     */
    static void removeLogsForExpiredCaches(ConnectionHandler conh, DatabaseProperties dbProps,
                                           List<String> expiredCacheIds) throws SQLException {
        // This is a live view of the singleton pool. Removing from it drops the cache from the
        // pool itself.
        Collection<JChemCache> loadedCaches = INSTANCE.cacheHash.values();
        for (String tableName : dbProps.getStructureTableNames()) {
            for (String expiredCacheId : expiredCacheIds) {
                CacheUpdater cacheUpdater = null;
                synchronized (INSTANCE) {
                    for (JChemCache cache : loadedCaches) {
                        boolean found = cache.getCollectionName().equals(tableName) &&
                                          expiredCacheId.equals(cache.cacheID);
                        if (found) {
                            cacheUpdater = cache.cacheUpdater;
                            // Removing inside the for-each loop is safe only because of the break that
                            // follows immediately.
                            loadedCaches.remove(cache);
                            break;
                        }
                    }
                }
                // if not found in loaded caches
                try {
                    // For a cache not loaded in memory, an updater is built only to remove that
                    // cache id's logs.
                    if (cacheUpdater == null) {
                        cacheUpdater = dbProps.getCacheUpdaterType(tableName)
                                              .createCacheUpdater(conh, expiredCacheId, tableName, null);
                    }
                    cacheUpdater.removeLogsForExpiredCacheid(conh, expiredCacheId);
                } catch (PersistenceException e) {
                    // A PersistenceException is rethrown as SQLException, so the loop stops at the
                    // first failure.
                    APIEvolutionSupport.throwSQLException(e);
                }
            }
        }
    }

    /**
     *  Removes logs for a list of cache ids (which are expired).
     *  Loaded caches belonging to these ids are removed from the pool.
     * 
     * @param conh
     * @param expiredCacheIds a list of expired cache ids
     * @param indexTable passed to the created DatabaseProperties
     * @throws SQLException
     */
    static void removeLogsForExpiredCaches(ConnectionHandler conh, List<String> expiredCacheIds,
                                           boolean indexTable) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, indexTable);
        removeLogsForExpiredCaches(conh, dbProps, expiredCacheIds);
    }

    static Set<String> getValidCacheIds(ConnectionHandler conh) throws SQLException {
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        // Registrations older than the registration timeout count as expired. Example: with the
        // default of 24 h, only rows registered within the last day, or protected rows, are valid.
        String timestampInPast = new Timestamp(System.currentTimeMillis()-cacheRegistrationTimeout).toString();
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);

        if (finerLogEnabled) {
            LOGGER.log(Level.FINER, "\nSelecting valid caches when deleting invalid cache registrations, cr table: "+crTable+", timestampInStamp: "+timestampInPast);
        }
        Set<String> temp_caches = new HashSet<String>();
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh,
                (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), GET_VALID_CACHE_IDS, crTable)));
        try {
            stmt.setString(1, timestampInPast);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    temp_caches.add(rs.getString(1));
                }
            }
        } finally {
            stmt.close();
        }
        return temp_caches;
    }

    /**
     * Removes logs of expired, unprotected caches and deletes their cache registrations.
     *
     * @param excludedCacheID cache id that is kept
     * @param conh
     * @throws java.sql.SQLException
     */
    public static void deleteExpiredCacheRegistrationsAndLogs(String excludedCacheID, ConnectionHandler conh)
            throws SQLException {
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        String timestampInPast = new Timestamp(System.currentTimeMillis()-cacheRegistrationTimeout).toString();
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);

        if (finerLogEnabled) {
            LOGGER.log(Level.FINER, "\nSelecting temporary caches when deleting expired cache registrations, cr table: "+crTable+", timestampInPast: "+timestampInPast+", excludedCacheID: "+excludedCacheID);
        }
        ArrayList<String> temp_caches = new ArrayList<String>();
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh,
                (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), DELETE_EXPIRED_SELECT_SQL, crTable)));
        try {
            stmt.setString(1, timestampInPast);
            stmt.setString(2, excludedCacheID);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    temp_caches.add(rs.getString(1));
                }
            }
        } finally {
            stmt.close();
        }
        // Logs are removed before the registrations are deleted. If log removal fails with an
        // SQLException, the registration rows remain, so a later run can find these ids again.
        if (temp_caches.size() > 0) {
            //free memory
            removeLogsForExpiredCaches(conh, temp_caches, true);
            removeLogsForExpiredCaches(conh, temp_caches, false);

            if (finerLogEnabled) {
                LOGGER.log(Level.FINER, "\nRemoving cache registrations:\n"+" , cr table: "+crTable+", timestampInPast: "+timestampInPast+", excludedCacheID: "+excludedCacheID);
            }
            CommitablePreparedStatement stmtForDelete = CommitablePreparedStatement.create(conh,
                    (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), DELETE_EXPIRED_EXECUTE_SQL, crTable)));
            try {
                stmtForDelete.setString(1, timestampInPast);
                stmtForDelete.setString(2, excludedCacheID);
                // The same timestamp and excluded id as the select are used, so exactly the rows
                // whose logs were just removed are deleted, apart from rows changed in between.
                stmtForDelete.executeUpdate();
            } finally {
                stmtForDelete.close();
            }
        }
    }

    static void updateCacheRegistration(String cacheID, long registrationTime, ConnectionHandler conh) throws SQLException {
        String timestamp = new Timestamp(registrationTime).toString();
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "\nUpdating registration, cr table: "+crTable+", timestampInStamp: "+timestamp+", cache id: "+cacheID);
        }
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh,
                (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), UPDATE_SQL, crTable)));
        try {
            stmt.setString(1, timestamp);
            stmt.setString(2, cacheID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    static void deleteMarkedLogRecords(String logTableName, String markID, ConnectionHandler conh) throws SQLException {
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh,
                (SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), DELETE_MARKED_SQL, logTableName)));
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "\nDeleting marked log records, log table name "+logTableName + ", mark id: "+markID);
        }
        try {
            stmt.setString(1, markID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Registers the cache in the cache registration table.
     */
    private static void tryRegistration(String cacheID, boolean permanent, long registrationTime, ConnectionHandler conh) throws SQLException {
        String cacheRegisterTableName = DatabaseProperties.getCacheRegistrationTableName(conh);
        String propertyTableName = conh.getPropertyTable();

        PrivateCacheRegistrationUtil cru = new PrivateCacheRegistrationUtil(conh);
        cru.registerCache(cacheRegisterTableName, cacheID, permanent, propertyTableName, new Timestamp(registrationTime).toString(), false);
    }

    /**
    * Returns the single instance of the pool.
    */
    static public CachePool getInstance() {
        return INSTANCE;
    }

    /**
    * Removes the structure cache belonged to the given
    * hash key (normally it is referenced to the searched table)
    */
    public synchronized void removeCacheFor(String cacheHashKey){
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Removing cache for " + cacheHashKey);
        }
        cacheHash.remove(cacheHashKey);
    }

    /**
     * Keys have the form "<repoUUID>.<tableName>".
     */
    public static String getCacheHashKey(String repoUUID, String tableName) {
        return repoUUID + '.' + tableName;
    }

    public synchronized JChemCache getOrCreateCache(String repoUUID, String tableName, String timeStamp,
                                           JChemCacheFactory cacheFactory) throws PersistenceException,
                                                                                  DatabaseSearchException {
        String cacheHashKey = getCacheHashKey(repoUUID, tableName);
        JChemCache dbCache = getCache(cacheHashKey);
        // A cache whose timestamp no longer matches the table is rebuilt, but only when it is
        // droppable. A pinned or not-yet-stored cache is reused even if stale.
        if (dbCache != null) {
            if (isAvailableForDelete(dbCache) &&
                !TableInfo.isEqualTimeStamp(dbCache.getTimestamp(), timeStamp)) {
                removeCacheFor(cacheHashKey);
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("dbCache is removed " + cacheHashKey);
                }
                dbCache = null;
            }
        }
        if (dbCache == null) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Creating cache for " + cacheHashKey);
            }
            dbCache = cacheFactory.createCache();
            put(cacheHashKey, dbCache);
        }
        return dbCache;
    }

    public CacheRemovalMethod getCacheRemovalMethod() {
        return cacheRemovalMethod;
    }

    public void setCacheRemovalMethod(CacheRemovalMethod cacheRemovalMethod) {
        this.cacheRemovalMethod = cacheRemovalMethod;
    }

    long getMaxCacheMemory() {
        // The limit is computed lazily, once per setting change. setMaxCacheMemory() bypasses the
        // calculation by marking it as done.
        if (!maxCacheMemoryCalculated) {
            recalculateMemSize(); 
            maxCacheMemoryCalculated = true;
        }
        return maxCacheMemory;
    }

    void setMaxCacheMemory(long maxCacheMemory) {
        this.maxCacheMemory = maxCacheMemory;
        this.maxCacheMemoryCalculated = true;
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("setting max cache memory to " + maxCacheMemory + " is done.");
        }
    }
}
