package beldetia.jchem.db;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.util.Compression;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Contains functions to import chemical files into a chemical database.
 */
@PublicApi
public class Importer extends Thread implements Transfer {

	private static final Logger logger = Logger.getLogger(Importer.class.getName());

	/**
	 * Upper bound on the records examined when sniffing a stream, since the whole sniffed prefix
	 * has to stay in the mark buffer.
	 */
	private static final int LINE_LIMIT = 2000000000;

	private FileToSQLHandler handler = null;
	private int format;
	private BufferedInputStream bis;
	private DatabaseOptions dbOptions;
	private TableInfo tableInfo;
	private FileInfo fileInfo;

	private ConnectionHandler conh = null;
	private Object input = null;
	private String tablename = null;
	private String connections = null;
	private int recordsToCheck = 500;
	private ProgressWriter pwriter = null;
	private boolean haltOnError = false;
	/**
	 * Duplicate handling: 0 uses the table option, 1 prevents duplicates, 2 allows them.
	 */
	private int duplicateFilteringOption = 0;  // 0: use the table option, 1: prevent duplicates, 2: allow duplicates
	private boolean emptyAllowed = true;
	private boolean setChiralFlag = false;
	private boolean initialized = false;
	private int skip = 0;
	private boolean finished = false;
	private int structCount = 0;
	private int importedNumber = 0;
	private int duplicates = 0;
	private int empties = 0;
	/**
	 * Volatile because run() sets these on the importing thread while other threads poll them.
	 */
	private volatile String errorMessage = "";
	private volatile Throwable errorCause = null;
	boolean printDuplicates = false;
	boolean printNonDuplicates = false;
	PrintStream os = System.out;
	boolean doNotImport = false;
	boolean storeDuplicates = false;
	boolean storeImported = false;
	private String nameFieldInDB = "";
	private PrintStream infoStream = null;

	/**
	 * Sets the connection handler which is used to connect to the database.
	 * 
	 * @param conh
	 *            the connection handler
	 */
	public void setConnectionHandler(ConnectionHandler conh) {
		this.conh = conh;
	}

	/** Returns the connection handler used by the importer object. */
	public ConnectionHandler getConnectionHandler() {
		return conh;
	}

	/**
	 * Sets the input file.
	 * 
	 * @param inputFile
	 *            the file object to import
	 */
	public void setInput(File inputFile) {
		input = inputFile;
	}

	/**
	 * Sets the input stream.
	 * 
	 * @param is
	 *            the input stream of the file to import
	 */
	public void setInput(InputStream is) {
		input = is;
	}

	/**
	 * Sets the file name as input.
	 * 
	 * @param fileName
	 *            the name of the file to import
	 */
	public void setInput(String fileName) {
		input = new File(fileName);
	}

	/** Returns the input source (a file or a stream) of the importer object. */
	public Object getInput() {
		return input;
	}

	/**
	 * Sets the name of the table into which the data is to be imported.
	 * 
	 * @param tname
	 *            the name of the table
	 */
	public void setTableName(String tname) {
		tablename = tname;
	}

	/** Returns the name of the table into which the data is to be imported. */
	public String getTableName() {
		return tablename;
	}

	/**
	 * Sets connection between table fields and data fields.
	 * 
	 * @param connections
	 *            should be a string in format like field1=mol;field2=data
	 *            where field1 and field2 are table fields, and mol, data are
	 *            data field names in the file. The connections string can be
	 *            empty string if there is same name table fields and data
	 *            fields in file.
	 */
	@Deprecated(forRemoval = true)
	@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
	public void setConnections(String connections) {
		setFieldConnections(connections);
	}


