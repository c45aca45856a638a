package beldetia.util;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility for running native applications.
 */
public class RuntimeUtils {
	private static final Logger logger = Logger.getLogger(RuntimeUtils.class.getName());
	private static Map<String, String> envvars;

	/**
	 * Pairs a started process with the two threads draining its stdout and stderr, so callers can
	 * wait until all output has been copied, not only until the process exits.
	 */
	public static class Procezz {
		private final Process process;
		private final Thread outReaper;
		private final Thread errReaper;

		public Procezz(Process process, Thread outReaper, Thread errReaper) {
			this.process = process;
			this.outReaper = outReaper;
			this.errReaper = errReaper;
		}

		/**
		 * Waits for this Process to complete and returns its exit value.
		 * Blocks until the output from both stdout and stderr have been closed.
		 * @return the exit value of this Process.  By convention,
         *         {@code 0} indicates normal termination.
         * @throws InterruptedException if the current thread
         *         {@linkplain Thread#interrupt interrupted} by another thread
         *         while it is waiting, then the wait is ended and
         *         an {@link InterruptedException} is thrown.
		 */
		public int waitFor() throws InterruptedException {
			int exitCode = process.waitFor();
			if (logger.isLoggable(FINEST)) {
				logger.finest("exitCode=" + exitCode);
			}
			// Joining the reapers after the exit ensures every byte of output has reached the
			// capture streams before the caller reads them; the process can exit while its pipes
			// still hold unread data.
			outReaper.join();
			errReaper.join();
			return exitCode;
		}

		/**
		 * Destroys this process.
		 */
		public void destroy() {
			process.destroy();
		}

		/**
		 * Returns a the stdInput stream of this Process.
		 * @return the stdInput stream of this process
		 */
		public OutputStream getStdInput() {
			return process.getOutputStream();
		}
	}

	/**
	 * Non-instantiatable.
	 */
	private RuntimeUtils() {
	}

	/**
	 * Checks whether the current OS is Windows.
	 */
	public static boolean isWindows() {
		return System.getProperties().getProperty("os.name").contains("Windows");
	}

	/**
	 * Lists the environment by running "env", or "cmd /c set" on Windows, and splits each line at
	 * its first '='. A line without '=' is skipped, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String,String> getEnvVars() throws IOException {
		final Map<String,String> envvars = new HashMap<>();
	    String listingCmd = "env";

	    if (isWindows()) {
	        listingCmd = "cmd /c set";
	    }

	    final Process p = Runtime.getRuntime().exec(listingCmd);

		// Stderr is drained on its own thread so the child cannot block on a full stderr pipe
		// while stdout is read here.
		startStreamReaper(listingCmd, p.getErrorStream(), System.err);

	    final BufferedReader buffreader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    for (String line = buffreader.readLine(); line != null; line = buffreader.readLine()) {
	      final int eqpos = line.indexOf('=');
	      if (eqpos < 0) {
	        continue;
	      }
	      final String key = line.substring(0, eqpos);
	      final String value = line.substring(eqpos + 1);
	      envvars.put(key, value);
	    }

	    return envvars;
	  }

	/**
	 * Executes a program.
	 * @param arguments the command to be executed and its arguments
	 * @param err the stream into which the program writes its standard error.
	 * @param out the stream into which the program writes its standard output.
	 * @return the process controller
	 * @throws IOException if some communication fails
	 */
	public static Procezz startProcess(final String[] arguments, File workDir,
			final PrintStream out, final PrintStream err) throws IOException {
		return startProcess(arguments, workDir, new PrintStream[] {out, err}, null);
	}

	/**
	 * When reapersHolder is given it must have exactly two slots; it receives the stdout reaper at
	 * index 0 and the stderr reaper at index 1. captStreams holds stdout at index 0 and stderr at
	 * index 1, and either entry may be null to discard that stream.
	 */
	private static Procezz startProcess(String[] arguments, File workDir,
			PrintStream[] captStreams, Thread[] reapersHolder) throws IOException {
		String[] args = fixWindowsExecExt(arguments);
		if (logger.isLoggable(FINEST)) {
			logger.finest("Starting " + argsToLine(args) + "...");
		}
		Process p = Runtime.getRuntime().exec(args, null, workDir);
		// Both pipes are drained from the moment the process starts, because an undrained pipe can
		// fill up and stall the child.
		Thread outReaper = startStreamReaper(args[0], p.getInputStream(), captStreams[0]);
		Thread errReaper = startStreamReaper(args[0], p.getErrorStream(),	captStreams[1]);

		if (reapersHolder != null) {
			if (reapersHolder.length != 2) {
				throw new IllegalArgumentException("The reapers' holder must " +
					"except exactly two elements instead of " + reapersHolder.length);
			}
			reapersHolder[0] = outReaper;
			reapersHolder[1] = errReaper;
		}
		return new Procezz(p, outReaper, errReaper);
	}

