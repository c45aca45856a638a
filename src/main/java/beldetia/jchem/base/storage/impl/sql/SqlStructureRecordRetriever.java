/*
 * Streams StructureRecord rows from one structure table over JDBC as closeable iterators, choosing
 * a query strategy from the DBMS type, the id list, the ordering flag and an optional filter
 * column. Public requests pass through an id-filtering step, which may first run a CD_ID-only pass
 * to collect accepted ids, and then reach the central private getRecordIterator. That method
 * builds one SELECT text whose bracketed names are keys of a parameter map. It returns one of four
 * chained iterators: IN-clause blocks or a single shot, one query per id, cd_id pages capped by
 * max rows, or fixed cd_id ranges. Each query becomes one ResultSet-backed block iterator, and
 * statements are closed when their block iterator or the chain is closed.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.EmptyCloseableIterator;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.base.storage.util.LookAheadIteratorChain;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.util.ConnectionHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retrieves structure records from database, with optional filtering and chunking.
 * 
 * Assumes column cd_id.
 */
public class SqlStructureRecordRetriever implements ComplexStructureRecordRetriever {

    /**
     * Rows per fetch on the general path; also the starting row budget for the LOB prefetch
     * estimate.
     */
    public static final int FETCH_SIZE = 2000;
    /**
     * Most ids bound into one IN (...) list; longer id lists are split into several queries.
     */
    public static final int MAX_IN_CLAUSE_SIZE = 1000;
    /**
     * Page size for the HSQLDB full-table path, used both as fetch size and as the max-rows cap of
     * each page.
     */
    public static final int DB_CHUNK_SIZE_MAXROWS = 1024;
    /**
     * Width of each cd_id range on the MySQL full-table path.
     */
    private static final int DB_CHUNK_SIZE_SECTIONS = 2000;
    /**
     * Alias of the main table; joined md tables get this alias plus their list index, e.g. a0, a1.
     */
    public static final String TABLE_ALIAS = "a";
    /**
     * Prefix for aliases of columns read from the indexed table or from non-numeric dotted fields.
     */
    public static final String IDX_TABLE_ALIAS = "idx";

    /**
     * Share of free heap, in percent, that the LOB prefetch estimate may use across all fetched
     * rows and LOB columns.
     */
    private static final int MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED = 25;

    /**
     * Estimates below this many bytes leave the driver's LOB prefetch setting untouched.
     */
    private static final int MINIMUM_LOB_FETCH_SIZE = 4000;

    /**
     * Upper clamp for the LOB prefetch size.
     */
    private static final int MAXIMUM_LOB_FETCH_SIZE = 100000;

    /**
     * [TABLENAME] is a placeholder filled from tableName by the statement factory.
     */
    private static final String GET_MIN_ID_SQL = "SELECT MIN(cd_id) FROM [TABLENAME]";
    private static final String GET_MAX_ID_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";

    private static final Logger logger = Logger.getLogger(SqlStructureRecordRetriever.class.getName());

    /**
     * Filled in for [TABLENAME] and passed to MDTableHandler as the base for md table names.
     */
    private final String tableName;

    /**
     * May be null; when set, fields starting with this name and a dot are read from a joined
     * table.
     */
    private final String indexedTableName;

    /**
     * Detected once in the constructor; setConnectionHandler does not refresh it, so the strategy
     * choice stays with the first handler's DBMS.
     */
    private final int dbms;

    /**
     * Asked for a connection on each iterator request; the returned iterators do not close that
     * connection.
     */
    private ConnectionHandler ch;

