package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>This is the core class designed for importing files to a JChemSQL compatible
 * DB.</p>
 */
public class FileToSQLHandler {
    
    private static final Log log = 
            LogFactory.getLog(FileToSQLHandler.class);
    
    ConnectionHandler conh;
    Connection con;
    String tableName;
    String lineSeparator;
    
    boolean autoIncImport;

    private final ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();

    /**
     * The format of the SMILES representation. */
    public static final String CD_SMILES_FORMAT = "cxsmiles";

    private PrintStream infoStream = null;

    /**
     * Constructor.
     *
     * @param conh the connection handler
     * @param tableName a table to be filled
     */
    public FileToSQLHandler(ConnectionHandler conh,
                          String tableName) {
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
    }

    /**
     * Sets an information stream, an output stream for progress messages
     *
     * @param st information stream, an output stream for progress messages
     */
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /**
     * Only connected fields that are not ChemTerms based are passed on, by their file-side name; a
     * table with none of these yields an empty list.
     */
    private ImportFileHandler createImportFileHandler(InputStream is, TableInfo tableInfo, FileInfo fileInfo) throws IOException {
        Vector<String> legalFieldNames = new Vector<String>(10);
        for (Enumeration<FieldInfo> e = tableInfo.elements(); e.hasMoreElements();) {
            FieldInfo fieldInfo = e.nextElement();
            // isConnected throws NullPointerException if a field's otherName was never set.
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }
        return new ImportFileHandler(is, legalFieldNames, fileInfo);
    }

    /**
     * Imports molecules from an InputStream object.
     *
     * @param is the input stream to read
     * @param pw progress writer
     * @param dbOptions database options
     * @param tableInfo contains infomation about the database table.
     * @param format the file format
     * @param fileInfo information about the importable file fields
     * @param isHaltAtError whether to stop at the first error
     * @param duplicateFilteringOption the way this method deals with molecules
     *                                 that are duplicates
     * @param setChiralFlag whether to set the chiral flag
     * @param allowEmptyStructures whether empty structures are allowed
     * @param printDuplicates Set it true, if you want to print out
     *                        detailed messages for duplicated molecules.
     * @param printNonDuplicates Set it true, if you want to print out
     *                        detailed messages for non-duplicated molecules.
     * @param os the stream the messages are printed to
     * @param doNotImport <code>true</code> indicates that structures will not be stored in the table
     * @param storeDuplicates Allows to store duplicates in the predefined additional table.
     * @param storeImported Allows to store imported molecules in the predefined additional table.
     * @param nameField an field name where the name of the molecule will be stored.
     * @param setProgressForProgressWriter whether the progress of the progress writer is set
     * @return number of successfully imported molecules.
     *
     */
    public int importFile(InputStream is,
            ProgressWriter pw,
            DatabaseOptions dbOptions,
            TableInfo tableInfo,
            int format,
            FileInfo fileInfo,
            boolean isHaltAtError,
            int duplicateFilteringOption,
            boolean setChiralFlag,
            boolean allowEmptyStructures,
            boolean printDuplicates,
            boolean printNonDuplicates,
            PrintStream os,
            boolean doNotImport,
            boolean storeDuplicates,
            boolean storeImported,
            String nameField,
            boolean setProgressForProgressWriter) throws SQLException, IOException, ExecutionException {

        // The file is opened on import fields before auto-commit is touched, so an IOException
        // here leaves the connection unchanged.
        ImportFileHandler ifh = createImportFileHandler(is, tableInfo, fileInfo);

        FileMolSource molSource = new FileMolSource(ifh);

        pstu.setInfoStream(infoStream);

        // Reads the interval through a fresh DatabaseProperties on each import.
        int commitInterval = getCommitInterval();
        // Auto-commit is turned off only if it was on and more than one row goes into each commit;
        // with an interval of 1 or less the connection keeps its own mode.
        boolean flipAutoCommit = conh.getConnection().getAutoCommit() && commitInterval > 1;
        if (flipAutoCommit) {
            conh.getConnection().setAutoCommit(false);
        }
        try {
            pstu.setCommitInterval(commitInterval);
            // The -1 argument and the duplicate, naming and storing options are passed through
            // unchanged to the parallel updater, which does the actual work.
            pstu.importFile(conh, tableName, molSource, pw, tableInfo, isHaltAtError, duplicateFilteringOption, setChiralFlag, allowEmptyStructures, printDuplicates, printNonDuplicates, os, fileInfo, doNotImport, storeDuplicates, storeImported, nameField, -1, setProgressForProgressWriter);
        } finally {
            // Runs even when the import throws, so rows written so far are committed and
            // auto-commit is restored before the exception leaves.
            if (flipAutoCommit) {
                conh.getConnection().commit();
                conh.getConnection().setAutoCommit(true);
            }
        }
        // Counts come from the shared updater, so after repeated imports they reflect whatever
        // that object keeps between runs.
        return pstu.getImported();
    }

    private int getCommitInterval() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        return DatabaseOptions.getCommitInterval(dbProps);
    }

    /**
     * Stop a running import process.
     */

    public void stop() {
        pstu.cancel();
    }

    /**
     * Returns the record IDs of the filtered duplicated records.
     * Must be called after a call to importFile()
     *
     * @return list of predefined additional table record IDs
     */
    public List<Integer> getDuplicateIDs() {
        return pstu.getDuplicateIDs();
    }

    /**
     * Returns the record IDs of the imported records.
     * Must be called after a call to importFile()
     *
     * @return list of predefined additional table record IDs of the imported
     *         records
     */
    public List<Integer> getImportedIDs() {
        return pstu.getImportedIDs();
    }

    /**
     * Returns number of duplicate molecules found in the actually processed file
     */

    public int getDuplicates() {
        return pstu.getDuplicates();
    }

    /**
     * Returns number of empty records (when the structure field was empty)
     * found in the actually processed file
     */

    public int getEmpty() {
        return pstu.getEmpty();
    }

    /**
     * Returns the number of molecules read from the file.
     */

    public int getProcessed() {
        return pstu.getProcessed();
    }

    /**
     * Returns the number of imported molecules.
     */

    public int getImported() {
        return pstu.getImported();
    }

    /**
     * Feeds records from the import file handler to the concurrent importer; each call hands over
     * one record.
     */
    private static class FileMolSource extends ConcurrentIteratorAdapter implements InputProducer {
        private final ImportFileHandler ifh;

        FileMolSource(ImportFileHandler ifh) {
            this.ifh = ifh;
        }

        /**
         * End of file ends the stream with POISON; a read failure is logged and raised to the
         * consumer as an ExecutionException.
         */
        protected Object removeNext() throws InterruptedException, ExecutionException {
            try {
                Object next = ifh.getRecord();
                if (next != null) {
                    return next;
                }
                return POISON;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("error", e);
                }
                throw new ExecutionException(e);
            }
        }
    }
}
