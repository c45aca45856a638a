/*
 * Chooses how a structure cache learns about table changes and builds the matching objects. Each
 * constant maps to a cache updater and a record holder. The two log-table constants also own a
 * helper table, and its create, recreate, drop, validity checks and modification all go through
 * CacheUpdaterLogTable. The three direct-updater constants have no such table, so those calls do
 * nothing and the validity checks report false. The static methods pick a type from the
 * distributed settings.
 */
package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.cache.impl.CacheUpdateRecordHolderDirectUpdater;
import beldetia.jchem.base.storage.cache.impl.CacheUpdateRecordHolderLogTable;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;

public enum CacheUpdaterType {

    UPDATE_LOG_TABLE,

    UPDATE_LOG_TABLE_ALL_IN_CACHE,

    DIRECT_UPDATER,

    DIRECT_UPDATER_ALL_IN_CACHE,

    DIRECT_UPDATER_UNSTORED;

    public static CacheUpdaterType getDefaultType() {
        return UPDATE_LOG_TABLE;
    }

    /**
     * In a distributed setup the configured type is ignored and the master uses
     * UPDATE_LOG_TABLE_ALL_IN_CACHE; otherwise the argument is returned unchanged, null included.
     */
    public static CacheUpdaterType getTypeOnMaster(final CacheUpdaterType cacheUpdaterTypeSet) {
        return DistributedParameters.INSTANCE.isDistributed() ? UPDATE_LOG_TABLE_ALL_IN_CACHE : cacheUpdaterTypeSet;
    }

    /**
     * Nodes never get a log-table type. A connection for searching gives DIRECT_UPDATER; otherwise
     * a connection for cache loading gives DIRECT_UPDATER_ALL_IN_CACHE, and neither gives
     * DIRECT_UPDATER_UNSTORED.
     */
    public static CacheUpdaterType getDefaultTypeOnNode() {
        if(DistributedParameters.INSTANCE.isSearchUseConnection()) {
            return DIRECT_UPDATER;
        }
        else {
            return DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes() ? DIRECT_UPDATER_ALL_IN_CACHE : DIRECT_UPDATER_UNSTORED;
        }
    }

    public CacheUpdater createCacheUpdater(final ConnectionHandler ch,
                                           final String cacheID,
                                           final String tableName,
                                           final String indexTableName) throws PersistenceException {

        // The two log-table updaters take the connection handler and differ only in the last flag,
        // false versus true. The direct updaters take no connection handler and differ only in the
        // two trailing flags: true/false, true/true and false/true.
        switch (this) {
            case UPDATE_LOG_TABLE:
                return new CacheUpdaterLogTable(ch, cacheID, tableName, indexTableName, false);
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                return new CacheUpdaterLogTable(ch, cacheID, tableName, indexTableName, true);
            case DIRECT_UPDATER:
                return new CacheDirectUpdater(tableName, indexTableName, cacheID, true, false);
            case DIRECT_UPDATER_ALL_IN_CACHE:
                return new CacheDirectUpdater(tableName, indexTableName, cacheID, true, true);
            case DIRECT_UPDATER_UNSTORED:
                return new CacheDirectUpdater(tableName, indexTableName, cacheID, false, true);
            default:
                // Reached only by a constant added without a case here; the same holds for every
                // default branch below.
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public CacheUpdateRecordHolder createCacheUpdateRecordHolder(final ConnectionHandler ch,
                                                                 final String tableName,
                                                                 final String repoUUID) throws PersistenceException {
        // The record holder depends only on the family: log-table types share one class built from
        // the handler and table name, and direct types share another built from the table name and
        // repository UUID.
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                return new CacheUpdateRecordHolderLogTable(ch, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                return new CacheUpdateRecordHolderDirectUpdater(tableName, repoUUID);
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public void createTableScript(final Connection conn,
                                  final DatabaseOptions dbOptions,
                                  final String tableName,
                                  final int mySqlTableType) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Only log-table types need the helper table; the mySqlTableType value is passed
                // through untouched.
                CacheUpdaterLogTable.createTableScript(conn, dbOptions, tableName, mySqlTableType);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                // Direct updaters keep no helper table, so there is nothing to create.
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public void reCreateTableScript(final ConnectionHandler ch,
                                    final DatabaseOptions dbOptions,
                                    final String tableName,
                                    final int mySqlTableType) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Recreation goes through the connection handler, not a raw Connection as in
                // createTableScript.
                CacheUpdaterLogTable.reCreateTableScript(ch, dbOptions, tableName, mySqlTableType);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public void dropTableScript(final ConnectionHandler ch, final Connection conn, final String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Drop receives both the handler and a Connection; the direct types leave both
                // unused.
                CacheUpdaterLogTable.dropTableScript(ch, conn, tableName);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public boolean isCacheStructureInvalid(final ConnectionHandler conh,
                                           final String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Direct types report false because they have no helper table whose structure
                // could be checked.
                return CacheUpdaterLogTable.isCacheStructureInvalid(conh, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                return false;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public boolean isCacheColumnSizeInvalid(final ConnectionHandler conh,
                                            final String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Delegates to the helper table's column size check; direct types have no helper
                // table and report false.
                return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                return false;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    public void modifyHelperTable(final ConnectionHandler conh,
                                  final String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
            case UPDATE_LOG_TABLE_ALL_IN_CACHE:
                // Helper table changes apply to log-table types only; direct types return without
                // any database call.
                CacheUpdaterLogTable.modifyHelperTable(conh, tableName);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED:
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }
}