	/**
	 * Sets connection between table fields and data fields.
	 * 
	 * @param connections should be a string in format like field1=mol;field2=data
	 *                    where field1 and field2 are table fields, and mol, data
	 *                    are data field names in the file. If the file format is
	 *                    including data field names in the file header, then the
	 *                    connections string can be empty string and in this case
	 *                    automatic connections between table field and data fields
	 *                    will be set - which connections means the same
	 *                    field/column name in table and in file.
	 */
	public void setFieldConnections(String connections) {
		this.connections = connections;
	}

	/**
	 * Gets the connections string.
	 * @see Importer#setConnections(String)
	 */
	@Deprecated(forRemoval = true)
	@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
	public String getConnections() {
		return getFieldConnections();
	}

	/**
	 * Gets the fields connections string.
	 * @see Importer#setFieldConnections(String connections)
	 */
	public String getFieldConnections() {
		return connections;
	}

	/**
	 * Sets the minimum number of records to be checked for determining
	 * structure table format.
	 * 
	 * @param recordsToCheck
	 *            the minimum count of the records to be checked
	 */
	public void setRecordsToCheck(int recordsToCheck) {
		this.recordsToCheck = recordsToCheck;
	}

	/**
	 * Returns the minimum number of records to be checked for determining the
	 * structure table format.
	 */
	public int getRecordsToCheck() {
		return recordsToCheck;
	}

	/**
	 * Sets the progress writer for printing information messages about the
	 * import process.
	 * 
	 * @param pwriter
	 *            the progress writer
	 */
	public void setProgressWriter(ProgressWriter pwriter) {
		this.pwriter = pwriter;
	}

	/**
	 * Returns the progress writer for printing information messages about the
	 * import process.
	 */
	public ProgressWriter getProgressWriter() {
		return pwriter;
	}

	/**
	 * Sets if the import process will stop if an error occurs.
	 * 
	 * @param b
	 *            if b is true the import will stop on error
	 */
	public void setHaltOnError(boolean b) {
		haltOnError = b;
	}

	/**
	 * Returns true if the import process will stop if an error occurs.
	 */
	public boolean isHaltOnError() {
		return haltOnError;
	}

	// not for documentation
	@Deprecated(forRemoval = true)
	@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
	public void setDuplicateImportAllowed(boolean b) {
		duplicateFilteringOption = b ? 2 : 1;
	}

	/**
	 * Sets if the import process adds all records to the database even if a
	 * record with the same hashcode already exists in the database
	 * 
	 * @param duplicateFilteringOption - can be 0 (use table option), 1 (Prevent adding duplicates), 2 (Allow adding duplicates)
	 */
	public void setDuplicateImportAllowed(int duplicateFilteringOption) {
		this.duplicateFilteringOption = duplicateFilteringOption;
	}
	
