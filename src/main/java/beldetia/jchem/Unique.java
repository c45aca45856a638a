/*
 * Reads molecules from standard input, files, literal text or database tables and writes each
 * distinct structure once, in the chosen output format. realMain runs the steps in order:
 * setParameters fills the input lists and output, init creates an embedded Derby database in the
 * temp directory holding a structure table with duplicate filtering, and run feeds records into
 * the candidates queue. Two worker threads form a pipeline: DuplicateFilteringThread inserts each
 * candidate into the table and passes accepted ones to the results queue, and ResultWriterThread
 * writes them out. Failures in any stage are recorded in the shared runtimeException field, and
 * closeConnections drops the table and deletes the database directory at the end.
 */
package beldetia.jchem;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.JChemLicenseUtil;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class provides an application for filtering out duplicates from an input stream.
 */
public class Unique {
	
	/**
	 * Unchecked so it can be thrown from parsing, setup and the worker code without throws
	 * clauses; realMain turns its code into the process exit status.
	 */
	static class ExitException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;
		
		private final int exitcode;
		
		ExitException(int code) {
			exitcode = code;
		}
		
		/**
		 * Returns the exit code.
		 * 
		 * @return exit code
		 */
		public int getExitCode() {
			return exitcode;
		}
	}
	
	private static final String FORMAT_DEFAULT = "SMILES";
	/**
	 * Number of hit ids turned into molecules per getHitsAsMolecules call in runDatabase.
	 */
	private static final int DB_CHUNK_SIZE = 10000;
	
	private static final String lineSep = System.getProperty("line.separator");
	private static final String helpText =
		"JChem Duplicate Filtering Utility " + 
		VersionInfo.getVersion() + lineSep + 
		"Usage: jcunique [-f format] [-o file] [input...]" + lineSep +
		"Options:" + lineSep +
		"       -f format       output format (default: smiles)" + lineSep +
		"                       see: 'molconvert -h' for a complete list of supported formats" + lineSep +
		"       -o file    write output to file, if not specified standard output is used." + lineSep +
		"Supported inputs:"  + lineSep +
		"       '-'             standard input" + lineSep +
		"       [file_name]     file" + lineSep +
		"       DB:[table_name] database table" + lineSep +
		"Note: utility can handle multiple input sources" + lineSep;
	
	/**
	 * Parallel to inputOptions: entry i of each list describes the same input, so both lists must
	 * always be appended together.
	 */
	private final ArrayList<Object> inputs = new ArrayList<Object>();
    private final ArrayList<String> inputOptions = new ArrayList<String>();
    private String outputFormat = null;
    private OutputStream output = null;
    
    private ConnectionHandler ch;
    private ConnectionHandler user_ch;
    private UpdateHandler uh;

	
	/**
	 * Static and extended with a random number in init, so each run gets its own table name in the
	 * fresh database.
	 */
	private static String tableName = "JC_UNIQUE_";
	
	/**
	 * Unbounded queues linking the reader, the filter thread and the writer thread; candidates
	 * holds raw record text, results holds records that passed the filter.
	 */
	private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<String> candidates = new LinkedBlockingQueue<String>();
	
	private DuplicateFilteringThread dft;
	protected ResultWriterThread rwt;
    /**
     * Set by the worker threads, or by the reader for a table input, on failure. It is volatile,
     * so the busy-wait loops in run see it once a worker sets it.
     */
    public volatile ExitException runtimeException;

    /**
     * Set by createTempDb and removed by closeConnections once the database connection is closed.
     */
    private File tempDbDir;

	
	private final class DuplicateFilteringThread extends Thread {
		
		/**
		 * Cleared by halt; the loop keeps going until the flag is false and the queue is empty, so
		 * records queued before halt are still processed.
		 */
		private volatile boolean canRun = true;
		
		public DuplicateFilteringThread() {
		}
		
		@Override
		public void run() {
			try {
				while (canRun || !candidates.isEmpty()) {
					// Polls instead of blocking on take, so the thread can notice halt even when
					// no more records arrive.
					if (candidates.size() > 0) {
						String s = candidates.take();
						uh.setStructure(s);
						// The table was created with duplicate filtering, and a non-negative
						// result from execute is taken as an accepted insert; any other result
						// drops the record.
						if (uh.execute(true) >=0) { 
							results.add(s);
						}
					}
				}
				// The writer is stopped only after this thread has drained candidates, so it sees
				// every accepted record before it leaves its loop.
				rwt.halt();
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println("Unexpected error during duplicate filtering.");
				// Exit code 3 marks a filtering failure; run's wait loop sees this field and stops
				// waiting.
				runtimeException = new ExitException(3);
			}
		}
		
		public void halt() {
			canRun = false;
		}
	}
	
	private final class ResultWriterThread extends Thread {
		
		private volatile boolean canRun = true;
		
		public ResultWriterThread() {	
		}
		
		@Override
		public void run() {
			MolExporter me = null;
			try {
				// The exporter is opened on this thread and closed in the finally block, so the
				// output is closed even when writing fails.
				me = new MolExporter(output, outputFormat);
				while (canRun || !results.isEmpty()) {
					if (results.size() > 0) {
						String s = results.take();
						// Each accepted record is parsed from its text again and flushed right
						// away, so results appear as they are found.
						me.write(MolImporter.importMol(s));
						me.flush();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println("Unexpected error during writing results.");
				runtimeException = new ExitException(1);
			} finally {
				if (me != null) {
					try {
						me.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						System.err.println("Unexpected error during writing results.");
						runtimeException = new ExitException(1);
					}
				}	
			}
		}
		
		public void halt() {
			canRun = false;
		}	
	} 
	
    /**
     * Default constructor 
     */
    public Unique() {  	
    }
     /**
     * This method is used to parse the command arguments. If no input is
     * given standard input will be used. Default output format and output will be used if
     * it is not specified as command parameter.
     *
     * @param args  Command line parameters for exporting
     */
    private void setParameters(String[] args) {
        String s;
        char c;

        int i = 0;
        while (i < args.length) {
            s = args[i];
            if (s.equals("-")) {
                // "-" means standard input, with no format option.
                inputs.add(System.in);
                inputOptions.add("");
            } else if (s.startsWith("--")) {
            	System.err.println("Unknown option: " + s);
            	System.err.println("Use -h for help.");
                throw new ExitException(1);
            } else if (s.startsWith("-")) {
            	// Only the second character picks the option, so "-fx" is handled the same as
            	// "-f".
            	c = s.charAt(1);
                switch (c) {
                	case 'h' : {
                		showHelp();
                		throw new ExitException(0);
                	} 
                	case 'f' : {
                		i++;
                        if (i == args.length) {
                            System.err.println("error: output format not specified");
                            throw new ExitException(1);
                        }
                        outputFormat = args[i];
                        // The format name is checked at once, so an unknown format stops the
                        // program before any database is created.
                        if (MFileFormatUtil.getFormat(outputFormat) == null) {
                        	System.err.println("error: unrecognized output format: " + outputFormat);
                        	throw new ExitException(1);
                        }
                        break;
                	}
                	case 'o' : {
                        i++;
                        // Checked before opening the file so that a second -o fails instead of
                        // replacing the first stream.
                        if (output != null) {
	                       	System.err.println("error: more than one output file specified");
	                       	throw new ExitException(1);
                        }
                        if (i == args.length) {
	                       	System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
	                       	throw new ExitException(1);
                        }
                        s = args[i];
                        try {           	  
                            output = new FileOutputStream(s);                          
                		} catch (Exception ex) {
    	                	System.err.println(s.concat(": cannotopen for writing"));
    	                	throw new ExitException(1);
	                	}
                		break;
                	}
                	default : { 
                    	System.err.println("Unknown option: " + "-" + c);
                    	System.err.println("Use -h for help.");
                        throw new ExitException(1);
                	}
                }
            } else if (s.startsWith("DB")) {
                inputs.add(s);
                inputOptions.add("");
            } else {
                // Splits a file name from any format options attached to it; a missing options
                // part is stored as "".
                String[] parts = MFileFormatUtil.splitFileAndOptions(s);
                inputs.add(parts[0]);
                inputOptions.add((parts[1]==null) ? "" : parts[1]);
                
                try {
                	// Only probes that the file can be opened; a missing file is let through
                	// because the argument may be a URL or literal molecule text.
                	InputStream is = new FileInputStream(s);
                	is.close();
                } catch (FileNotFoundException ex) {
                	// don't throw exception here, we can handle urls as well
                } catch (IOException ex) {
                	System.err.println(s.concat(": cannot open"));
                	throw new ExitException(1);
                }
                
            }
            
            
            i++;
        }

        // With no input arguments, standard input is read.
        if (inputs.isEmpty()) {
            inputs.add(System.in);
            inputOptions.add("");
        }
        
        
        if (output == null) {        
	        // Wraps System.out byte by byte so the exporter can be given one OutputStream whether
	        // or not -o was used.
	        output = new OutputStream() {  	
				@Override
				public void write(int b) throws IOException {
					System.out.write(b);
				}        	
	        };
        }

        if (outputFormat == null) {
        	outputFormat = FORMAT_DEFAULT;
        }
        
    }
	
	
	/**
	 * prints help text to standard output.
	 */
	private static void showHelp() {
		System.out.println(helpText);
	}	

	/**
	* Initialization method. Creates the temporary database and the structure table
	* used for duplicate filtering.
	*/
	private void init() {
	    // The random suffix makes the table name unique for this run; Math.abs keeps the minus
	    // sign out of the name in almost every case.
	    tableName += Math.abs((new java.util.Random()).nextLong());
		StructureTableOptions opts = new StructureTableOptions(tableName, 2);
	    opts.setDuplicateFiltering(true);
	    uh = null;
	    try {
	    	String dbname = "jcunique.tmpdb." + Math.abs((new java.util.Random()).nextInt());
	        ch = createTempDb(dbname);
	        // creates the property table if necessary
	        if(!DatabaseProperties.propertyTableExists(ch)) {
	        	DatabaseProperties.createPropertyTable(ch);
	        }
	        // Any failure dropping the table is ignored, since the table is not expected to exist
	        // in a newly created database.
	        try {
	            // drop structure table if necessary (it should not exist)
	            UpdateHandler.dropStructureTable(ch, tableName);
	    	} catch (Exception ex1) {
	    		
	    	}
	        // create new structure table with specified options
	        UpdateHandler.createStructureTable(ch, opts);
	        // This handler inserts into the filtering table and is used only by
	        // DuplicateFilteringThread.
	        uh = new UpdateHandler(ch, UpdateHandler.INSERT, tableName, null);
	    } catch (Exception ex3) {
	        System.err.println("error: unable to connect to database: " + ex3.getMessage());
	        ex3.printStackTrace();
	        throw new ExitException(1);
	    }
	}
	
	/**
	 * Opens an embedded Derby database in a fresh directory under java.io.tmpdir; ";create=true"
	 * makes Derby create it, and a read-only connection is closed and rejected.
	 */
	private ConnectionHandler createTempDb(String name) throws ClassNotFoundException, SQLException {
		ConnectionHandler _ch = new ConnectionHandler();
		String dirPath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + name;
		tempDbDir = new File(dirPath);
		_ch.setUrl("jdbc:derby:" + tempDbDir.getAbsolutePath() + ";create=true");
		_ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
		try {
		    _ch.connectToDatabase();
		    if (_ch.getConnection().isReadOnly()) {
			_ch.close();
			throw new RuntimeException("database " + tempDbDir.getAbsolutePath() + " is readonly");
		    }
		} finally {
		    if (_ch != null && _ch.getConnection().isReadOnly()) {
			_ch.close();
		    }
		}
		return _ch;

	}
	
	private void run() {
		MolInputStream mis = null;

		dft = new DuplicateFilteringThread();
		dft.start();		
		rwt = new ResultWriterThread();
		rwt.start();
		try {
			// Stops taking new inputs as soon as any stage has set runtimeException.
			for (int i = 0; i < inputs.size() && runtimeException == null; i++) {
				Object input = inputs.get(i);
				String option = inputOptions.get(i);
				try {
					// opens the input stream
					if (input instanceof InputStream) {
						if (input instanceof MolInputStream) {
							mis = (MolInputStream)input;
						} else {
							mis = new MolInputStream((InputStream)input);
						}
					} else if (input instanceof File){
                        File f = (File) input;
                        if (option.equals("")) {
                            // With no explicit option, a format is chosen from the file name.
                            option = MFileFormatUtil.getUnguessableFormat(f.getName());
                        }
						mis = new MolInputStream(new FileInputStream(f), option, null, f.getPath());
					} else if (input instanceof String) {
						String s = (String) input;
						// A table input bypasses the stream path: runDatabase queues its rows
						// straight into candidates, so continue skips the importer loop.
						if (s.startsWith("DB:")) {
							String inputTableName = s.substring(3);
							if (ch != null) {
								runDatabase(inputTableName);
								continue;
							} else {
								System.err.println("ERROR: table name not specified?");						
								throw new ExitException(1);
							}
						} else if (!MFileFormatUtil.isURLOrFileName((String)input)) {
							if (option.equals("")) {
								option = "cxsmiles";
							}
							
							mis = new MolInputStream(new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(s)), option, null, s);						
						} else {
							if (option.equals("")) {
								option = MFileFormatUtil.getUnguessableFormat(s);
							}					
							if (!"".equals(option)) {
								mis = new MolInputStream(new FileInputStream(s), option, null, s);
							} else {
								mis = new MolInputStream(new FileInputStream(s), null, null, s);
							}						
						}
					}
				} catch (ExitException e) {
					// A table that cannot be read or connected to ends the run with its exit code,
					// once the workers have written what was queued.
					runtimeException = e;
					continue;
				} catch (Exception e) {
					System.err.println(input + ": error reading input stream.");
					continue;
				}
				MolImporter molImporter = new MolImporter(mis);
				String s;
				// Records are queued as text; the queue is unbounded, so put does not wait for the
				// filter thread.
				while ((s = molImporter.readRecordAsText()) != null) {				
					candidates.put(s);
				}
				molImporter.close();
			}
			
			// Halting the filter lets it drain candidates and then halt the writer, so this wait
			// ends once the writer has written everything, or earlier if a stage fails.
			dft.halt();
			while (rwt.isAlive() && runtimeException == null) {}
			// Halting both again makes sure each loop can end even after a failure cut the first
			// wait short; the second wait then lets both threads finish before returning.
			rwt.halt();
			dft.halt();
			while (rwt.isAlive() || dft.isAlive()) {}

		} catch (Exception ex) {
			System.err.println("Error while reading input: " + ex.getMessage());
			ex.printStackTrace();
			throw new ExitException(1);
		} 
		// A failure recorded by a worker thread or a table input is rethrown here, so realMain
		// returns its exit code.
		if (runtimeException != null) {
			throw runtimeException;
		}
	}
	
	private void runDatabase(String inputTableName) {
		// parsing properties
		if (user_ch == null) {
			try {
				SettingsHandler settingsHandler = new SettingsHandler();
				Properties props = settingsHandler.getSettings();
				user_ch = new ConnectionHandler();
				user_ch.loadValuesFromProperties(props);
				user_ch.connectToDatabase();
			} catch (Exception ex) {
	        	System.err.println("error: unable to connect to database: " + ex.getMessage());
	        	ex.printStackTrace();
	            throw new ExitException(1);
	        }
		}
		
		
		JChemSearch searcher = new JChemSearch();
        // The search runs with an empty query structure and substructure options; its hits are
        // what get fed to the filter.
        searcher.setQueryStructure("");
        searcher.setConnectionHandler(user_ch);
        searcher.setStructureTable(inputTableName);
        JChemSearchOptions jcso = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        searcher.setSearchOptions(jcso);
           
        try {
        	searcher.run();
        	// Rounds the hit count up to whole chunks: 25000 hits give (24999 / 10000) + 1 = 3
        	// chunks, covering [0,10000), [10000,20000) and [20000,25000); with 0 hits, -1 / 10000
        	// is 0 in integer division, giving one empty chunk.
        	int chunkCount = (searcher.getResultCount() - 1) / DB_CHUNK_SIZE + 1;
        	for (int k = 0; k < chunkCount; k++) {
        		Molecule[] mols = searcher.getHitsAsMolecules(Arrays.copyOfRange(searcher.getResults(), k * DB_CHUNK_SIZE, Math.min(searcher.getResults().length,(k + 1) * DB_CHUNK_SIZE)), null, new ArrayList<>(), new ArrayList<>());
        		for (int i = 0; i < mols.length; i++) {
	        		// Table hits are queued as "mrv" text, so the filter thread handles them the
	        		// same way as records read from streams.
	        		candidates.put(MolExporter.exportToFormat(mols[i], "mrv"));
	        	}
        	}
        } catch (NoSuchElementException ex) {
        	// nothing to do
        } catch (Exception ex) {
        	System.err.println(inputTableName + ": error while reading table.");
        	throw new ExitException(1);
        }
              
    }

	
    /**
     * main method provides a starting point to execute the utility.
     * @param args  Command line arguments 
     */
	public static void main(String[] args) {
		JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE_CLI, "jcunique");
		int retCode = realMain(args); 
		// The status comes from realMain: 0 on success or help, the code of an ExitException, or 2
		// for any other exception.
		System.exit(retCode);
	}
	
    public static int realMain(String[] args) {
        if (args.length == 0) {
            showHelp();
            return 0;
        } else {
            Unique uq = new Unique();
            try {
                uq.setParameters(args);
                uq.init();
                uq.run();
            } catch (ExitException ex) {
            	return ex.getExitCode();
            } catch (Exception ex) {
            	ex.printStackTrace();
            	return 2;
            } finally {
            	try {
            		// Runs on every path, including errors and -h, so the temporary table and
            		// database directory are cleaned up whenever they were created.
            		uq.closeConnections();
            	} catch (Exception ex) {
            		System.err.println("Unexpected error: " + ex.getMessage());
            		ex.printStackTrace();
            	}
            }
        }
        
        return 0;
    }

    private void deleteRecursive(File path) {
        // Anything that is not a directory, including a path that does not exist, is left alone.
        if (!path.isDirectory()) {
            return;
        }
        // Files and subdirectories are removed first, since a directory can be deleted only after
        // it is empty.
        for (File file : path.listFiles()) {
            if (file.isDirectory()) {
	       deleteRecursive(file);
            } else {
	        file.delete();
    	    }    
	}
	path.delete();
    }

    private void closeConnections() throws SQLException {
        try {
            if (ch != null) {
                // The table is dropped before the connection closes and the database files are
                // deleted.
                UpdateHandler.dropStructureTable(ch, tableName);
                ch.close();
                deleteRecursive(tempDbDir);
            }
            if (user_ch != null)
                user_ch.close();

        } finally {
			// The nested finally blocks close each connection even when dropping the table or
			// closing the other connection throws.
			try {
				if (ch != null) {
					ch.close();
				}
			} finally {
				if (user_ch != null)
					user_ch.close();
			}
		}
	}

}
