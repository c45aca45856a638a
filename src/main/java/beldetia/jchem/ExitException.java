package beldetia.jchem;

/**
 * Checked variant carrying a process exit code; Unique declares its own unchecked class of the
 * same name.
 */
class ExitException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final int exitCode;
		
		ExitException(int exitCode) {
			this.exitCode = exitCode;
		}
		
		/**
		 * Returns the exit code.
		 * 
		 * @return exit code
		 */
		public int getExitCode() {
			return exitCode;
		}
	}
