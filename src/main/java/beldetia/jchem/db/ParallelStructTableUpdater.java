package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports the records of a structure source into a structure table: computes the column
 * values of each structure, filters duplicates as asked, and writes the rows, committing
 * every commit interval rows. The records are taken from the source in its order, and the
 * rows are written in the same order.
 */
public class ParallelStructTableUpdater {

    private static final Logger logger = Logger.getLogger(ParallelStructTableUpdater.class.getName());

    private int commitInterval = DatabaseOptions.DEFAULT_COMMIT_INTERVAL;
    private PrintStream infoStream;
    /**
     * Volatile because cancel() is called from another thread while importFile runs. The loop
     * reads it before each record.
     */
    private volatile boolean canceled;

    private int processed;
    private int imported;
    private int duplicates;
    private int empty;
    /**
     * Filled only when storeDuplicates or storeImported is set, and cleared at the start of each
     * import.
     */
    private final List<Integer> duplicateIDs = new ArrayList<>();
    private final List<Integer> importedIDs = new ArrayList<>();

    /**
     * Checks a commit interval.
     *
     * @param commitInterval the number of rows written between commits
     * @throws IllegalArgumentException if it is less than 1
     */
    public static void checkCommitInterval(int commitInterval) {
        // Zero and negative values are rejected. Any value of 1 or more is a count of written
        // rows.
        if (commitInterval < 1) {
            throw new IllegalArgumentException("The commit interval must be at least 1: " + commitInterval);
        }
    }

    /**
     * @param commitInterval the number of rows written between commits (if the connection
     *                       does not commit on its own)
     */
    public void setCommitInterval(int commitInterval) {
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }

    /**
     * @param infoStream receives a line on each record that cannot be imported; null to give
     *                   these to the progress writer
     */
    public void setInfoStream(PrintStream infoStream) {
        this.infoStream = infoStream;
    }

    /**
     * Stops a running import after the record being handled.
     */
    public void cancel() {
        canceled = true;
    }

