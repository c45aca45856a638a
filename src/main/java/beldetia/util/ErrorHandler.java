package beldetia.util;

/**
 * Keeps an exception thrown in a worker thread, so that the thread that waits for the work can
 * rethrow it with {@link #checkException()}.
 */
public abstract class ErrorHandler {

    /** The stored exception, or null if none occurred. */
    protected volatile Throwable exception;

    /**
     * @return the stored exception, or null
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Rethrows the stored exception, if any. An {@link Exception} is thrown as it is, an
     * {@link Error} too, any other throwable wrapped into an Exception.
     *
     * @throws Exception the stored exception
     */
    public void checkException() throws Exception {
        // Read once into a local, so the checks and the throw see the same value even if a worker
        // stores another one meanwhile.
        Throwable t = exception;
        if (t == null) {
            return;
        }
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Reached only by a throwable that is neither an Exception nor an Error.
        throw new Exception(t);
    }

    @Override
    public String toString() {
        return getClass().getName() + (exception == null ? "" : "[exception=" + exception + "]");
    }
}
