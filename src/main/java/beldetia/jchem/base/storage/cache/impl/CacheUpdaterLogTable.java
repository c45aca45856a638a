/*
 * Tracks changes to a structure table through a helper log table whose rows hold a cache_id and an
 * update_info text, and turns those rows into a CacheChanges for one cache. isValid reports
 * whether any row still carries this cache's ID. markChanges claims those rows by rewriting their
 * cache_id to a fresh random marker, getChanges reads and parses the rows under that marker, and
 * deleteMarkedChanges removes them, so markChanges must run first and the other two share its
 * cacheMarker. Static helpers create, recreate, drop, check and alter the log table, filling
 * [TABLENAME]-style placeholders from names while binding values as parameters.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.CommitablePreparedStatement;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;

/**
 * {@link CacheUpdater} implementation based on a log table.
 */
public class CacheUpdaterLogTable implements CacheUpdater {

    private static final Logger logger
            = Logger.getLogger(CacheUpdaterLogTable.class.getName());

    /**
     * Required log table columns.
     */
    private static final String[] NEEDED_COLUMNS = {
            "update_id", "update_info", "cache_id"};

    /**
     * Any single row for the cache ID means changes are pending, so isValid only needs to know
     * whether one row exists.
     */
    private static final String IS_VALID_SQL =
            "SELECT 1 FROM [TABLENAME] WHERE cache_id= ?";

    /**
     * Bound to the current marker, not the cache ID, so it sees only the rows claimed by the last
     * markChanges.
     */
    private static final String GET_CHANGES_SQL =
            "SELECT update_info FROM [TABLENAME] WHERE cache_id= ?";

    /**
     * The first parameter is the new marker and the second the cache ID. Rows that get this cache
     * ID after the update keep it and are left for the next round.
     */
    private static final String MARK_CHANGES_SQL =
            "UPDATE [TABLENAME] "
            + " SET cache_id= ? WHERE cache_id= ?";

    /**
     * Also bound to the marker, so rows that arrived after markChanges survive the delete.
     */
    private static final String DELETE_CHANGES_SQL =
            "DELETE FROM [TABLENAME] WHERE cache_id= ?";

    /**
     * The [SEQUENCENAME] placeholder is filled from a parameter map in dropTableScript, not from a
     * single name.
     */
    private static final String DROP_SEQUENCE_SQL =
            "DROP SEQUENCE [SEQUENCENAME]";

    /**
     * Derived from the base table name through getHelperTableName, so every instance method
     * targets the same table that the static helpers create and drop.
     */
    private final String logTableName;
    private final String cacheID;
    private final ComplexStructureRecordRetriever structureRecordRetriever;
    private final boolean storeAllDataInCache;
    /**
     * Null until the first markChanges. It is volatile because markChanges writes it under the
     * instance lock while getChanges and deleteMarkedChanges read it without that lock.
     */
    private volatile String cacheMarker;
    /**
     * Starts false and changes only through setCachePreferred.
     */
    private boolean cachePreferred;

    public
    CacheUpdaterLogTable(ConnectionHandler ch, String cacheID,
                         String tableName, String indexedTableName,
                         boolean storeAllDataInCache)
            throws PersistenceException {
        this.cacheID = cacheID;
        this.logTableName = getHelperTableName(tableName);
        // The handler passed here is used only to build the retriever; later calls pass their own
        // handler through getStructureRecordRetriever.
        this.structureRecordRetriever =
                new SqlStructureRecordRetriever(ch, tableName, indexedTableName);
        this.storeAllDataInCache = storeAllDataInCache;
        this.cachePreferred = false;
    }