	/**
	 * Windows specific: if the command lacks the file extension it completes
	 * the command with the extension exe and if that fails with the extension
	 * bat.  It then sets the array of commands according to the fixes.
	 * @param arguments the command to be executed and its arguments.
	 * @return a set of arguments for <code>Runtime.exec</code> utility method.
	 */
	private static String[] fixWindowsExecExt(final String[] arguments)
		throws FileNotFoundException {
		if (isWindows()) {
			File f = new File(arguments[0]);
			if (f.exists()) {
				return arguments;
			}
			String fname = arguments[0] + ".exe";
			f = new File(fname);
			if (f.exists()) {
				arguments[0] = fname;
				return arguments;
			}
			fname = arguments[0] + ".bat";
			f = new File(fname);
			if (f.exists()) {
				String[] args = new String[arguments.length + 2];
				args[0] = "cmd.exe";
				args[1] = "/C";
				args[2] = fname;
				// Copies the original arguments after the batch file name, starting at index 3,
				// which leaves room for "cmd.exe" and "/C".
				System.arraycopy(arguments, 1, args, 3, arguments.length - 1);
				return args;
			}
		}
		return arguments;
	}

	private static String argsToLine(String[] arguments) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arguments.length; i++) {
			final String arg = arguments[i];
			sb.append(arg).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Starts a stream reaper thread for empting the input stream of the
	 * started thread and copies them to <code>out</code>.
	 * @param out the stream to copy to.
	 * @param programName the name of the program of which streams are copied.
	 * @param inputStream the process' input stream
	 * @return the thread controlling the stream
	 */
	private static Thread startStreamReaper(final String programName,
			final InputStream inputStream, final PrintStream out) {
		// The stream name is used only in log messages, to tell the reapers apart.
		final String streamName = programName + "::" + (out==System.out ? "System.out" :
			(out==System.err ? "System.err" : out));

		Thread streamReaper = new Thread() {
			public void run() {
				if (logger.isLoggable(FINEST)) {
					logger.finest("Stream reaper for " + streamName + " is started.");
				}
				try {
					final byte[] buffer = new byte[4096];
					int count = inputStream.read(buffer);
					String o;
					while (count != -1) {
						// Each chunk is decoded on its own with the default charset, so a
						// multi-byte character split across two 4096-byte reads may decode
						// incorrectly.
						o = new String(buffer, 0, count);
						if (logger.isLoggable(FINEST)) {
							logger.finest(o);
						}
						// A null target discards the output, but the stream is still read to the
						// end so the child never blocks.
						if (out != null) {
							out.print(o);
						}
						count = inputStream.read(buffer);
					};
				} catch (Throwable p) {
					System.err.println(p);
				} finally {
					if (logger.isLoggable(FINEST)) {
						logger.finest("Stream reaper for " + streamName + " is finished.");
					}
					try {
						// The stream is closed on every path, including after a read error.
						inputStream.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};
		if (logger.isLoggable(FINE)) {
			logger.fine("Starting stream reaper for " + streamName + "...");
		}
		streamReaper.start();
		return streamReaper;
	}

	/**
	 * Executes the given command and the system property <code>user.dir</code>
	 * as working directory.  Exit code 0 is expected.
	 *
	 * @param arguments the command to be executed and its arguments.
	 * @return string containing the stdout of the process just started
	 * @throws IOException if some error occurs
	 * @throws InterruptedException if a running thread is interrupted
	 */
	public static String exec(String[] arguments) throws IOException, InterruptedException {
		return exec(arguments, (File)null, 0);
	}

	/**
	 * Executes the given command and the system property <code>user.dir</code>
	 * as working directory.
	 * @param arguments the command to be executed and its arguments.
	 * @param exitCode the expected exit code of the program.
	 * @return string containing the stdout of the process just started
	 * @throws IOException if some error occurs
	 * @throws InterruptedException if a running thread is interrupted
	 */
	public static String exec(String[] arguments, int exitCode) throws IOException, InterruptedException {
		return exec(arguments, (File)null, exitCode);
	}

	/**
	 * Executes the given command with the given working directory.
	 * @param arguments the command to be executed and its arguments.
	 * @param workDir the working directory of the process
	 * @param exitCode the expected exit code of the program.
	 * @return string containing the stdout of the process just started
	 * @throws IOException if some error occurs
	 * @throws InterruptedException if a running thread is interrupted
	 */
	public static String exec(String[] arguments, File workDir, int exitCode)
		throws IOException, InterruptedException {
		// Stdout and stderr are captured separately; on an unexpected exit code, stderr becomes
		// the exception message, and otherwise stdout is returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bout);
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		PrintStream err = new PrintStream(berr);
		Procezz p = startProcess(arguments, workDir, out, err);
		int l_exitCode = p.waitFor();
		if (l_exitCode != exitCode) {
			if (logger.isLoggable(SEVERE)) {
				logger.severe("Exit code: " + l_exitCode + ", expected: " + exitCode);
			}
			throw new RuntimeException(berr.toString());
		}
		return bout.toString();
	}

	/**
	 * Executes the given command with the given text as input and
	 * the system property <code>user.dir</code> as working directory.
	 * Exit code 0 is expected.
	 *
	 * @param arguments the command to be executed and its arguments.
	 * @param input the input wrote into the system input
	 * @return string containing those of stdout as well as stderr
	 *         of the process just started
	 * @throws IOException if some error occurs
	 * @throws InterruptedException if a running thread is interrupted
	 */
	public static String exec(String[] arguments, String input) throws IOException, InterruptedException {
		return exec(arguments, input, 0);
	}

	/**
	 * Executes the given command with the given text as input and
	 * the system property <code>user.dir</code> as working directory.
	 * @param arguments the command to be executed and its arguments.
	 * @param input the input wrote into the system input
	 * @param exitCode the expected exit code of the program.
	 * @return string containing those of stdout as well as stderr
	 *         of the process just started
	 * @throws IOException if some error occurs
	 * @throws InterruptedException if a running thread is interrupted
	 */
	public static String exec(final String[] arguments, final String input, int exitCode)
		throws IOException, InterruptedException {
		if (logger.isLoggable(FINEST)) {
			logger.finest("Starting " + argsToLine(arguments) + ", input=" + input + "...");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bout);
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		// Here both streams write into bout, so the returned text interleaves stdout and stderr,
		// as the javadoc states.
		PrintStream err = new PrintStream(bout);
		final Procezz p = startProcess(arguments, null, out, err);
		// Input is written on a separate thread so the child's output can be drained at the same
		// time. Writing and waiting on one thread could deadlock once both pipes fill.
		Thread t = new Thread() {
			public void run() {
				// Closing stdin with try-with-resources signals end of input to the child.
				try (OutputStream	appInStream = new BufferedOutputStream(p.getStdInput())) {
					try {
						appInStream.write(input.getBytes());
						appInStream.flush();
					} catch (IOException e) {
						// E.g. broken pipe may occur when application exits without reading
						// the input.
						if (logger.isLoggable(FINE)) {
							logger.log(FINE, "-", e);
						}
					}
				} catch (Exception e) {
					// Suppress AutoCloseable exceptions
				}
			}
		};
		t.start();
		// Only the process exit and the reapers are awaited; the writer thread t is never joined.
		if (p.waitFor() != exitCode) {
			throw new RuntimeException(argsToLine(arguments) + " failed with:\n-"
					+ "---------------------"
					+ bout + "\n" + berr + "\n-"
					+ "---------------------");
		}
		return bout.toString();
	}

	/**
	 * Gives the string value of the given environment variable.
	 *
	 * @param var the name of the env var
	 * @return the value of the env var.
	 * @throws IOException if listing the environment variables fails
	 */
	public static String getEnvVar(String var) throws IOException {
		// Falls back to listing the environment with an external command if System.getenv throws.
		// That listing is cached in the static field after the first fallback and is never
		// refreshed.
		try {
			return getSystemEnvVar(var);
		} catch (Exception e) {
			if (envvars == null) {
				envvars = getEnvVars();
			}
			return envvars.get(var);
		}
	}

	/**
	 * Calls System.getenv(String var).
	 */
	private static String getSystemEnvVar(final String var) {
		return System.getenv(var);
	}

	/**
	 * Checks in environment variables of the process, then in properties, or gives default value.
	 */
	public static String getSystemEnvVarOrProperty(final String var, final String defaultValue) {
		// An environment variable wins over a system property with the same name; defaultValue is
		// used only when both are absent.
		return System.getenv(var) != null ? System.getenv(var) : System.getProperty(var, defaultValue);
	}
}
