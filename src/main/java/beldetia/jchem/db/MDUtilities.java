/*
 * Runs descriptor maintenance for one structure table through GenerateMD, building a fresh
 * generator bound to the stored connection handler and table name for each operation. Adding a
 * descriptor loads its component type and parameter file into an MDSet, initialises the generator
 * and returns an unstarted GeneratorThread that runs and then closes it. Removing a descriptor and
 * adding or removing a configuration run synchronously on the calling thread.
 */
package beldetia.jchem.db;

import beldetia.descriptors.GenerateMD;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDSet;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class MDUtilities {
	/**
	 * Runs the generator, then closes it in finally. An error from either step sets wasError and,
	 * when pw is non-null, is logged at level 0. Callers can poll isRunning and wasError to follow
	 * progress.
	 */
	public static class GeneratorThread extends Thread {

		public GenerateMD generator;
		public volatile boolean isRunning = false;
		public boolean wasError = false;
		public ProgressWriter pw;

		public GeneratorThread(GenerateMD generator, ProgressWriter pw) {
			this.generator = generator;
			this.pw = pw;
		}

		@Override
		public synchronized void start() {
			// Set before the thread is scheduled, so a caller polling right after start()
			// sees true.
			isRunning = true;
			super.start();
		}

		@Override
		public void run() {
			// Set in start() rather than at construction, so isRunning is false until the
			// thread is started.
			isRunning = true;
			try {
				generator.run();
			} catch (MDGeneratorException e) {
				e.printStackTrace();
				wasError = true;
				if (pw != null) {
					pw.log(0,
							"Error occurred during Molecular Descriptor generation", e);
				}
				// This return still passes through finally, so close runs and isRunning is cleared
				// on the error path too.
				return;
			} finally {
				try {
					generator.close();
				} catch (MDGeneratorException e) {
					e.printStackTrace();
					wasError = true;
					if (pw != null) {
						pw.log(0,
								"Error occurred during Molecular Descriptor generation", e);
					}
				}
				isRunning = false;
			}
		}

	}

	private final ConnectionHandler conh;
	private final String tableName;

	/**
	 * The constructor only stores its arguments; the connection is first used when a generator is
	 * built.
	 */
	public MDUtilities(ConnectionHandler conh, String tableName) throws MDGeneratorException,
			SQLException {
		this.conh = conh;
		this.tableName = tableName;
	}

	private GenerateMD getGenerator() throws MDGeneratorException, SQLException {
		GenerateMD generator = new GenerateMD(1);
		generator.setConnectionHandler(conh);
		generator.setStructureTableName(tableName);
		return generator;
	}

	/**
	 * Only the first descriptor of the set is used. Its short name and parameters are registered
	 * under descrName with an empty comment. init() runs here, so its failures reach the caller
	 * before any thread exists.
	 */
	public GeneratorThread getThreadForAddingDescriptor(String componentType, String descrName,
			String configFilePath, ProgressWriter pw) throws MDGeneratorException, SQLException {
		String[] compTypes = { componentType };
		File[] paramFiles = { new File(configFilePath) };
		MDSet mdSet = MDSet.newInstance(compTypes, paramFiles);
		GenerateMD generator = getGenerator();
		generator.setDescriptor(descrName, mdSet.getDescriptor(0).getShortName(), mdSet
				.getDescriptor(0).getParameters(), "");
		generator.init();

		return new GeneratorThread(generator, pw);
	}

	public void removeDescriptor(String descrName) throws MDGeneratorException, SQLException {
		GenerateMD generator = getGenerator();
		generator.deleteMDTable(descrName);
	}

	public void addConfiguration(String descrName, String configName, String configFilePath)
			throws MDGeneratorException, SQLException, IOException {
		GenerateMD generator = getGenerator();
		generator.addMDConfig(descrName, configName, new File(configFilePath));
	}

	public void removeConfiguration(String descrName, String configName)
			throws MDGeneratorException, SQLException {
		GenerateMD generator = getGenerator();
		generator.deleteMDConfig(descrName, configName);
	}

}