    @Override
    public boolean isValid(ConnectionHandler ch) throws PersistenceException {
        try {
            Connection con = ch.getConnection();
            boolean ret = false;
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(
                    con, IS_VALID_SQL, logTableName)) {
                if (logger.isLoggable(FINER)) {
                    logger.finer("\nChecking new log records for cache: "
                            + logTableName);
                }
                stmt.setString(1, cacheID);
                // Existence is all that matters, so at most one row is fetched.
                stmt.setMaxRows(1);
                try (ResultSet rs = stmt.executeQuery()) {
                    // The result is true when no row was found, meaning the cache has no pending
                    // log records.
                    ret = !rs.next();
                }
            }
            if (logger.isLoggable(FINER)) {
                logger.finer("Returning " + ret);
            }
            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public CacheChanges getChanges(ConnectionHandler ch)
                throws PersistenceException {
        // The three vectors collect record IDs, and the two flags cover rows that name no specific
        // IDs. All five go into the returned CacheChanges.
        IntVector updates = new IntVector();
        IntVector inserts = new IntVector();
        IntVector deletes = new IntVector();
        boolean loadByComparingIDList = false;
        boolean loadAll = false;

        try {
            if (logger.isLoggable(FINER)) {
                logger.finer("\nSQL for selecting marked log records"
                        + " for cache: " + logTableName
                        + ", marker: "
                        + cacheMarker);
            }
            try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(ch.getConnection(),
                            GET_CHANGES_SQL, logTableName)) {
                // The rows were relabelled to this marker by markChanges. Calling getChanges
                // before any markChanges binds a null marker.
                pstmt.setString(1, cacheMarker);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String change = rs.getString(1);
                        if (change == null || change.equals("Updates")) {
                            // No per-record information: everything is reloaded
                            loadAll = true;
                            // Stopping here leaves the ID vectors partly filled. The loadAll flag
                            // makes those lists moot.
                            break;
                        }
                        if (change.startsWith("Update:")) {
                            // "Update:" is seven characters long, so "Update:42" adds 42.
                            // Integer.parseInt throws the unchecked NumberFormatException on a
                            // non-numeric tail, and that exception is not wrapped.
                            String num = change.substring(7);
                            updates.add(Integer.parseInt(num));
                        } else if (change.startsWith("Insert:")) {
                            String ids = change.substring(7);
                            // One insert row may list several IDs, so "Insert:7;9" adds both 7 and
                            // 9.
                            String[] nums = ids.split(";");
                            for (int i = 0; i < nums.length; i++) {
                                inserts.add(Integer.parseInt(nums[i]));
                            }
                        } else if (change.startsWith("Deleted:")) {
                            // "Deleted:" is eight characters long, so "Deleted:5" adds 5.
                            String num = change.substring(8);
                            deletes.add(Integer.parseInt(num));
                        } else if ("Inserts".equals(change)
                                || "Deletes".equals(change)) {
                            // Inserted or deleted IDs are not listed, they
                            // have to be found by comparing the ID lists
                            loadByComparingIDList = true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

        return new CacheChanges(updates, inserts, deletes,
                loadByComparingIDList, loadAll);
    }

    @Override
    public synchronized void markChanges(ConnectionHandler ch)
                throws PersistenceException {
        cacheMarker = CacheRegistrationUtil.generateRandomID();
        try {
            // The prepared statement is wrapped together with the handler, and the wrapper is
            // closed in the finally block whether the update succeeds or not.
            CommitablePreparedStatement stmt =
                CommitablePreparedStatement.create(
                    ch,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        ch.getConnection(),
                        MARK_CHANGES_SQL,
                        logTableName));
            stmt.setString(1, cacheMarker);
            stmt.setString(2, cacheID);
            if (logger.isLoggable(FINER)) {
                logger.log(FINER,
                        "\nMarking log records for cache: " + logTableName
                        + ", marker: "
                        + cacheMarker
                        + ", cache id: "
                        + cacheID);
            }
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void deleteMarkedChanges(ConnectionHandler ch)
                throws PersistenceException {
        try {
            CommitablePreparedStatement stmt =
                CommitablePreparedStatement.create(
                    ch,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        ch.getConnection(),
                        DELETE_CHANGES_SQL,
                        logTableName));
            stmt.setString(1, cacheMarker);
            if (logger.isLoggable(FINER)) {
                logger.log(FINER,
                        "\nDeleting log records for cache: " + logTableName
                        + ", marker: "
                        + cacheMarker);
            }
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureRecordRetriever getStructureRecordRetriever(
                                        ConnectionHandler ch) {
        // The same retriever instance is returned each time, now bound to the given handler. A
        // later call with another handler rebinds it for every holder.
        structureRecordRetriever.setConnectionHandler(ch);
        return structureRecordRetriever;
    }

    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        // Returns true when invalid items exceed one tenth of all items. For example, with 1000
        // items, 100 invalid gives 1000 > 1000, which is false, and 101 gives 1010 > 1000, which
        // is true. The product is int arithmetic, so invalid counts above 214748364 wrap around.
        return 10 * invalidItemCount > itemCount;
    }

    public static void createTableScript(Connection conn,
                                         DatabaseOptions dbOptions,
                                         String tableName,
                                         int mySqlTableType)
                throws PersistenceException {
        try {
                // The table layout comes from TableInfo.createLogTable. This method only converts
                // SQLException into PersistenceException.
                TableInfo.createLogTable(conn, dbOptions,
                                         tableName, mySqlTableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Drops and recreates the {@code CacheUpdaterLogTable} helper table
     * associated with a structure storage.
     * @param ch {@code ConnectionHandler} for the connection where
     *           the table is to be recreated.
     * @param dbOptions {@link DatabaseOptions} object for specifying the
     *                  options of the creation of the helper table.
     * @param tableName The name of the table the helper table was
     *                  created for.
     * @param mySqlTableType The mysql engine which to use when creating
     *                       the helper table.
     * @throws PersistenceException if there are any problems with either
     * the connection or dropping or recreating the helper table.
     */
    public static
    void reCreateTableScript(ConnectionHandler ch,
                             DatabaseOptions dbOptions,
                             String tableName, int mySqlTableType)
                                    throws PersistenceException {
        try {
            String helperTableName = getHelperTableName(tableName);
            // The drop runs only when the table exists, so recreating from scratch does not fail
            // on a missing table.
            if (TableUtil.isTableExists(ch.getConnection(), helperTableName)) {
                DBUtil.dropTable(ch.getConnection(), helperTableName);
            }
            int dbmsType = DatabaseOptions.getDBMSType(ch);
            // Only on Oracle is the object named by TableInfo.getLogSequenceName also dropped,
            // when TableUtil reports that it exists.
            if (dbmsType == DatabaseOptions.ORACLE) {
                String logSequenceTableName =
                                TableInfo.getLogSequenceName(tableName);
                if (TableUtil.isTableExists(ch.getConnection(),
                                                 logSequenceTableName)) {
                    DBUtil.dropTable(ch.getConnection(), logSequenceTableName);
                }
            }
            // The create step uses the base table name, and createLogTable derives the helper
            // names itself.
            createTableScript(ch.getConnection(), dbOptions,
                              tableName, mySqlTableType);
        } catch (SQLException e) {
              throw new PersistenceException(e);
        }
    }

    public static
    void dropTableScript(ConnectionHandler conh,
                         Connection con, String tableName)
                                        throws PersistenceException {
        // Each cleanup step runs even if an earlier one fails. Only the first failure is kept and
        // rethrown, wrapped once more, at the end.
        String logTableName = getHelperTableName(tableName);
        PersistenceException e = null;
        try {
            DBUtil.dropTable(con, logTableName);
        } catch (SQLException sqlE) {
            e = new PersistenceException(sqlE);
        }
        try {
            // Dialect-specific leftovers are handled by DBMS type: the update_id trigger on
            // InterBase and the log sequence on Oracle.
            int dbmsType = DatabaseOptions.getDBMSType(con);
            if (dbmsType == DatabaseOptions.INTERBASE) {
                TableInfo.cleanupTrigger(
                        conh, logTableName,
                        "update_id");
            }
            if (dbmsType == DatabaseOptions.ORACLE) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("SEQUENCENAME", getHelperSeqName(tableName));
                try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(
                        con, DROP_SEQUENCE_SQL, parameters)) {
                    stmt.execute();
                }
            }
        } catch (SQLException sqlE) {
            // A later failure never replaces the exception from the table drop.
            if (e == null) {
                e = new PersistenceException(sqlE);
            }
        }
        if (e != null) {
             throw new PersistenceException(e);
        }
    }

    public static boolean isCacheStructureInvalid(ConnectionHandler conh,
                                                  String tableName)
                                        throws PersistenceException {
        try {
            List<String> columns =
                        TableInfo.getLogTableColumns(conh, tableName);
            // A null column list counts as invalid, just like a list that lacks any of update_id,
            // update_info or cache_id.
            return columns == null
                   || !columns.containsAll(Arrays.asList(NEEDED_COLUMNS));
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Checks if the {@code update_info} column of the helper table
     * associated with a structure storage has a display size other
     * than 120.
     * @param conh {@code ConnectionHandler} for the connection.
     * @param tableName The base table name of the storage whose
     *                  CacheUpdater is checked.
     * @return {@code true} if the column size differs from 120,
     * {@code false} if it matches or an error occurred.
     * @throws PersistenceException declared, not thrown by this implementation.
     */
    public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh,
                                                         String tableName)
                                        throws PersistenceException {
        String helperTableName = getHelperTableName(tableName);
        try {
            // Table and column names could not be used as PreparedStatement
            // parameter therefore they are put in the SQL with replaced value
            String sql = "SELECT update_info FROM [TABLENAME] WHERE 1 = 2";
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(), sql, helperTableName);
                ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                // The 120 matches the size that modifyHelperTable sets, so a table altered by it
                // reports as valid here.
                return rsmd.getColumnDisplaySize(1) != 120;
            }
        } catch (SQLException e) {
            // Failures are logged and reported as false, so a missing or unreadable table does not
            // make the caller alter it.
            logger.throwing(CacheUpdaterLogTable.class.getName(),
                            "isHelperTableColumnSizeInvalid", e);
            return false;
        }
    }

    public static String getHelperTableName(String tableName) {
        // Both helper names come from TableInfo, which keeps creation, checks and dropping pointed
        // at the same objects.
        return TableInfo.getLogTableName(tableName);
    }

    public static String getHelperSeqName(String tableName) {
        return TableInfo.getLogSequenceName(tableName);
    }

    /**
     * Modify the {@code update_info} column of the helper table.
     */
    public static void modifyHelperTable(ConnectionHandler conh,
                                         String tableName)
                                throws PersistenceException {
        try {
            // The DBMS type picks the ALTER syntax, and TypeConverter supplies this database's
            // local name for VARCHAR.
            int dbms = DatabaseOptions.getDBMSType(conh);
            String typeString =
                        new TypeConverter(conh.getConnection())
                            .getLocalTypeByCode(Types.VARCHAR);
            String sql;

            // The column type change syntax depends on the DBMS
            if (dbms == DatabaseOptions.POSTGRESQL) {
                sql = "ALTER TABLE [TABLENAME] ALTER COLUMN update_info TYPE";
            } else if (dbms == DatabaseOptions.MSSQLSERVER || dbms == DatabaseOptions.ACCESS) {
                sql = "ALTER TABLE [TABLENAME] ALTER COLUMN update_info";
            } else if (dbms == DatabaseOptions.DERBY) {
                sql = "ALTER TABLE [TABLENAME] ALTER update_info SET DATA TYPE";
            } else {
                sql = "ALTER TABLE [TABLENAME] MODIFY update_info";
            }
            // For example, on PostgreSQL the statement becomes "ALTER TABLE [TABLENAME] ALTER
            // COLUMN update_info TYPE [TYPENAME] (120)" before both placeholders are replaced from
            // the map.
            sql += " [TYPENAME] (120)";
            // Table and column names could not be used as PreparedStatement
            // parameter therefore they are put in the SQL with replaced value
            Map<String, String> parameters = new HashMap<>();
            parameters.put("TABLENAME",
                           getHelperTableName(tableName));
            parameters.put("TYPENAME", typeString);
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(), sql, parameters)) {
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes the rows of the log table whose cache id is not among
     * the given valid cache ids.
     *
     * @param validCacheIds cache ids whose log records are kept
     * @param conh connection handler
     * @param logTableName name of table containing logs
     * @throws PersistenceException in case of any {@code SQLException}
     */
    private static void deleteLogs(Set<String> validCacheIds,
            ConnectionHandler conh, String logTableName)
                    throws PersistenceException {
        final StringBuilder sqlDeletelog = new StringBuilder();
        sqlDeletelog.append("DELETE FROM [TABLENAME] WHERE ");
        // One "cache_id<> ?" condition is added per valid ID, joined by AND, so a row is deleted
        // only when it differs from every ID. For example, the set {a, b} yields "cache_id<> ? AND
        // cache_id<> ?". Rows relabelled to a marker count as invalid unless that marker is in the
        // set.
        for (int i = 0; i < validCacheIds.size(); i++) {
            if (i != 0) {
                sqlDeletelog.append(" AND ");
            }
            sqlDeletelog.append("cache_id<> ?");
        }

        if (logger.isLoggable(FINER)) {
            logger.log(FINER, "\nSQL for purging log records for invalid cache ids from table "
                + logTableName + "\n  " + sqlDeletelog);
        }
        try {
            CommitablePreparedStatement pstmt =
                CommitablePreparedStatement.create(
                    conh,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(), sqlDeletelog.toString(), logTableName));
            try {
                int i = 1;
                // Parameters are bound in the set's iteration order, with one per placeholder, so
                // every placeholder gets exactly one ID.
                for (String currentCacheId : validCacheIds) {
                    if (logger.isLoggable(FINEST)) {
                        logger.log(FINEST, "** Cache ID: " + currentCacheId);
                    }
                    pstmt.setString(i, currentCacheId);
                    i++;
                }
                try {
                    // A failed delete is logged at FINE and swallowed. Only failures in creating,
                    // binding or closing the statement reach the caller as PersistenceException.
                    pstmt.execute();
                } catch (SQLException e) {
                    if (logger.isLoggable(FINE)) {
                        logger.log(FINE,
                            "Could not purge or commit deletion of invalid cache-records from table "
                                + logTableName + ".", e);
                    }
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

   @Override
    public void deleteLogsForInvalidCacheids(Set<String> validCacheIds,
                                             ConnectionHandler conh)
                            throws PersistenceException {
        // Applies the purge to this instance's log table.
        deleteLogs(validCacheIds, conh, logTableName);
    }

    @Override
    public void removeLogsForExpiredCacheid(ConnectionHandler ch,
                                            String expiredCacheId)
                                throws PersistenceException {
        // Removes every row still carrying the expired cache ID. Rows that an earlier markChanges
        // had relabelled to a marker are not matched.
        String sqlDeletelog = "DELETE FROM [TABLENAME] WHERE cache_id=?";

        if (logger.isLoggable(FINER)) {
            logger.log(FINER, "\nSQL for purging expired log records from table "
                    + logTableName + "\n  " + sqlDeletelog);
        }
        try {
            CommitablePreparedStatement pstmt =
                CommitablePreparedStatement.create(
                    ch,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        ch.getConnection(), sqlDeletelog, logTableName));
            try {
                if (logger.isLoggable(FINEST)) {
                    logger.log(FINEST, "** Cache ID: " + expiredCacheId);
                }
                pstmt.setString(1, expiredCacheId);
                try {
                    // As in deleteLogs, a failed delete is only logged, here at FINER, and the
                    // method returns normally.
                    pstmt.execute();
                } catch (SQLException e) {
                    if (logger.isLoggable(FINER)) {
                        logger.log(FINER,
                            "Could not purge or commit deletion of expired cache-records from table "
                                + logTableName + ".", e);
                    }
                    pstmt.close();
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDataStoredInDB() {
        // Constant: log records for this updater always live in the database.
        return true;
    }

    @Override
    public boolean isAllDataStoredInCache() {
        // Returns the flag passed to the constructor, which is fixed for the lifetime of the
        // instance.
        return storeAllDataInCache;
    }

    @Override
    public boolean isCachePreferred() {
        return cachePreferred;
    }

    public void setCachePreferred(boolean cachePreferred) {
        // This is the only way cachePreferred changes. The field is not volatile, so the setter
        // carries no cross-thread visibility guarantee.
        this.cachePreferred = cachePreferred;
    }

    @Override
    public boolean isDbUsedForUpdate() {
        // Constant true, like isDataStoredInDB.
        return true;
    }

}
