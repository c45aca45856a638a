/*
 * Recomputes the ChemTerms columns of a structure table by evaluating each column's configured
 * expression on every selected structure and writing the results through CTColumnsUpdater. run()
 * resolves the expressions, loads the list of cd_id values and prepares one shared reader
 * statement. It then starts worker threads that pull ids one at a time from that list under the
 * instance lock, so each row is handled by only one thread. Workers share the connection, the
 * reader statement, the updater and the progress counter. The calling thread polls them every 100
 * ms and writes table properties once they stop, while per-molecule failures are only logged and
 * flagged in wasError.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.search.structurerecord.ChemJepCacheMolContext;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.version.VersionInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CTColumnRegenerator implements TableTypeConstants {

    private static final Logger logger = Logger.getLogger(CTColumnRegenerator.class.getName());
    private static final int DEFAULT_THREADS = 2;
    /**
     * Reads one structure by cd_id; [TABLENAME] is filled in when createStatements prepares the
     * statement.
     */
    private static final String READER_SQL = "SELECT cd_structure FROM [TABLENAME] where cd_id = ?";
    /**
     * Used for index tables, where the structure is not stored in the table itself but in the
     * original table, joined through its ROWID kept in the rid column.
     */
    private static final String INDEX_TABLE_READER_SQL = "SELECT [ORIGSTRUCTURETABLENAME].[STRUCTURECOLUMNNAME] FROM [ORIGSTRUCTURETABLENAME],[TABLENAME] where [ORIGSTRUCTURETABLENAME].ROWID = [TABLENAME].rid AND [TABLENAME].cd_id = ?";
    /**
     * Run on the temporary table in precalculation mode on SQL Server, so that rows can be
     * inserted with explicit cd_id values.
     */
    private static final String IDENTITY_INSERT_ON_SQL = "SET IDENTITY_INSERT [TABLENAME] ON";
    /**
     * Selects only rows whose cd_pre_calculated flag is 0; readIDValues picks it in
     * REGENERATION_MODE_NOT_PRECALCULATED.
     */
    private static final String RECALCULATE_SQL = "SELECT cd_id FROM [TABLENAME] WHERE cd_pre_calculated = 0";
    private static final String ALL_CDIDS_SQL = "SELECT cd_id FROM [TABLENAME]";

    private String tableName = null;
    private String origStructTableName;
    private String structColName;
    private boolean indexTable;
    /**
     * Table type constant read in run() and mapped to a StructureCollectionType for the
     * standardizer.
     */
    private int tableType = 0;
    private final String[] ctColumns;

    /**
     * Parallel to ctColumns: expressions[x] is the ChemTerms expression of ctColumns[x], filled in
     * run().
     */
    private String[] expressions;
    private int colCount = 0;

    private ProgressWriter pw;
    private final ConnectionHandler ch;
    /**
     * The constructor overwrites this with the processor count and then with a positive
     * threadCount argument, so 2 remains only if availableProcessors is missing.
     */
    private int threadCount = DEFAULT_THREADS;
    private PreparedStatement readerStmt;
    private CTColumnsUpdater columnsUpdater;
    /**
     * Molecules handled so far, failed ones included; incremented under the pw lock and read by
     * the polling loop for the progress display.
     */
    private volatile int counter = 0;
    /**
     * All cd_id values to process, loaded once before the threads start; pos is the index of the
     * next one to hand out.
     */
    private IntVector idList;
    private volatile int pos;
    /**
     * Set only by the regeneration-mode constructor and 0 otherwise; it selects the id query, the
     * insert or update form and the properties written at the end.
     */
    private int regenMode = 0;
    
    /**
     * Set by any column, molecule or thread failure, cleared at the start of run() and read
     * through isWasError().
     */
    private final AtomicBoolean wasError = new AtomicBoolean();

    /**
     * Worker that evaluates every expression for the molecules it pulls from the shared id list
     * and writes each row.
     */
    private class RegenThread extends Thread {

        /**
         * Fatal error of this thread, written before isRunning is cleared, so the polling loop,
         * which reads the volatile isRunning first, sees it.
         */
        public Throwable error = null;
        /**
         * Set to true by the starter before start(), so the polling loop cannot take a thread that
         * has not begun yet for a finished one.
         */
        public volatile boolean isRunning = false;
        private final QueryTargetStandardizer qtStandardizer;

        RegenThread(final QueryTargetStandardizer qtStandardizer) {
            this.qtStandardizer = qtStandardizer;
        }

        @Override
        public void run() {
            MolData md = null;

            try {
                // One MolContext per thread, reused for each molecule by replacing its molecule.
                MolContext molContext = new MolContext();


                //set identity insert on for MsSQL
                if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION && new DatabaseProperties(ch, false).dbmsType == DatabaseOptions.MSSQLSERVER) {
                    // The statement targets the temporary table name from PreRegeneration, not
                    // tableName.
                    try (final PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                            ch.getConnection(), IDENTITY_INSERT_ON_SQL, PreRegeneration.getTempTableName(tableName))) {
                        stmt.execute();
                    }
                }

                // getNextMolData returns null once the list is used up or the run is cancelled,
                // which ends this thread.
                while ((md = getNextMolData()) != null) {
                    try {

                        // A column whose evaluation fails stays null here and is written as SQL
                        // NULL by the updater.
                        Object[] values = new Object[colCount];
                        Molecule mol = new MolHandler(md.molString).getMolecule();

                        //standardize if applicable:
                        qtStandardizer.standardizeTarget(mol);

                        //set values into molcontext
                        molContext.setMolecule(mol);

                        //match all ChemTerms
                        for (int x = 0; x < colCount; x++) {
                            // Each column is guarded on its own, so one failing expression does
                            // not stop the other columns of the same molecule.
                            try {
                                String expression = expressions[x];
                                // The ChemJEP comes from a shared cache keyed by the expression
                                // and is handed back after evaluation.
                                ChemJEP<MolContext> chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));
                                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                            } catch (Throwable e) {
                                final String msg = "Error at molecule with cd_id: " + md.id;
                                pw.log(0, msg, e);
                                wasError.set(true);
                            }
                        }

                            // Written even if some columns failed; a parse, standardizer or write
                            // error is caught below, and only this molecule is skipped.
                            updateRow(md, values);
                    } catch (Throwable e) {
                        final String msg = "Error at molecule with cd_id: " + md.id;
                        pw.log(0, msg, e);
                        wasError.set(true);
                            }

                    // Counted whether or not the molecule succeeded, so progress follows the
                    // number of structures read.
                    synchronized (pw) {
                        counter++;
                            }
                }
            } catch (Throwable e) {
                // Errors outside the per-molecule handling, such as a failing reader query or
                // identity insert statement, end this thread and are kept in error.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Last pos=" + pos, e);
                }
                error = e;
                wasError.set(true);
            } finally {
                // Commits the rows written since the last periodic commit; if that fails,
                // uncommitted changes are rolled back and the failure becomes the thread's error
                // unless one was already set.
                try {
                    ch.getConnection().commit();
                } catch (SQLException e1) {
                    try {
                        ch.getConnection().rollback();
                    } catch (SQLException e2) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "error while rolling back", e2);
                        }
                    }
                    wasError.set(true);
                    if (error == null) {
                        error = e1;
                    }
                }
                isRunning = false;
            }
        }
    }

    /**
     * One structure to process: its cd_id and the raw stored bytes.
     */
    private static class MolData {
        public int id = 0;
        public byte[] molString = null;
    }

    /**
     * Synchronized because readerStmt is shared by all threads; an id whose query returns no row
     * is skipped and the next id tried, and null means cancelled or no ids left.
     */
    private synchronized MolData getNextMolData() throws SQLException {
        MolData result = null;
        int id = -1;
        while (!pw.isCanceled() && (id = getNextID()) != -1) {
            byte[] molfile = null;
            readerStmt.setInt(1, id);
            try(ResultSet rs = readerStmt.executeQuery()) {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            }
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                break;
            }
        }
        return result;
    }

    /**
     * Runs under the same lock as getNextMolData; returns -1 when every id has been handed out,
     * which ends the caller's loop.
     */
    private synchronized int getNextID() {
        if (pos >= idList.size()) {
            return -1;
        }
        return idList.get(pos++);
    }

    /**
     * Commits whenever the written cd_id is a multiple of 100, e.g. after ids 100 and 200 but not
     * after 101, so commits follow id values, not the number of rows written.
     */
    private void updateRow(MolData md, Object[] values) throws SQLException {
        columnsUpdater.updateRow(md.id, values);
        if (md.id % 100 == 0) {
            commit();
        }
    }

    /**
     * Synchronized on this, the lock of getNextMolData, so a commit never runs while another
     * thread uses the reader statement.
     */
    private synchronized void commit() throws SQLException {
        ch.getConnection().commit();
    }

    /**
     * Refuses tables that Updater reports as needing an upgrade before storing any field; the
     * thread count is the processor count unless threadCount is positive.
     */
    public CTColumnRegenerator(final ConnectionHandler ch, final String tableName,
            final String[] ctColumns, final ProgressWriter pw, final int threadCount) throws SQLException, RecalculationException {
        try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
            //ignore
        }

        //Tables needing a structural upgrade cannot be regenerated.
        boolean upgradeNeeded = new Updater(ch).isUpdateNeededForTable(tableName);
        if (upgradeNeeded) {
            throw new RecalculationException("Table '" + tableName + "' needs an important structural change in the database."
                    + " Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
        }


        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.pw = pw;
        if (threadCount > 0) {
            this.threadCount = threadCount;
        }
        this.ch = ch;
    }
    
    public CTColumnRegenerator(final ConnectionHandler ch, final String tableName,
            final String[] ctColumns, final ProgressWriter pw, final int threadCount, 
            final int regenerationMode) throws SQLException, RecalculationException {
        this(ch, tableName, ctColumns, pw, threadCount);
        this.regenMode = regenerationMode;
    }

    /**
     * Index-table variant: structures are read from structColName of origStructTableName through
     * the join in INDEX_TABLE_READER_SQL.
     */
    public CTColumnRegenerator(final ConnectionHandler ch, final String tableName, 
            final String[] ctColumns, final ProgressWriter pw, final int threadCount, 
            final String origStructTableName, final String structColName) throws SQLException, RecalculationException {
        this(ch, tableName, ctColumns, pw, threadCount);
        
        this.origStructTableName = origStructTableName;
        this.structColName = structColName;
        this.indexTable = true;
    }


    
    public void run() throws SQLException {
        //note: pw can be null
        final DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        // In precalculation mode the temporary table is rebuilt from scratch and the precalculated
        // flags are reset before any id is read.
        if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) { 
            final PreRegeneration pr = new PreRegeneration(ch);
            try {
                pr.removeTempTable(tableName);
            } catch (Exception xe) {
                // temp table might be missing
            }
            pr.createTempTable(tableName, 1);
            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }

        wasError.set(false);
        // From here on tableName is the schema-qualified name, and every later query, the updater
        // and the property writes use that form.
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(), tableName);
        tableType = dbProps.getTableType(tableName);

        // A column without a configured expression aborts the run before any thread starts.
        colCount = ctColumns.length;
        expressions = new String[colCount];
        for (int x = 0; x < colCount; x++) {
            expressions[x] = dbProps.getChemTermForColumn(tableName, ctColumns[x]);
            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for " + ctColumns[x]);
            }
        }

        // Without a progress writer a placeholder is created, so threads and the polling loop use
        // pw with no null checks; setMaximum is called only for a writer the caller supplied.
        if (pw != null) {
            int rowCount = DBUtil.getRowCount(ch.getConnection(), tableName);
            pw.setMaximum(rowCount);
        } else {
            pw = new ProgressWriter("", 0, 1);
        }

        readIDValues();

        final Standardizer standardizer = TableInfo.getStandardizer(ch, tableName, this.indexTable);

        createStatements();

        // Stays false when createRunRegenThreads throws, which happens when a thread hit a fatal
        // error.
        boolean completed = false;
        try {
            // Auto-commit is turned off so the threads' periodic and final commits decide what is
            // saved; it is switched back only if it was on before.
            boolean origAutoCommitValue = ch.getConnection().getAutoCommit();
            ch.getConnection().setAutoCommit(false);

            try {
            createRunRegenThreads(standardizer);
            completed = true;
            } finally {
                if (origAutoCommitValue) {
                    ch.getConnection().setAutoCommit(true);
                }
            }
        } finally {
            try {
                // Table properties are written in the finally block; the mode 2 version data is
                // written only when the regeneration threads completed, errors of single molecules
                // aside.
                if (this.regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED && completed) {
                    dbProps.setTableProperty(tableName, "version", RegenerationChecker.deduceTableVersion(tableName, dbProps).toString());
                    dbProps.setTableProperty(tableName, "JChemVersion", VersionInfo.getVersion());
                    TableInfo.resetTableValidityTimestamp(dbProps, tableName);
                } else if (this.regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
                    dbProps.setTableProperty(tableName, "preregen.status", "1");
                }
            } finally {
            // Closed even when writing the properties fails.
            if (readerStmt != null) {
                readerStmt.close();
            }
        }
        }
    }

    /**
     * If the updater cannot be created, the reader statement is closed and set to null before the
     * error is rethrown unchecked, so the finally block of run() does not close it again.
     */
    private void createStatements()  throws SQLException{
        if (indexTable) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("ORIGSTRUCTURETABLENAME", origStructTableName);
            parameters.put("TABLENAME", tableName);
            parameters.put("STRUCTURECOLUMNNAME", structColName);
            readerStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(ch.getConnection(), INDEX_TABLE_READER_SQL, parameters);
        } else {
            readerStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(ch.getConnection(), READER_SQL, tableName);
        }
        try {
            columnsUpdater = new CTColumnsUpdater(ch, tableName, ctColumns, regenMode);
        } catch (final Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error while creating column updater", tbl);
            }

            readerStmt.close();
            readerStmt = null;
            throw new RuntimeException(tbl);
        }
    }

    /**
     * Blocks until every worker has stopped, then rethrows the first thread error or, unless
     * cancelled, writes the version properties and resets the validity timestamp.
     */
    private void createRunRegenThreads(final Standardizer standardizer) {
        QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder()
                .tableType(StructureCollectionType.fromTableTypeConstant(tableType))
                .targetStandardizer(standardizer)
                .create();
        
        final RegenThread[] regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++) {
            // Thread x gets the current instance, and the loop then copies it for the next thread,
            // so no two threads share one.
            regenThreads[x] = new RegenThread(qtStandardizer);
            //cloning is safe at this point - so a single
            //initialized qtStandardizer can be used to create
            //all others.
            qtStandardizer = new QueryTargetStandardizer(qtStandardizer);
        }

        for (int x = 0; x < threadCount; x++) {
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }

        Throwable firstError = null;
        String notePrefix = "Molecule count: ";
        // A pass stops scanning at the first running thread, so errors are gathered fully on the
        // final pass, and firstError ends up as the error of the lowest-numbered failed thread.
        while (true) {
            boolean finished = true;
            for (int x = 0; x < threadCount; x++) {
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }
                if ((regenThreads[x].error != null) && (firstError == null)) {
                    firstError = regenThreads[x].error;
                }
            }
            if (finished) {
                break;
            }

            try {
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Interrupted in sleep", e);
                }
            }
        }

        // Only fatal thread errors fail the run; per-molecule errors show only through
        // isWasError().
        if (firstError != null) {
            throw new RuntimeException(firstError);
        } else {
            if (!this.pw.isCanceled()) {
                try {
                    final DatabaseProperties dbProp = new DatabaseProperties(ch, indexTable);
                    updatePropertiesAfterRegen(dbProp, tableName);
                    TableInfo.resetTableValidityTimestamp(dbProp, tableName);
                } catch (SQLException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Error while updating metadata", e);
                    }
                }
            }
        }
    }

    /**
     * Loads every id into memory before processing, so workers hand out positions without further
     * queries.
     */
    private void readIDValues() throws SQLException {
        final String sql;
        if (regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED) {
            //only previously not recalculated records have to be regenerated
            sql = RECALCULATE_SQL;
        } else {
            sql = ALL_CDIDS_SQL;
        }

        ResultSet rs = null;
        final PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(ch.getConnection(), sql, tableName);
        
        try {
            rs = stmt.executeQuery();
            idList = new IntVector();
            while (rs.next()) {
                idList.add(rs.getInt(1));
            }
        } finally {
            // The statement is closed by try-with-resources after the result set, even if the
            // query failed.
            try (PreparedStatement statement = stmt) {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }

    /**
     * Sets the version meta data of the table after regeneration.
     *
     * @param dbProp DatabaseProperties object from the given ConnectionHandler
     * @param tableName The table name.
     */
    static void updatePropertiesAfterRegen(DatabaseProperties dbProp, String tableName) throws SQLException {
        dbProp.setTableProperty(tableName, "JChemVersion", VersionInfo.getVersion());
        // ctVersion is derived with the extra argument 1, unlike the version property that run()
        // writes.
        dbProp.setTableProperty(tableName, "ctVersion", RegenerationChecker.deduceTableVersion(tableName, dbProp, 1).toString());
    }

    /**
     * Reports whether any column, molecule or thread failed during the latest run().
     */
    public boolean isWasError() {
        return wasError.get();
    }
}
