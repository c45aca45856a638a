/*
 * Regenerates every row, or only the rows not yet pre-calculated, of a structure table in parallel
 * worker threads. Either constructor validates settings through init; run() then prepares the
 * table, opens one connection per worker, starts the workers and feeds cd_id values into a shared
 * blocking queue, ending with one poison id per worker. Each worker reads the row's structure
 * through the synchronized getNextMolData, which shares one prepared statement, pushes it through
 * its own UpdateHandler and commits at intervals. The main thread polls the workers' isRunning
 * flags to report progress, then records table version or pre-regeneration status unless canceled;
 * worker failures surface through isRegenerationSuccessful().
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.regen.RegenerationException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.version.VersionInfo;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Regenerator {

    // -----------------------------------------------------------------------
    // Private variables
    // -----------------------------------------------------------------------

    private static final String GET_ID_SQL = "SELECT cd_id FROM [TABLENAME]";

    /**
     * SQL statement for column 'cd_id' of rows not yet pre-calculated
     */
    private static final String GET_ID_NOT_PRECALCULATED_SQL =
            GET_ID_SQL + " WHERE cd_pre_calculated = 0";

    /**
     * Both statements are used only when a temp table exists and the database is MS SQL Server;
     * each worker issues them on its own connection before and after its loop, so explicit cd_id
     * values can be inserted into the identity column.
     */
    private static final String IDENTITY_INSERT_ON_SQL = "SET IDENTITY_INSERT [TABLENAME] ON"; //NOI18N
    private static final String IDENTITY_INSERT_OFF_SQL = "SET IDENTITY_INSERT [TABLENAME] OFF"; //NOI18N

    /**
     * This id must not be present in the cd_id column. If it was sent to the shared queue, one
     * of the regeneration threads would exit.
     */
    private static final Integer POISON_ID = 0;

    /**
     * Replaced in run() by the schema-qualified name, which every later statement uses.
     */
    private String tableName = null;
    /**
     * Stays null unless run() is in pre-calculation mode; its nullness decides whether workers
     * switch identity insert, and it is passed to each UpdateHandler.
     */
    private String tempTableName = null;
    private boolean changeStandardization = false;
    private String  standardizerConfig = null;
    private Map<String,String> chemTermColCfg = null;
    /**
     * Null leaves the table's tautomer duplicate filtering option unchanged.
     */
    private Boolean tautomerDuplicateFiltering = null;
    /**
     * If null when run() starts, a ProgressWriter with empty note is created so workers can always
     * log and check cancellation; it is also the lock for counter.
     */
    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private DataSource dataSource;
    /**
     * One handler per worker, same index as regenThreads.
     */
    private ConnectionHandler[] connections = null;
    private RegenThread[] regenThreads = null;
    /**
     * Caps only the processor-based default; an explicit positive thread count passed to init
     * replaces it uncapped, so 16 processors give 8 threads, while a requested 12 gives 12.
     */
    private static final int MAX_AUTO_THREADS = 8;
    private static final int DEFAULT_THREADS = 2;
    private int threadCount = DEFAULT_THREADS;

    /**
     * Shared by all workers, so every use goes through the synchronized getNextMolData.
     */
    private PreparedStatement readerStatement = null;
    /**
     * Counter of the progress.
     */
    private volatile int counter = 0;
    /**
     * Because processed++ yields the old value, a worker commits after its 1st, 1001st, 2001st
     * molecule and so on; the rest is committed in the worker's finally block.
     */
    private static final int COMMIT_INTERVAL = 1000;

    /**
     * Read from the main connection in run() before per-thread connections are opened, so the data
     * source adapter and every commit decision see the same value.
     */
    private boolean autoCommit = false;
    private boolean chemTermCalcNeeded = true;
    private int regenMode = 0;
    /**
     * Reset at the start of run() and set by any worker on a failure.
     */
    private boolean wasError = false;

    private static final Log log = LogFactory.getLog(Regenerator.class);
        
    // -----------------------------------------------------------------------
    // Classes
    // -----------------------------------------------------------------------

    private class RegenThread extends Thread
    {	                                
        /**
         * The single queue shared by all workers; ids are taken in whatever order threads reach
         * it.
         */
        private final BlockingQueue<Integer> inputIds;
        
        RegenThread(ConnectionHandler ch, BlockingQueue<Integer> inputIds)
        {
            this.ch = ch;
            this.inputIds = inputIds;
        }


        private ConnectionHandler ch = null;
        private UpdateHandler uh = null;
        private int processed = 0;
        /**
         * isRunning is set by run() before start() and cleared in the worker's finally block; the
         * main polling loop waits until every worker has cleared it.
         */
        public volatile boolean canRun = true;
        public volatile boolean isRunning = false;

        @Override
        public void run() {
            try
            {
                // Each worker owns its UpdateHandler, bound to its own connection, so updates from
                // different threads do not share statement state.
                uh = new UpdateHandler(ch, UpdateHandler.UPDATE, tableName, "",
                    tempTableName, null, null, true);
                uh.setChemTermCalc(chemTermCalcNeeded);
                
                uh.setEmptyStructuresAllowed(true);

                uh.setIgnoreChemicalTermsExceptions(true);

                // A non-null temp table name means pre-calculation mode, where rows are written
                // with their existing cd_id.
                if (tempTableName != null) {
                    // MS SQL Server
                    if (new DatabaseProperties(ch, false).dbmsType == DatabaseOptions.MSSQLSERVER) {
                        try (PreparedStatement stmt =
                                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(ch.getConnection(), Regenerator.IDENTITY_INSERT_ON_SQL, tempTableName)) {
                            stmt.execute();
                        }
                    }
                }
                
                // If the id of the first processed molecule arrives again, the loop stops instead
                // of processing it twice.
                int firstId = -1;
                while (this.canRun) {
                     // Blocks until an id is available; an interrupt from interruptRegenThreads
                     // throws here and ends the worker through the Throwable handler.
                     Integer nextId = inputIds.take();
                     // The loader queues one poison id per worker after all real ids, so each
                     // worker stops on the first poison it takes once the real ids are drained.
                     if (nextId.equals(POISON_ID)) {
                         break;
                     }
                     // A null result here means the progress was canceled or the row has no
                     // structure; that id is skipped and the loop keeps taking ids.
                     MolData md = getNextMolData(nextId);
                     if (md == null)
                     {
                         continue;
                     }
                     if (firstId == -1)
                     {
                         firstId = md.id;
                     }
                     else if (md.id == firstId)
                     {
                         break;
                     }
                     // Per-molecule failures are handled inside process, so one bad row does not
                     // stop the loop.
                     process(md);
                }
                
                if (tempTableName != null) {
                    if (new DatabaseProperties(ch, false).dbmsType == DatabaseOptions.MSSQLSERVER) {
                        try (PreparedStatement stmt =
                                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(ch.getConnection(), Regenerator.IDENTITY_INSERT_OFF_SQL, tempTableName)) {
                            stmt.execute();
                        }
                    }
                }
                
            }
            catch (Throwable e)
            {
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
                wasError = true;
            }
            finally  {
                // Runs even after an error, so the handler is closed and work done since the last
                // interval commit is committed.
                try {
                    if (uh != null)
                        uh.close();

                    if (!Regenerator.this.autoCommit) {
                        ch.getConnection().commit();
                    }
                }
                catch (SQLException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e);
                    }
                }
                // Clearing isRunning last lets the main loop finish only after this worker's final
                // commit.
                this.canRun = false;
                this.isRunning = false;
            }
        }
        
        /**
         * Loads the molecule's id, chiral flag and structure into the worker's UpdateHandler and
         * executes it; an error is logged to the progress writer and flagged, and counter still
         * advances so progress reaches the row count.
         */
        private void process(MolData md) {
            try {
                uh.setSetChiralFlag(md.chiralFlag);
                uh.setID(md.id);

                uh.setStructure(md.molString);
                uh.execute();

                boolean isCommitNeeded = processed++ % COMMIT_INTERVAL == 0;
                // DB2 needs a commit after every molecule
                isCommitNeeded |= (DatabaseOptions.getDBMSType(ch.getConnection()) == DatabaseOptions.HSQLDB);
                if (!Regenerator.this.autoCommit && isCommitNeeded) {
                    ch.getConnection().commit();
                }
            }
            catch (Throwable e) {
                String message = "Error at molecule with cd_id: " + md.id;
                pw.log(0, message, e);
                wasError = true;
            }
            // counter++ is a read-modify-write that volatile alone does not make atomic, so
            // increments from all workers are serialized on pw.
            synchronized (pw) {
                Regenerator.this.counter++;
            }
        }
    }
    
    /**
     * One row's data handed from getNextMolData to process.
     */
    private static class MolData
    {
        public int id = 0;
        public byte[] molString = null;
        public boolean chiralFlag = false;
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    /**
     * Retrieves the next MolData from the database.
     * Synchronized because the reader statement is shared by all threads.
     *
     * @return MolData, or null if the progress was canceled or the row has no structure
     */
    private synchronized MolData getNextMolData(int cdId) throws SQLException
    {		
        // The loop body runs at most once: it returns on a found structure or breaks; when the
        // progress is already canceled no query runs and null is returned.
        MolData result = null;
        while (this.pw.isCanceled() == false)	{
            byte[] molfile = null;
            boolean chiralFlag = false;

            readerStatement.setInt(1, cdId);
            try (ResultSet rs = readerStatement.executeQuery()) {
                if (rs.next()) {
                    // Column 1 is cd_structure, read as raw bytes.
                    molfile = DatabaseTools.readBytes(rs, 1); // cd_structure
                    String flags = rs.getString(2); // cd_flags
                    // A 'c' anywhere in cd_flags marks the structure as chiral; null flags mean
                    // not chiral.
                    if (flags != null && flags.indexOf('c') != -1) {
                        chiralFlag = true;
                    }
                }
            }

            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.chiralFlag = chiralFlag;
                result.id = cdId;
                return result;
            }
            // Reached when no row has this cd_id or its structure is null, so the caller skips the
            // id.
            break;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization,
                       String standardizerConfig, Map<String,String> chemTermColCfg,
                       Boolean tautomerDuplicateFiltering,
                       ProgressWriter pw, int threadCount, boolean chemTermCalcNeeded,
                       int regenerationMode)
            throws SQLException, RecalculationException {
        
         // On runtimes without this method the field keeps DEFAULT_THREADS.
         try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError jre16) {
            //fall back to default
        }
        if (this.threadCount > MAX_AUTO_THREADS) {
            this.threadCount = MAX_AUTO_THREADS;
        }

        // A handler that cannot be copied has only one connection, so the thread count argument is
        // forced to 1, which init then applies.
        if (!ch.isCopyable())
            threadCount = 1;

        DataSource dataSource;
        dataSource = createLocalDataSourceAdapter(ch);

        init(ch, dataSource, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
            tautomerDuplicateFiltering, pw, threadCount, chemTermCalcNeeded, regenerationMode);
    }

    /**
     * Only getConnection() is implemented; every other DataSource method throws
     * UnsupportedOperationException, so callers may use nothing else.
     */
    private DataSource createLocalDataSourceAdapter (final ConnectionHandler connectionHandler) throws SQLException {
        return  new DataSource() {
            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLoginTimeout(int seconds) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLogWriter(PrintWriter out) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getLoginTimeout() throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Logger getParentLogger() throws SQLFeatureNotSupportedException {
                throw new UnsupportedOperationException();
            }

            @Override
            public PrintWriter getLogWriter() throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Connection getConnection() throws SQLException {
                // A copyable handler yields a fresh connection per call: a copy of the handler
                // connects, auto-commit is turned off to match the main connection, and the
                // connection is detached from the temporary handler before being returned.
                if (connectionHandler.isCopyable()) {
                    ConnectionHandler localCh = new ConnectionHandler(connectionHandler);
                    try {
                        localCh.connectToDatabase();
                        if (!autoCommit) {
                            localCh.getConnection().setAutoCommit(false);
                        }
                        Connection connection = localCh.getConnection();
                        localCh.setConnection(null);
                        return connection;
                    } catch (Exception e) {
                        throw new SQLException(e);
                    }
                } else {
                    // Without copying, every worker gets the same shared connection, which must
                    // already have the auto-commit setting captured in run(); otherwise
                    // regeneration is refused.
                    if (autoCommit != ch.getConnection().getAutoCommit()) 
                        throw new SQLException("Connection needed for regeneration with autocommit "+autoCommit);
                    
                    return connectionHandler.getConnection();
                }
            }
        };
    }
    
    /**
     * Uses the caller's data source for per-thread connections; unlike the other constructor it
     * does not force a single thread for non-copyable handlers.
     */
    public Regenerator(ConnectionHandler ch, DataSource dataSource, String tableName, boolean changeStandardization,
            String standardizerConfig, Map<String,String> chemTermColCfg,
            Boolean tautomerDuplicateFiltering,
            ProgressWriter pw, int threadCount, boolean chemTermCalcNeeded,
            int regenerationMode)
            throws SQLException, RecalculationException {
        
         try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError jre16) {
            //fall back to default
        }
        if (this.threadCount > MAX_AUTO_THREADS) {
            this.threadCount = MAX_AUTO_THREADS;
        }

        init(ch, dataSource, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
            tautomerDuplicateFiltering, pw, threadCount, chemTermCalcNeeded, regenerationMode);
    }
    
    private void init(ConnectionHandler ch, DataSource dataSource, String tableName, boolean changeStandardization,
            String standardizerConfig, Map<String,String> chemTermColCfg,
            Boolean tautomerDuplicateFiltering,
            ProgressWriter pw, int threadCount,
            boolean chemTermCalcNeeded,
            int regenerationMode) throws SQLException, RecalculationException{
        
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource must not be null");
        }
        
        // Checked before any field is set, so a table needing an upgrade leaves the object
        // unusable.
        if (new Updater(ch).isUpdateNeededForTable(tableName) == true) {
            throw new RecalculationException("Table '" + tableName + "' "
                    +"needs an important structural change in the database. "
                    +"Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
        }
        this.tableName = tableName;
        this.changeStandardization = changeStandardization;
        this.standardizerConfig = standardizerConfig;
        this.chemTermColCfg = chemTermColCfg;
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        this.pw = pw;
        this.chemTermCalcNeeded = chemTermCalcNeeded;
        regenMode = regenerationMode;

        // Zero or a negative value keeps the processor-based default.
        if (threadCount > 0) {
            this.threadCount = threadCount;
        }

        this.ch = ch;
        
        
        this.dataSource = dataSource;

    }

    /**
     * Runs the regeneration.
     *
     * @throws SQLException
     * @throws RegenerationException
     */
    public void run() throws SQLException, RegenerationException {

        DatabaseProperties prop = new DatabaseProperties(ch, false);
        // Any earlier temp table is dropped, ignoring failures such as it not existing, then a new
        // one is created and the table's pre-calculated markers are reset.
        if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
            PreRegeneration pr = new PreRegeneration(ch);
            try {
                pr.removeTempTable(tableName);
            } catch (Exception ex) {
                
            }
            // The same flag value is later passed to deduceTableVersion.
            pr.createTempTable(tableName, chemTermCalcNeeded ? 0 : 2);
            tempTableName = PreRegeneration.getTempTableName(tableName);
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }
        wasError = false;

        Connection con = ch.getConnection();
        
        tableName = TableInfo.getTableNameWithSchema(con, tableName);

        // Only a caller-supplied writer gets the row count as maximum.
        if (this.pw != null) {
            int rowCount = DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        } else {
            this.pw = new ProgressWriter("", 0L, 1L);
        }

        if (chemTermColCfg != null) {
            TableInfo.saveChemTermColNamesAndExprs(ch,
                                new DatabaseProperties(ch, false),
                                tableName,
                                chemTermColCfg);
        }

        String sql = "SELECT cd_structure, cd_flags FROM [TABLENAME] WHERE cd_id=?";
        // Prepared on the main connection and shared by all workers for structure reads by cd_id.
        this.readerStatement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, tableName);
        
        // Must be captured before setUpConnectionsPerThread, because the data source adapter reads
        // it when opening connections.
        autoCommit = ch.getConnection().getAutoCommit();

        if (changeStandardization) {
            prop.setStandardizerConfigOption(tableName, this.standardizerConfig);
        }
        if (tautomerDuplicateFiltering != null) {
            prop.setTautomerDuplicateFilteringOption(tableName,
                    tautomerDuplicateFiltering.booleanValue());
        }

        // Commits property changes made on the main connection before workers start writing on
        // other connections.
        if (!autoCommit) {
            ch.getConnection().commit();
        }


        setUpConnectionsPerThread();
        
        // Unbounded, so the loader's put calls never block waiting for workers.
        final BlockingQueue<Integer> cdIdsQueue = new LinkedBlockingQueue<Integer>();
        regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++)
        {
            regenThreads[x] = new RegenThread(connections[x], cdIdsQueue);
        }

        for (int x = 0; x < threadCount; x++)
        {
            // Setting isRunning before start() keeps the polling loop from seeing an unstarted
            // worker as finished.
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }

        String notePrefix;
        try {
            // Runs while the workers are already consuming, so processing overlaps with reading
            // the ids.
            loadCdIdsIntoQueue(con, cdIdsQueue);
            notePrefix = "Molecule count: ";
        } catch (InterruptedException ex) {
            // Workers blocked in take() exit through the interrupt; their connections are then
            // closed before the failure is rethrown.
            interruptRegenThreads();
            disposeConnectionsPerThread();
            throw new RegenerationException(ex);
        } catch (SQLException ex) {
            interruptRegenThreads();
            disposeConnectionsPerThread();
            throw ex;
        }
        
               
        // Polls every 100 ms, publishing counter as progress, until no worker reports isRunning.
        while (true)
        {
            boolean finished = true;
            for (int x = 0; x < threadCount; x++)
            {
                if (regenThreads[x].isRunning)
                {
                    finished = false;
                    break;
                }
            }
            if (finished)
            {
                break;
            }
            try {
                pw.setProgress(counter);
                pw.setNote(notePrefix+counter);
                
                Thread.sleep(100);
                
            } catch (InterruptedException ex) {
                if (log.isErrorEnabled()) {
                    log.error(ex);
                }
            }
        }
        
        try {
            // On cancel no version or status is written, but connections are still released.
            if (!pw.isCanceled()) {
                if (log.isTraceEnabled()) {
                    log.trace("run", new Throwable("run"));
                }
                // Normal and not-pre-calculated runs stamp the table version, library version and
                // validity timestamp; pre-calculation only marks the pre-regeneration status.
                if (regenMode == RegenerationConstants.REGENERATION_MODE_NORMAL
                        || regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED) {
                    TableVersion version = RegenerationChecker.deduceTableVersion(tableName,
                                            prop,
                                            chemTermCalcNeeded ? 0 : 2);
                    prop.setTableProperty(tableName,
                            "version",
                            version.toString());
                    prop.setTableProperty(tableName,
                            "JChemVersion",
                            VersionInfo.getVersion());
                    TableInfo.resetTableValidityTimestamp(prop, tableName);
                } else if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
                    prop.setTableProperty(tableName, "preregen.status", "1");
                }
            }
        } finally {
            disposeConnectionsPerThread();
        }
    }	
    
    /**
     * Calls the data source once per worker; with the local adapter that is a new connection per
     * worker, or the shared one when the handler is not copyable.
     */
    private void setUpConnectionsPerThread() throws SQLException {
        connections = new ConnectionHandler[threadCount];
        for (int x = 0; x < threadCount; x++)
        {
            connections[x] = new ConnectionHandler(dataSource.getConnection(),ch.getPropertyTable(), false);
        }
    }

    /**
     * Per-thread connections are closed only when copyable, since otherwise they wrap the caller's
     * own connection; the shared reader statement is always closed.
     */
    private void disposeConnectionsPerThread() throws SQLException {
        if (ch.isCopyable()) {
            for (int x = 0; x < connections.length; x++)
                connections[x].close();
        }

        readerStatement.close();
    }

    /**
     * Ends workers blocked on the queue; a worker mid-molecule stops at its next take().
     */
    private void interruptRegenThreads()
    {
        for (int i = 0; i < regenThreads.length; i++) {
            regenThreads[i].interrupt();
        }
    }	

    /**
     * After the regeneration is completed, you can use this method to check if 
     * the regeneration was completed successfully.
     */
    public boolean isRegenerationSuccessful() {
        // Meaningful only after run() has returned, once every worker has stopped.
        return !wasError;
    }
    
    /**
     * Puts all cd_ids of molecules, affected by this regeneration,
     * into the shared queue, followed by one poison id per thread.
     */
    private void loadCdIdsIntoQueue(Connection con, BlockingQueue<Integer> cdIds) throws SQLException, InterruptedException {
        String sql;
        // Not-pre-calculated mode selects only rows whose cd_pre_calculated is 0; every other mode
        // selects all rows.
        if (regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED) {
            sql = GET_ID_NOT_PRECALCULATED_SQL;
        }
        else {
            sql = GET_ID_SQL;
        }

        try (PreparedStatement idReaderStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, tableName);
                ResultSet idResultSet = idReaderStmt.executeQuery()) {
            while (idResultSet.next()) {
                int cdId = idResultSet.getInt(1);
                cdIds.put(cdId);
            }
            // Queued after all real ids, one per thread, so no worker stops before the ids are
            // drained.
            for (int i = 0; i < threadCount; i++) {
                cdIds.put(POISON_ID);
            }
        }
   }
}