    /**
     * Imports the records of a source. The counters and id lists describe the last import.
     *
     * @param conh the connection handler
     * @param tableName the structure table
     * @param source gives {@link MolRecord} objects, then null
     * @param pw the progress writer, may be null
     * @param tableInfo the table columns, with the file fields connected to them
     * @param haltAtError whether the first record that cannot be imported ends the import
     *                    (with an exception); otherwise it is reported and skipped
     * @param duplicateFilteringOption 0: as the table's option, 1: duplicates are not
     *                                 imported, 2: duplicates are imported
     * @param setChiralFlag whether the chiral flag is set on the structures
     * @param allowEmptyStructures whether empty structures are imported
     * @param printDuplicates whether the duplicate records are written, as read
     * @param printNonDuplicates whether the records that are not duplicates are written, as
     *                           read
     * @param os where these records go
     * @param fileInfo what is known of the file
     * @param doNotImport whether only the duplicate check is made, without writing rows
     * @param storeDuplicates whether the ids of the rows the duplicates match are collected
     * @param storeImported whether the ids of the new rows are collected
     * @param nameField the column that receives the molecule name, or null
     * @param numberOfRecords how many records to read at most; negative for all
     * @param setProgressForProgressWriter whether the progress writer gets the number of
     *                                     records read
     * @throws SQLException if a row cannot be written
     * @throws IOException if a record cannot be stored and haltAtError is set
     * @throws ExecutionException if the source cannot be read
     */
    public void importFile(ConnectionHandler conh, String tableName, InputProducer source,
            ProgressWriter pw, TableInfo tableInfo, boolean haltAtError,
            int duplicateFilteringOption, boolean setChiralFlag, boolean allowEmptyStructures,
            boolean printDuplicates, boolean printNonDuplicates, PrintStream os,
            FileInfo fileInfo, boolean doNotImport, boolean storeDuplicates,
            boolean storeImported, String nameField, int numberOfRecords,
            boolean setProgressForProgressWriter)
            throws SQLException, IOException, ExecutionException {
        // Reset first so the getters describe only this import, even if an earlier one ended with
        // an exception.
        canceled = false;
        processed = 0;
        imported = 0;
        duplicates = 0;
        empty = 0;
        duplicateIDs.clear();
        importedIDs.clear();

        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, tableName, nameField);
        uh.setSetChiralFlag(setChiralFlag);
        uh.setEmptyStructuresAllowed(allowEmptyStructures);
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // Option 1 always filters and option 2 never does. Option 0 reads the table properties
        // once, before any record.
        boolean filter = duplicateFilteringOption == 1 || (duplicateFilteringOption == 0
                && isDuplicateFilteringTable(conh, tableName));
        // Rows written since the last commit. Skipped and failed records are not counted.
        int uncommitted = 0;
        try {
            // A negative numberOfRecords means no limit, and 0 reads nothing. A record being
            // handled is finished before cancel takes effect.
            while (!canceled && (numberOfRecords < 0 || processed < numberOfRecords)) {
                Object next;
                try {
                    next = source.next();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller. The loop then ends as at the
                    // end of the source, and the final commit still runs.
                    Thread.currentThread().interrupt();
                    break;
                }
                if (next == null) {
                    break;
                }
                MolRecord record = (MolRecord) next;
                // Counts every record read, including empty, duplicate and failed ones. The count
                // is the 1-based record number used in messages.
                processed++;
                if (pw != null && setProgressForProgressWriter) {
                    pw.setProgress(processed);
                }
                byte[] molFile = record.getMolFile();
                // Empty records are skipped before any computation, also under doNotImport, and
                // are never written to os.
                if (!allowEmptyStructures && isEmpty(molFile)) {
                    empty++;
                    report(pw, "Record " + processed + ": empty structure, not imported.", null);
                    continue;
                }
                try {
                    UpdateHandler.Computed row = uh.compute(molFile);
                    // The duplicate search runs only when its result is used. Otherwise -1 treats
                    // the record as new, so storeDuplicates alone collects nothing.
                    int duplicateOf = filter || printDuplicates || printNonDuplicates || doNotImport
                            ? uh.searchDuplicate(row) : -1;
                    // duplicateOf is the cd_id of the matching row. A negative value means no
                    // match.
                    if (duplicateOf >= 0) {
                        // counted as a duplicate when it is left out for being one
                        if (filter || doNotImport) {
                            duplicates++;
                        }
                        if (storeDuplicates) {
                            duplicateIDs.add(duplicateOf);
                        }
                        if (printDuplicates && os != null) {
                            writeRecord(os, record, fileInfo);
                        }
                        // Without filtering, a duplicate that was only printed is still imported
                        // below.
                        if (filter) {
                            continue;
                        }
                    } else if (printNonDuplicates && os != null) {
                        writeRecord(os, record, fileInfo);
                    }
                    // Under doNotImport nothing is written, so imported stays 0.
                    if (doNotImport) {
                        continue;
                    }
                    Map<String, Object> extra = fieldValues(record, tableInfo, dbmsType);
                    if (nameField != null && row.rowData.molecule != null) {
                        // Put after the file fields, so the molecule name wins over a file field
                        // connected to the same column.
                        extra.put(nameField, row.rowData.molecule.getName());
                    }
                    // The returned id is collected only when storeImported is set.
                    int id = uh.write(row, extra, storeImported);
                    imported++;
                    if (storeImported) {
                        importedIDs.add(id);
                    }
                    // Commits only when the connection does not commit on its own. With an
                    // interval of 100, commits happen after rows 100, 200 and so on.
                    if (!con.getAutoCommit() && ++uncommitted >= commitInterval) {
                        con.commit();
                        uncommitted = 0;
                    }
                } catch (StructureRecordMakerException | PersistenceException e) {
                    String message = "Record " + processed + " cannot be imported: " + e.getMessage();
                    if (haltAtError) {
                        throw new IOException(message, e);
                    }
                    report(pw, message, e);
                }
            }
            // Commits the remainder. For example, 250 rows with an interval of 100 leave 50 rows
            // for this commit. It also runs after cancel or interrupt.
            if (uncommitted > 0 && !con.getAutoCommit()) {
                con.commit();
                uncommitted = 0;
            }
        } finally {
            // Runs on every exit. os is flushed but not closed, as the caller owns it.
            uh.close();
            if (os != null) {
                os.flush();
            }
        }
    }

    /**
     * @return true if the structure is blank or has no atoms
     */
    private static boolean isEmpty(byte[] molFile) {
        // Null or whitespace-only text counts as empty without parsing. The bytes are decoded as
        // UTF-8 only for this blank test.
        if (molFile == null || new String(molFile, StandardCharsets.UTF_8).trim().isEmpty()) {
            return true;
        }
        try {
            // A readable structure with zero atoms counts as empty too.
            return MolImporter.importMol(molFile).getAtomCount() == 0;
        } catch (MolFormatException e) {
            // not readable: the import reports it
            return false;
        }
    }

    /**
     * Writes a record as it was read; SDF records get their closing line.
     */
    private static void writeRecord(PrintStream os, MolRecord record, FileInfo fileInfo) {
        String text = record.getText();
        // A newline is added when missing, so the next record starts on a line of its own.
        os.print(text.endsWith("\n") ? text : text + "\n");
        // The delimiter is written only when the format is known to be SDF. A null fileInfo gets
        // none.
        if (fileInfo != null && fileInfo.getFormat() == FileInfo.getFormat("sdf")) {
            os.print("$$$$\n");
        }
    }

    /**
     * Order of targets: the info stream (with the exception logged at FINE), then the progress
     * writer at level 1, then a WARNING log entry.
     */
    private void report(ProgressWriter pw, String message, Exception e) {
        if (infoStream != null) {
            infoStream.println(message);
            logger.log(Level.FINE, message, e);
        } else if (pw != null) {
            pw.log(1, message, e);
        } else {
            logger.log(Level.WARNING, message, e);
        }
    }

    private static boolean isDuplicateFilteringTable(ConnectionHandler conh, String tableName)
            throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        // Either plain or tautomer duplicate filtering on the table turns filtering on.
        return props.isDuplicateFilteringOption(tableName)
                || props.isTautomerDuplicateFilteringEnabled(tableName);
    }

    /**
     * The values of the file fields connected to table columns, converted to the column
     * types. The columns the program fills itself (cd_...) are left out.
     */
    private static Map<String, Object> fieldValues(MolRecord record, TableInfo tableInfo,
            int dbmsType) throws SQLException {
        // A mutable map, since the caller may add the name field to it.
        Map<String, Object> values = new HashMap<>();
        if (tableInfo == null) {
            return values;
        }
        for (Enumeration<FieldInfo> e = tableInfo.elements(); e.hasMoreElements();) {
            FieldInfo field = e.nextElement();
            // Skipped columns: those without a file field, those not connected, those computed
            // from a Chemical Terms expression, and cd_ columns in any case (e.g. "CD_FORMULA").
            if (field.getOtherName() == null || !field.isConnected() || field.isChemTermBased()
                    || field.getName().toLowerCase().startsWith("cd_")) {
                continue;
            }
            String value = record.getFieldValue(field.getOtherName());
            // A field missing from the record leaves its column out of the map rather than setting
            // it to null.
            if (value != null) {
                values.put(field.getName(), TypeConverter.convert(dbmsType, value, field.getType()));
            }
        }
        return values;
    }

    /**
     * @return the number of records read by the last import
     */
    public int getProcessed() {
        return processed;
    }

    /**
     * @return the number of rows written by the last import
     */
    public int getImported() {
        return imported;
    }

    /**
     * @return the number of duplicates the last import left out (filtered, or not imported
     *         at all)
     */
    public int getDuplicates() {
        return duplicates;
    }

    /**
     * @return the number of records with an empty structure the last import left out
     */
    public int getEmpty() {
        return empty;
    }

    /**
     * @return the cd_id values of the rows the duplicates matched, if asked to collect them
     */
    public List<Integer> getDuplicateIDs() {
        // A copy, so the caller's list is not changed by the next import's clear.
        return new ArrayList<>(duplicateIDs);
    }

    /**
     * @return the cd_id values of the new rows, if asked to collect them
     */
    public List<Integer> getImportedIDs() {
        // A copy, for the same reason as getDuplicateIDs.
        return new ArrayList<>(importedIDs);
    }
}