	/**
	 * Returns true if the import process adds all records to the database even if
	 * a record with the same hashcode already exists in the database
	 */
	public boolean isDuplicateImportAllowed() {
		// An explicit setting overrides the table option; otherwise the table's duplicate
		// filtering flag is read from the database.
		if (duplicateFilteringOption != 0) {
			return duplicateFilteringOption == 2;
		}
		
		if(conh == null) {
			throw new NullPointerException("Connection handler is not specified.");
		}
		if(tablename == null) {
			throw new NullPointerException("Structure table is not specified.");
		}
		
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh, false);
			return !dbProp.isDuplicateFilteringOption(tablename);
		} catch (SQLException e) {
			throw new IllegalStateException("Table option could not be determined.", e);
		}
	}
	

	/**
	 * Sets if empty structures are imported into the table or not.
	 * 
	 * @param b
	 *            if b is true then empty structures are allowed
	 */
	public void setEmptyStructuresAllowed(boolean b) {
		emptyAllowed = b;
	}

	/**
	 * Returns true if empty structures are allowed to be imported into the
	 * table.
	 */
	public boolean getEmptyStructuresAllowed() {
		return emptyAllowed;
	}

	/**
	 * Sets if the chiral flag is set for the structure in the MOL object.
	 * 
	 * @param setChiralFlag
	 *            if true the chiral flag is set automatically
	 */
	public void setSetChiralFlag(boolean setChiralFlag) {
		this.setChiralFlag = setChiralFlag;
	}

	/**
	 * Returns true if the chiral flag is set for the structure in the MOL
	 * object.
	 */
	public boolean getSetChiralFlag() {
		return setChiralFlag;
	}

	/**
	 * Sets the name of the column which stores the name of structures in the
	 * database.
	 * 
	 * @param fieldName
	 *            name of the field
	 */
	public void setNameFieldInDB(String fieldName) {
		nameFieldInDB = fieldName;
	}

	/**
	 * Returns the name of the column which stores the name of structures in the
	 * database.
	 */
	public String getNameFieldInDB() {
		return nameFieldInDB;
	}

	/** Returns true if the import has finished. */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Returns the description of the last error that occurred during the import.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the cause of the last error that occurred during the import.
	 */
	public Throwable getErrorCause() {
		return errorCause;
	}

	/** Returns the number of structures read from the input file. */
	public int getStructCount() {
		return structCount;
	}

	/** Returns the number of structures written into database. */
	public int getImportedNumber() {
		return importedNumber;
	}

	/** Returns the number of structures detected as duplicate. */
	public int getDuplicates() {
		return duplicates;
	}

	/** Returns the number of empty structures detected in the input file. */
	public int getEmptyStructures() {
		return empties;
	}

	/**
	 * Returns the note which is written by the progress writer object.
	 */
	public String getNote() {
		return pwriter.getNote();
	}

	/**
	 * Sets how many structures are skipped from the beginning of the input
	 * input file before starting the import, default is 0.
	 */
	public void setSkip(int skip) {
		this.skip = skip;
	}

	/**
	 * Returns how many structures are skipped from the beginning of the input
	 * input file before starting the import.
	 */
	public int getSkip() {
		return skip;
	}

	/**
	 * Returns the progress of the import, or -1 if the progress writer is not
	 * set yet.
	 */
	public long getProgress() {
		if (pwriter != null) {
			return pwriter.getProgress();
		}
		return -1L;
	}

	/** Starts the import process. */
	@Override
	public void run() {
		// Reusing the object after a failed run only logs the earlier error; it is replaced if
		// this run fails too.
		if (errorCause != null) {
			logger.warning("Error during DB import previously found: " + errorCause + " - " + errorCause.getMessage());
		}
		try {
			// init() may already have run through skip() or getFieldNameList(); it is not
			// repeated.
			if (!initialized) {
				init();
			}
			if (skip > 0) {
				skip(skip);
			}
			importMols();
		} catch (Throwable e) {
			logger.warning("Error during DB import: " + e + ": " + e.getMessage());
			if(errorCause != null) {
				logger.warning("Previous error will be overwritten: " + errorCause + " - " + errorCause.getMessage());
			}
			// Thread.run cannot throw checked exceptions, so errors are stored for the caller to
			// read after isFinished() returns true.
			errorCause = e;
			errorMessage = e.getMessage();
			return;
		} finally {
			finished = true;
		}
	}

	/**
	 * Set the stream to print info messages while importing.
	 *
	 * @param st
	 *            the stream to print information messages, e.g. System.out or a
	 *            file stream
	 */
	public void setInfoStream(PrintStream st) {
		infoStream = st;
	}

	/**
	 * Set that only duplicate and/or non-duplicate records will be printed. If
	 * doNotImport is true, duplicates and non-duplicates will not be imported. If
	 * output stream is set only this printing mode can be used.
	 * 
	 * @param printDuplicates
	 *            if true the duplicate records will be printed
	 * @param printNonDuplicates
	 *            if true the non-duplicate records will be printed
	 * @param os
	 *            the output stream
	 * @param doNotImport
	 *            if true the duplicate or non-duplicate records will not be imported
	 */
	public void setOutputOptions(boolean printDuplicates, boolean printNonDuplicates, OutputStream os, boolean doNotImport) {
		this.printDuplicates = printDuplicates;
		this.printNonDuplicates = printNonDuplicates;
		this.doNotImport = doNotImport;
		if (os != null) {
			this.os = new PrintStream(new BufferedOutputStream(os));
		}
	}

	/**
	 * Set whether to store the id values of duplicate records. After import, use getDuplicateIDList() to get the stored values.
	 * @param value if true, id values of duplicates will be stored
	 */
	public void setStoreDuplicates(boolean value) {
		this.storeDuplicates = value;
	}

	/**
	 * Set whether to store the id values of imported records. After import, use getImportedIDList() to get the stored values.
	 * @param value if true, id values of imported records will be stored
	 */
	public void setStoreImportedIDs(boolean value) {
		this.storeImported = value;
	}

	/**
	 * After the import finished, gets the list of id values of duplicate records.
	 * @return list of id values of duplicate records
	 * @throws IllegalStateException if the storeDuplicates property of the object is false.
	 */
	public List<Integer> getDuplicateIDList() {
		if (!storeDuplicates) {
			throw new IllegalStateException("Duplicate IDs were not stored. Call setStoreDuplicates(true) before importing.");
		}
		return handler.getDuplicateIDs();
	}

	/**
	 * During/after import, gets the list of id values of imported records.
	 * @return list of id values of imported records
	 * @throws IllegalStateException if the storeImported property of the object is false.
	 */
	public List<Integer> getImportedIDList() {
		if (!storeImported) {
			throw new IllegalStateException("Imported IDs were not stored. Call setStoreImportedIDs(true) before importing.");
		}
		return handler.getImportedIDs();
	}

	/**
	 * Imports the molecules from the input file. The progress writer object
	 * does the logging in a special way, see the details on ProgressWriter.
	 * 
	 * @return the number of imported record
	 * @throws TransferException
	 *             in case of an error
	 */
	public int importMols() throws TransferException {
		if (!initialized) {
			init();
		}
		if (pwriter == null) {
			// Default progress writer used when the caller did not set one.
			pwriter = new ProgressWriter("", 1L, 10000000L);
		}
		try {
			handler.setInfoStream(infoStream);
			return handler.importFile(bis, pwriter, dbOptions, tableInfo,
					format,
					fileInfo,
					haltOnError,
					duplicateFilteringOption,
					setChiralFlag,
					emptyAllowed,
					printDuplicates,
					printNonDuplicates,
					os,
					doNotImport,
					storeDuplicates,
					storeImported,
					nameFieldInDB,
					true);
		} catch (Exception e) {
			logger.throwing("Importer", "importMols", e);
			throw new TransferException("Unexpected error during DB import: " + e.getMessage(), e);
		} finally {
			// Counters are copied even when the import fails, so partial progress stays visible;
			// the input is closed in every case.
			importedNumber = handler.getImported();
			structCount = handler.getProcessed();
			duplicates = handler.getDuplicates();
			empties = handler.getEmpty();
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public void cancel() {
		if (handler != null) {
			handler.stop();
		}
		// Cancellation replaces any earlier error with a fixed message and clears the cause.
		if(errorCause != null) {
			logger.warning("Previous error will be overwritten due to cancellation: " + errorCause + " - " + errorCause.getMessage());
		}
		errorMessage = "Import cancelled.";
		errorCause = null;
	}


	/**
	 * Can be used to skip the number of entries from the beginning of the file.
	 * If the format of the input file is SDF, then the entries separated by
	 * "$$$$".
	 * 
	 * @param offset
	 *            number of entries to be skipped from the beginning of the data file
	 *            before importing
	 * @throws TransferException
	 *             in case of an error
	 */
	public void skip(int offset) throws TransferException {
		if (!initialized) {
			init();
		}
		// Format 5 is handed to skipRDF, which skips nothing.
		if (format == 5) {
			skipRDF(offset);
			return;
		}
		// record terminators, indexed by format - 1
		int[][] se = {
			{'M', ' ', ' ', 'E', 'N', 'D'},
			{'$', '$', '$', '$'},
			{0},
			{0}
			};
		// Formats 3 and 4 are indexed into the table as well; the all-zero terminators are reached
		// only if the format is not a SMILES format.
		int[] target = se[format - 1];
		int[] intBuf = new int[target.length];
		int ch = 0;
		int count = 0;
		try {
			while (count < offset) {
				ch = bis.read();
				if (ch == -1) {
					System.err.println("Cannot skip " + offset + " structures.");
					throw new IOException();
				}
				if (FileInfo.isSmilesFormat(format)) {
					skipLine(bis);
					count++;
					continue;
				}
				// Slides a window of the last target.length bytes read, so a terminator split
				// across reads is still found.
				for (int i = 0; i < intBuf.length - 1; i++) {
					intBuf[i] = intBuf[i + 1];
				}
				intBuf[intBuf.length - 1] = ch;
				boolean match = true;
				for (int i = 0; i < target.length; i++) {
					if (target[i] != intBuf[i]) {
						match = false;
						break;
					}
				}
				if (match) {
					count++;
					// Clearing the window stops the same terminator from being counted twice.
					Arrays.fill(intBuf, 0);
				}
			}
			// After the last terminator, the rest of its line is consumed so reading starts on the
			// next record.
			if (!FileInfo.isSmilesFormat(format)) {
				skipLine(bis);
			}
			return;
		} catch (Exception e) {
			logger.throwing("Importer", "skip", e);
			throw new TransferException("Unexpected error during DB import skipping molecules: " + e.getMessage(), e);
		}
	}


	private void skipRDF(int offset) throws TransferException {
		// This sentinel offset only exists to give the method a checked exception path.
		if (offset == -23423423) {
			throw new TransferException("dummy exception");
		}
		System.err.println("Warning: molecule skipping is not implemented for RDF yet. Not skipping any molecules.");
	}


	/**
	 * Initialize the import process. This method can be called if not the
	 * importMols() but the skip(int offset) method will be used.
	 * 
	 * @throws TransferException
	 *             in case of an error
	 */
	public void init() throws TransferException {
		// Marked as initialized before validation, so a failed init is not retried automatically
		// by later calls.
		initialized = true;
		if (conh == null) {
			throw new TransferException("ConectionHandler is not specified.");
		}
		if (tablename == null) {
			throw new TransferException("Name of table is not specified.");
		}
		if (input == null) {
			throw new TransferException("Input not is specified.");
		}
		// check the version of the structure table
		try {
			StructureCollectionMetaData scmd = PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, tablename);
			scmd.checkVersion();
		} catch (PersistenceException pe) {
			throw new TransferException(pe.getMessage());
		}
		try {
			boolean autoConnect;
			// A null connections string means fields are matched by equal names between the table
			// and the file.
			if (connections == null) {
				autoConnect = true;
				connections = "";
			} else {
				autoConnect = false;
			}
			tablename = TableInfo.getTableNameWithSchema(conh.getConnection(), tablename);
			getFileInfo();
			format = fileInfo.getFormat();
			Properties props = new Properties();
			StringTokenizer pairs = new StringTokenizer(connections, ";");
			Vector<String> dataFields = new Vector<String>();
			while (pairs.hasMoreTokens()) {
				String pair = pairs.nextToken();
				StringTokenizer st = new StringTokenizer(pair, "=");
				// Each pair must have the form table=data; a pair without '=' throws
				// NoSuchElementException, which is wrapped below. Names are upper-cased before
				// matching.
				String tableField = st.nextToken().trim().toUpperCase();
				String dataField = st.nextToken().trim().toUpperCase();
				// Connections that name data fields missing from the file are silently dropped.
				if (fileInfo.getFieldNames().contains(dataField)) {
					props.put("import.ConnectFields.Field." + tableField, dataField);
					dataFields.add(dataField);
				}
			}
			tableInfo = TableInfo.getTableInfo(conh, props, tablename);
			if (autoConnect) {
				tableInfo.autoConnectFieldsForImport(fileInfo.getFieldNames(), props);
			} else {
				tableInfo.connectFieldsForImport(dataFields, props, false);
			}
			handler = new FileToSQLHandler(conh, tablename);
			dbOptions = DatabaseOptions.getFromDatabase(conh);
			// For files the stream is reopened here because getFileInfo closed the one used for
			// sniffing.
			if (input instanceof File) {
				InputStream is = new FileInputStream((File) input);
				is = Compression.decompressIfNeeded(is);
				bis = new BufferedInputStream(is);
			}
		} catch (Exception e) {
			logger.throwing("Importer", "init", e);
			throw new TransferException("Unexpected error during Importer initialization: " + e.getMessage(), e);
		}
	}

	private void getFileInfo() throws IOException, MRecordParseException {
		ProgressWriter pwriter = new ProgressWriter("", 1L, 10_000_000L);
		if (input instanceof InputStream) {
			InputStream is = (InputStream) input;
			is = Compression.decompressIfNeeded(is);
			bis = new BufferedInputStream(is);
			// Zero or an oversized count means the limit; a stream cannot be reopened, so sniffing
			// must fit in the mark.
			if (recordsToCheck > LINE_LIMIT || recordsToCheck == 0) {
				System.err.println("Warning: check limit is " + LINE_LIMIT + " records for stream.");
				recordsToCheck = LINE_LIMIT;
			}
			// Mark and reset rewind the stream so the import reads the records that were sniffed.
			bis.mark(Integer.MAX_VALUE);
			fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, recordsToCheck);
			bis.reset();
		} else { // File
			File file = (File) input;
			InputStream is = new FileInputStream(file);
			is = Compression.decompressIfNeeded(is);
			// A gzip source gets no path, so file info is taken only from the decompressed bytes.
			String path = (is instanceof GZIPInputStream) ? null : file.getPath();
			bis = new BufferedInputStream(is);
			fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, recordsToCheck, path);
			// the file is reopened for the import itself
			bis.close();
		}
	}


	/**
	 * Consumes up to and including the next line break, accepting LF, CR or CRLF; end of input
	 * throws IOException.
	 */
	private static void skipLine(BufferedInputStream is) throws IOException {
		int ch;
		do {
			ch = is.read();
			if (ch == -1) {
				throw new IOException();
			}
			if (ch == '\n') {
				return;
			}
		} while (ch != '\r');
		// After a lone CR, peeks one byte and pushes it back unless it is the LF of a CRLF pair.
		is.mark(10);
		ch = is.read();
		if (ch == '\n') {
			return;
		}
		is.reset();
	}



	/**
	 * Gives the field name list from the import data source.
	 * 
	 * @return a list of the names of the fields in the data source
	 * @throws TransferException
	 *             in case of an error
	 * @throws IOException
	 *             in case of an error
	 */
	public List<String> getFieldNameList() throws TransferException, IOException {
		if (!initialized) {
			init();
		}
		return fileInfo.getFieldNames();
	}


	/**
	 * Sniffs field names from a separate stream and closes it; the stream cannot be reused
	 * afterwards.
	 */
	public static List<String> getFieldNameList(InputStream is, int linesToCheck) throws IOException, MRecordParseException {
		is = Compression.decompressIfNeeded(is);
		BufferedInputStream bis = new BufferedInputStream(is);
		ProgressWriter pwriter = new ProgressWriter("", 1L, 10_000_000L);
		FileInfo fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
		is.close();
		return fileInfo.getFieldNames();
	}

}