    /**
     * Without an indexed table name no join to an indexed table is ever generated.
     */
    public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName) throws PersistenceException {
        this(ch, tableName, null);
    }

    public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName, String indexedTableName) throws PersistenceException {
        this.ch = ch;
        this.tableName = tableName;
        this.indexedTableName = indexedTableName;
        // The DBMS type decides the hint, the full-scan strategy, id-list handling and the
        // PostgreSQL autocommit switch.
        this.dbms = DatabaseOptions.getDBMSType(ch);
    }

    @Override
    public void setConnectionHandler(ConnectionHandler ch) {
        this.ch = ch;
    }

    /**
     * Fills parameters as a side effect, so the caller hands both the text and the map to the
     * statement factory. No WHERE clause is added unless filterColumn is set, so callers append
     * their own WHERE after the returned text.
     */
    private String getSQLSelectionString(Connection con, List<String> fieldNameList, String filterColumn, boolean dbCache, Map<String, String> parameters) throws SQLException {
        List<String> markushTableNames = new ArrayList<String>();
        boolean indexedTableUsed = false;
        StringBuilder sb = new StringBuilder();
        for (String fieldName : fieldNameList) {
            // Each field maps to itself, so the placeholder [FIELD] resolves to the field name.
            parameters.put(fieldName, fieldName);            
            // The first field opens SELECT plus the optional cache hint; each later field is
            // preceded by a comma.
            if (sb.isEmpty()) {
                sb.append("SELECT ");
                if (dbCache) {
                    sb.append(getDbCacheHint());
                }
            } else {
                sb.append(",");
            }
            // A prefix test: with indexedTableName T2, the field T2."MW" gets alias IDX_MW, double
            // quotes removed, and is read from the joined indexed table.
            if (null != indexedTableName && fieldName.indexOf(indexedTableName + ".") == 0) {
                indexedTableUsed = true;
                String alias = IDX_TABLE_ALIAS.toUpperCase() + "_" + fieldName.substring(indexedTableName.length() + 1).replace("\"", "");
                parameters.put(fieldName + "_ALIAS", alias);
                sb.append("[" + fieldName + "]");
                sb.append(" AS " + "[" + fieldName + "_ALIAS]");
                // Skips the dotted-field handling below, which would otherwise also match since
                // the name holds a dot.
                continue;
            }
            // Other dotted names read a column of an outer-joined md table; the text before the
            // last dot selects that table.
            final int dotIndex = fieldName.indexOf('.');
            if (dotIndex != -1) {
                int lastDotIndex = fieldName.lastIndexOf('.');
                String markushString = fieldName.substring(0, lastDotIndex);
                //reading md_ column
                String alias = fieldName.replace(".", "_");
                parameters.put(fieldName + "_ALIAS", alias);
                try {
                    // A numeric prefix indexes the Markush descriptor name array, e.g. 3.COL uses
                    // entry 3 to derive the md table name; a non-numeric prefix throws
                    // NumberFormatException and falls to the branch below.
                    int tableId = Integer.parseInt(markushString);
                    markushTableNames.add(MDTableHandler.getMDTableName(tableName, MarkushTableInfo.getMarkushDescriptorNames()[tableId]));
                    sb.append("" + TABLE_ALIAS);
                    sb.append("[" + fieldName + "]");
                    sb.append(" AS " + TABLE_ALIAS);
                    sb.append("[" + fieldName + "_ALIAS] ");
                } catch (NumberFormatException nfe) {
                    // The prefix must itself hold a dot: for md.t.COL the table is md, _ALIAS is t
                    // and _ALIAS_2 is COL, giving a[.._ALIAS].[.._ALIAS_2] AS idx_[.._ALIAS_2];
                    // with no dot, lastIndexOf gives -1 and substring throws.
                    int markushStringLastDotIndex = markushString.lastIndexOf('.');
                    markushTableNames.add(markushString.substring(0, markushStringLastDotIndex));
                    parameters.put(fieldName + "_ALIAS", markushString.substring(markushStringLastDotIndex + 1));
                    parameters.put(fieldName + "_ALIAS_2", fieldName.substring(lastDotIndex + 1));
                    sb.append("" + TABLE_ALIAS);
                    sb.append("[" + fieldName + "_ALIAS]");
                    sb.append(".");
                    sb.append("[" + fieldName + "_ALIAS_2]");
                    sb.append(" AS " + IDX_TABLE_ALIAS + "_");
                    sb.append("[" + fieldName + "_ALIAS_2]");
                }
            } else {
                // Undotted names come from the main table, qualified with alias a.
                sb.append(TABLE_ALIAS + ".");
                sb.append("[" + fieldName + "]");
            }
        }
        sb.append(" FROM ");
        // One opening parenthesis per md table, each closed after its join, so joins nest left to
        // right, e.g. two tables give ((T a LEFT OUTER JOIN m0 a0 ON ...) LEFT OUTER JOIN m1 a1 ON
        // ...).
        for (int i = 0; i < markushTableNames.size(); i++) {
            sb.append("(");
        }
        sb.append("[TABLENAME]");
        parameters.put("TABLENAME", tableName);       
        sb.append(" " + TABLE_ALIAS);
        // Added only when some field used the indexed table; it lands inside the innermost
        // parenthesis and matches a.RID to the indexed table's ROWID.
        if (indexedTableUsed) {
            sb.append(" JOIN ");
            sb.append("[INDEXEDTABLENAME]");
            parameters.put("INDEXEDTABLENAME", indexedTableName);      
            sb.append(" ON " + TABLE_ALIAS + ".RID= " + "[INDEXEDTABLENAME]" + ".ROWID");
        }
        //joining md_ tables if necessary
        for (int i = 0; i < markushTableNames.size(); i++) {
            // The outer join keeps main-table rows that have no md row; md columns then read as
            // NULL.
            sb.append(" LEFT OUTER JOIN ");
            parameters.put(markushTableNames.get(i), markushTableNames.get(i));       
            sb.append("[" + markushTableNames.get(i) + "]");
            sb.append(" " + TABLE_ALIAS + i);
            sb.append(" ON " + TABLE_ALIAS + ".cd_id = " + TABLE_ALIAS + i);
            sb.append(".cd_id");
            sb.append(")");
        }

        // The single ? here is bound to filterValue at index 1 by the caller.
        if (filterColumn != null) {
            parameters.put("FILTERCOLUMN", filterColumn);       
            sb.append(" WHERE [FILTERCOLUMN]= ?");
        }
        // Logs the text before placeholder substitution.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(sb.toString());
        }
        return sb.toString();
    }

    /**
     * Used only when dbCache is set; every DBMS except Oracle gets an empty hint.
     */
    private String getDbCacheHint() {
        if (dbms == DatabaseOptions.ORACLE) {
            return " /*+ RESULT_CACHE */ ";
        }
        return "";
    }

    /**
     * MySQL full-table reads go by fixed cd_id ranges.
     */
    private boolean useEmptyIdListBySections() {
        return dbms == DatabaseOptions.MYSQL;
    }

    /**
     * HSQLDB full-table reads go by pages of at most DB_CHUNK_SIZE_MAXROWS rows.
     */
    private boolean useEmptyIdListWithMaxRows() {
        return dbms == DatabaseOptions.HSQLDB;
    }

    /**
     * On HSQLDB, id lists are always read with one query per id, whether or not ordering was asked
     * for.
     */
    private boolean useIdListOneByOne() {
        return dbms == DatabaseOptions.HSQLDB;
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList, boolean ordered, boolean dbCache) throws PersistenceException {
        // Passes AllAcceptor.INSTANCE as the id acceptor and otherwise forwards unchanged.
        return getRecordIterator(idList, fieldNameList, ordered, AllAcceptor.INSTANCE, dbCache);
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList, boolean ordered, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException {
        // Every acceptor-based request goes through the id-filtering step.
        return getRecordIteratorWithIdFiltering(idList, fieldNameList, ordered, acceptor, dbCache);
    }

    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorWithIdFiltering(IntVector idList, final List<String> fieldNameList, final boolean ordered, final IdAcceptor idAcceptor, boolean dbCache)
            throws PersistenceException {

        // Two passes happen only when no id list is given, the acceptor rejects something, and the
        // field list holds the exact string CD_ID; otherwise one pass reads the requested fields
        // directly.
        final boolean isEffectiveIdFiltering = (idList == null) && (idAcceptor != null) && !idAcceptor.isEverythingAccepted()
                && fieldNameList.contains("cd_id".toUpperCase());

        // The column acceptor wraps the id acceptor, possibly null, and is handed to every block
        // iterator in both passes.
        final ColumnAcceptor columnAcceptor = getColumnAcceptor(idAcceptor);

        if (!isEffectiveIdFiltering) {
            return getRecordIterator(idList, fieldNameList, ordered, null, 0, 0, columnAcceptor, dbCache);
        }

        final List<String> shortFieldNameList = new ArrayList<String>();
        shortFieldNameList.add("cd_id".toUpperCase());
        final IntVector shortIdList = new IntVector();

        // First pass reads only CD_ID, so on MySQL or HSQLDB it uses their full-table strategies.
        CloseableExIterator<StructureRecord, PersistenceException> idRecordIterator = getRecordIterator(idList, shortFieldNameList, false, null, 0, 0, columnAcceptor, dbCache);//not ordered iterated
        try {
            while (idRecordIterator.hasNext()) {
                final StructureRecord sr = idRecordIterator.next();
                shortIdList.add(sr.getId());
            }
        } finally {
            idRecordIterator.close();
        }

        // If no id was collected, the empty list makes the central method return an empty
        // iterator; with ordered set, records come one per id in collection order.
        return getRecordIterator(shortIdList, fieldNameList, ordered, null, 0, 0, columnAcceptor, dbCache);//ordered iterated

    }

    private ColumnAcceptor getColumnAcceptor(final IdAcceptor idAcceptor) {
        return new ColumnAcceptor() {

            @Override
            public IdAcceptor getIdAcceptor() {
                return idAcceptor;
            }

            @Override
            public String getColumnName() {
                // Valid only for acceptors that reject something; with assertions enabled an
                // accept-all acceptor fails here.
                assert !idAcceptor.isEverythingAccepted();
                return "cd_id".toUpperCase();
            }
        };
    }

    /**
     * A non-null empty idList yields an empty iterator, while null means all rows. Without a
     * filter and id list: MySQL uses sections, HSQLDB max-row pages, others a single shot. With an
     * id list: one by one on HSQLDB or when ordered, otherwise IN blocks. A filter column always
     * takes the single-shot path. maxRecordCount is honoured only on that general path, and 0
     * means no limit.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final IntVector idList, 
            final List<String> fieldNameList,
            final boolean ordered, 
            final String filterColumn,
            final int filterValue, 
            final int maxRecordCount, 
            final ColumnAcceptor acceptor, 
            boolean dbCache) throws PersistenceException {
        if (idList != null && idList.isEmpty()) {
            return new EmptyCloseableIterator<>();
        }

        final Connection con = ch.getConnection();
        try {
            Map<String, String> parameters = new HashMap<>();
            // One parameter map is built per call and reused for every statement of the returned
            // iterator.
            String sqlSelectionString = getSQLSelectionString(con, fieldNameList, filterColumn, dbCache, parameters);

            if (filterColumn == null) {
                if (idList == null) {
                    if (useEmptyIdListBySections()) {
                        return getRecordIteratorForEmptyIdListBySections(con, sqlSelectionString, fieldNameList, acceptor, parameters);
                    } else if (useEmptyIdListWithMaxRows()) {
                        return getRecordIteratorForEmptyIdListWithMaxRows(con, sqlSelectionString, fieldNameList, acceptor, parameters);
                    }
                } else if (useIdListOneByOne() || ordered) {
                    return getRecordIteratorOneByOne(con, sqlSelectionString, idList, fieldNameList, acceptor, parameters);
                }

            }

            // Runs at call time, before any row is read; closeChain turns autocommit back on only
            // when it was on before.
            boolean prevAutoCommit = false;
            if (dbms == DatabaseOptions.POSTGRESQL) {
                prevAutoCommit = con.getAutoCommit();
                if (prevAutoCommit) {
                    con.setAutoCommit(false);// prevent rs closing on ps closing
                }
            }
            final boolean isPrevAutoCommit = prevAutoCommit;

            // Each nextLookAheadIterator call runs one query and wraps its result set; for an id
            // list, bpos is the index of the next id not yet queried.
            return new LookAheadIteratorChain<StructureRecord>() {
                /** iterator ends */
                boolean readInEnded;
                /** begin position in id list of block loading  */
                int bpos;

                @Override
                protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue) throws PersistenceException {
                    // After the last block, null ends the chain.
                    if (readInEnded) {
                        return null;
                    }
                    String qstring = sqlSelectionString;
                    List<Integer> statementParameters = new ArrayList<>();
                    try {
                        if (idList != null) {
                            StringBuilder sb = new StringBuilder(" WHERE " + TABLE_ALIAS + ".cd_id IN (");
                            // Blocks of up to MAX_IN_CLAUSE_SIZE ids: for 2500 ids the blocks are
                            // 0-999, 1000-1999 and 2000-2499; the third has endPos 3000 > 2499, so
                            // it is clamped and marks the end.
                            int endPos = bpos + MAX_IN_CLAUSE_SIZE;
                            // For exactly 2000 ids the second block's endPos 2000 exceeds 1999, so
                            // it ends there and no empty query follows.
                            if (endPos > idList.size() - 1) {
                                endPos = idList.size();
                                // last block, finish iterator
                                readInEnded = true;
                            }
                            for (int x = bpos; x < endPos; x++) {
                                int cd_id = idList.get(x);
                                // A comma precedes each placeholder except the first; the ids are
                                // bound by setInt below in the same order.
                                if (x != bpos) {
                                    sb.append(',');
                                }
                                sb.append('?');
                                statementParameters.add(cd_id);
                            }
                            sb.append(')');
                            qstring = sqlSelectionString + sb;
                            bpos = endPos;
                        } else {
                            // no ID list, single shot iterator
                            readInEnded = true;
                        }
                        // A new statement per block; it is closed together with its result set in
                        // that block iterator's close.
                        PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, qstring, parameters);
                        DatabaseOptions.setFetchSize(pstmt, FETCH_SIZE, dbms);
                        // Zero or a negative count leaves the row count unlimited.
                        if (maxRecordCount > 0) {
                            pstmt.setMaxRows(maxRecordCount);
                        }
                        
                        // Best effort: any exception from the prefetch tuning, including a driver
                        // without the method, is only logged at FINEST.
                        if (dbCache) {
                            try {
                                setLobPreFetchSize(pstmt, maxRecordCount, idList);
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.finest("Lob prefetch size was not set: "+e.getMessage());
                                }
                            }                            
                        }
                        
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("\nSQL for cache " + tableName + " loading in load() (general case): \n  " + qstring);
                        }
                        
                        // Both bindings start at index 1; only the filter overload sets
                        // filterColumn, and it passes a null idList, so they never share a
                        // statement.
                        if (filterColumn != null) {
                            pstmt.setInt(1, filterValue);
                        }
                        for (int i = 0; i < statementParameters.size(); i++) {
                            pstmt.setInt(i + 1, statementParameters.get(i));
                        }
                        ResultSet rs = pstmt.executeQuery();
                        return new ResultSetCloseableIterator(rs, fieldNameList, acceptor) {

                            // <editor-fold defaultstate="collapsed" desc="Implementation of CloseableExIterator">
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rs.close();
                                    pstmt.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }// </editor-fold>
                        };
                    } catch (SQLException e) {
                        // The wrapped exception carries the query text and the placeholder map.
                        System.out.println("msg: "+e.getMessage());                        
                        throw new PersistenceException("SQL failed: " + qstring + ", parameters: " + parameters, e);
                    }
                }

                @Override
                protected void closeChain() throws PersistenceException {
                    // Statements were already closed per block; the chain itself only restores
                    // autocommit.
                    if (isPrevAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException ex) {
                            throw new PersistenceException(ex);
                        }
                    }
                }
            };

        } catch (SQLException ex) {
            // Covers failures while building the SQL or switching autocommit, before any iterator
            // exists.
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Only for Oracle: estimates bytes per LOB value from free heap, fetched rows and LOB column
     * count, then calls setLobPrefetchSize reflectively on the statement's runtime class.
     */
    private void setLobPreFetchSize(PreparedStatement pstmt, int maxRecordCount, IntVector idList) throws Exception{
        
        if (dbms != DatabaseOptions.ORACLE){
            return;
        }
        
        // If the runtime class has no such public method, getMethod throws NoSuchMethodException,
        // which the caller catches and logs.
        Method setLobPreFetchSizeMethod = pstmt.getClass().getMethod("setLobPrefetchSize", int.class);
        
        if (setLobPreFetchSizeMethod == null){
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Lob prefetch setting method not found.");
            }
            return ;
        }
        
        // Row budget: FETCH_SIZE, lowered to a smaller nonzero maxRecordCount, raised to the id
        // list size when that is larger, e.g. 5000 ids give 5000.
        int maxFetchedRowCount = FETCH_SIZE;
        if (maxRecordCount != 0 && maxRecordCount < maxFetchedRowCount){
            maxFetchedRowCount = maxRecordCount;
        }
        if (idList != null && idList.size() > maxFetchedRowCount){
            maxFetchedRowCount = idList.size();
        }
        
        int lobColumnCount = 0;
        
        // Column types come from the statement's metadata before execution; only BLOB and CLOB
        // count.
        ResultSetMetaData rsmd = pstmt.getMetaData();
        for (int i = 1; i<= rsmd.getColumnCount(); i++){
            if (rsmd.getColumnType(i) == Types.BLOB || rsmd.getColumnType(i) == Types.CLOB){
                lobColumnCount++;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(lobColumnCount+" .lob column: "+pstmt.getMetaData().getColumnName(i));
                }
            }
        }
        
        if (lobColumnCount == 0){
            return;
        }
        
        // Example: 400 MiB free is 419430400 bytes, times 25/100 is 104857600, divided by 2000
        // rows is 52428, divided by 2 LOB columns is 26214, which lies inside the bounds and is
        // used.
        System.gc();
        long lobPrefetchSize = Runtime.getRuntime().freeMemory() 
                * MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED / 100 
                / maxFetchedRowCount 
                / lobColumnCount;
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Calculated lob prefetch size: "+lobPrefetchSize);
        }
        // For 1000000 ids the same heap gives about 52 bytes, so nothing is set.
        if (lobPrefetchSize < MINIMUM_LOB_FETCH_SIZE){
            return;
        }
        if (lobPrefetchSize > MAXIMUM_LOB_FETCH_SIZE){
            lobPrefetchSize = MAXIMUM_LOB_FETCH_SIZE;
        }
        
        setLobPreFetchSizeMethod.setAccessible(true);                      
        // The value is at most MAXIMUM_LOB_FETCH_SIZE, so the int cast loses nothing.
        setLobPreFetchSizeMethod.invoke(pstmt, (int)lobPrefetchSize);         
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Lob prefetch size set to : "+lobPrefetchSize);
        }
        
    }
    
    /**
     * Yields records in idList order by running one query per id on a single reused statement; an
     * id with no row yields an empty block, and a repeated id is queried again.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorOneByOne(final Connection con, 
            final String sqlSelectionString, 
            final IntVector idList, 
            final List<String> fieldNameList, 
            final ColumnAcceptor acceptor,
            final Map<String, String> parameters
    ) throws SQLException, PersistenceException {

        final String sql = sqlSelectionString + " WHERE a.cd_id= ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading one by one: \n  " + sql);
        }
        final int size = idList.size();

        // Switched at call time, as on the general path, and restored in closeChain.
        boolean prevAutoCommit = false;
        if (dbms == DatabaseOptions.POSTGRESQL) {
            prevAutoCommit = con.getAutoCommit();
            if (prevAutoCommit) {
                con.setAutoCommit(false);// prevent rs closing on ps closing
            }
        }
        final boolean isPrevAutoCommit = prevAutoCommit;

        // Re-executing a JDBC statement closes its previous result set, so each block must be
        // consumed before the next one is requested.
        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int nextIndex;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue) throws PersistenceException {
                // The first call reads index 0 and each later call advances by one.
                if (!started) {
                    nextIndex = 0;
                    started = true;
                } else {
                    nextIndex++;
                }
                // Past the last index the chain ends; an empty list never reaches here because the
                // central method returns early.
                if (nextIndex >= size) {
                    return null;
                }
                try {
                    int nextId = idList.get(nextIndex);
                    pstmt.setInt(1, nextId);
                    final ResultSet rsNext = pstmt.executeQuery();
                    return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {

                        // <editor-fold defaultstate="collapsed" desc="Implementation of CloseableExIterator">
                        @Override
                        public void close() throws PersistenceException {
                            try {
                                // Closes only the result set; the shared statement stays open for
                                // the next id.
                                rsNext.close();
                            } catch (SQLException e) {
                                throw new PersistenceException(e);
                            }
                        }// </editor-fold>
                    };
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {

                try {
                    // The statement is shared by all blocks, so it is closed only when the whole
                    // chain closes.
                    pstmt.close();
                    if (isPrevAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException ex) {
                            throw new PersistenceException(ex);
                        }
                    }
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };

    }

    /**
     * Keyset paging over the whole table: each page selects rows with cd_id at or above a start id
     * in ascending order, capped at DB_CHUNK_SIZE_MAXROWS rows.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListWithMaxRows(final Connection con, 
            final String sqlSelectionString, 
            final List<String> fieldNameList,
            final ColumnAcceptor acceptor,
            final Map<String, String> parameters)
            throws SQLException, PersistenceException {

        final int blockSize = DB_CHUNK_SIZE_MAXROWS;

        // Ascending order makes the last record of a page its highest id, so the next page can
        // start just above it.
        final String sql = sqlSelectionString + " WHERE a.cd_id>=? ORDER BY a.cd_id ASC";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading with max rows: \n  " + sql);
        }

        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters);
        DatabaseOptions.setFetchSize(pstmt, blockSize, dbms);
        pstmt.setMaxRows(blockSize);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int startId;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue) throws PersistenceException {
                final boolean hasMoreRows;
                // The first page starts at cd_id 1, so rows with cd_id below 1 are never read.
                if (!started) {
                    hasMoreRows = true;
                    startId = 1;
                    started = true;
                } else {
                    // The code reads lastValue as the last record delivered; null ends the chain.
                    if (lastValue == null) {
                        hasMoreRows = false;
                    } else {
                        // Example: a page ending at id 1500 makes the next start 1501. If the last
                        // id is Integer.MAX_VALUE, adding one wraps to Integer.MIN_VALUE, which is
                        // not greater than startId, so paging stops.
                        final int newStartId = lastValue.getId().intValue() + 1;
                        hasMoreRows = newStartId > startId; // overflow
                        startId = newStartId;
                    }
                }
                if (hasMoreRows) {
                    try {
                        pstmt.setInt(1, startId);
                        final ResultSet rsNext = pstmt.executeQuery();
                        return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {

                            // <editor-fold defaultstate="collapsed" desc="Implementation of CloseableExIterator">
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rsNext.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }// </editor-fold>
                        };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                }
                return null;
            }

            @Override
            protected void closeChain() throws PersistenceException {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };

    }

    /**
     * Reads the whole table in half-open cd_id ranges of DB_CHUNK_SIZE_SECTIONS width, from the
     * table's lowest to highest cd_id, with one reused statement.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListBySections(Connection con, 
            String statement, 
            final List<String> fieldNameList,
            final ColumnAcceptor acceptor,
            final Map<String, String> parameters)
            throws SQLException, PersistenceException {

        int minid = -1;
        int maxid = -1;

        final int blockSize = DB_CHUNK_SIZE_SECTIONS;

        // The min and max queries use the factory overload that takes only the table name for
        // [TABLENAME]; each statement is closed in finally.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_MIN_ID_SQL, tableName);
        try (ResultSet rs = stmt.executeQuery()) {
            // MIN over an empty table returns one row holding NULL, which getInt reads as 0, so an
            // empty table gives bounds 0 and 0 and one range query that returns nothing.
            if (rs.next()) {
                minid = rs.getInt(1);
            } else {
                throw new SQLException("Can't get lowest cd_id");
            }
        } finally {
            stmt.close();
        }

        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_MAX_ID_SQL, tableName);

        try (ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                maxid = rs.getInt(1);
            } else {
                throw new SQLException("Can't get highest cd_id");
            }
        } finally {
            stmt.close();

        }

        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }

        // Both bounds are bound per section, giving ranges [start, start + 2000).
        final String newStatement = statement + " WHERE a.cd_id>=? AND a.cd_id<?";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading by sections: \n  " + newStatement);
        }

        final int lastid = maxid;
        final int firstid = minid;

        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, newStatement, parameters);

        DatabaseOptions.setFetchSize(pstmt, blockSize, dbms);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int current_id;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue) throws PersistenceException {
                if (!started) {
                    current_id = firstid;
                    started = true;
                }
                // Example: min 5 and max 4500 give ranges starting at 5, 2005 and 4005; the next
                // start, 6005, exceeds 4500 and ends the chain.
                if (current_id <= lastid) {
                    try {
                        pstmt.setInt(1, current_id);
                        pstmt.setInt(2, current_id + blockSize);
                        final ResultSet rsNext = pstmt.executeQuery();
                        // Advanced only after the query succeeds, so a failed section leaves
                        // current_id unchanged.
                        current_id += blockSize;
                        return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {

                            // <editor-fold defaultstate="collapsed" desc="Implementation of CloseableExIterator">
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rsNext.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }// </editor-fold>
                        };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                }
                return null;
            }

            @Override
            protected void closeChain() throws PersistenceException {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };


    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> fieldNameList, String filterColumn, int filterValue, int maxRecordCount) throws PersistenceException {
        // Filtered read: no id list, unordered, no acceptor, no cache hint; a non-null
        // filterColumn takes the single-shot general path with maxRecordCount as the row cap.
        return getRecordIterator(null, fieldNameList, false, filterColumn, filterValue, maxRecordCount, null, false);
    }

    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache) throws PersistenceException {
        // Same as the acceptor overload with ordering off, so id lists use IN blocks except on
        // HSQLDB.
        return getRecordIterator(idList, fieldNameList, false, acceptor, dbCache);
    }

}
