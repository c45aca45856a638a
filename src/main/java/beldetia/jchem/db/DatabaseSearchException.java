package beldetia.jchem.db;

/**
 * Signals that a search in a structure table failed.
 */
public class DatabaseSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseSearchException(String message) {
        super(message);
    }

    /**
     * As with Exception(Throwable), the message is the cause's toString, or null for a null cause.
     */
    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both the message and the cause.
     */
    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
