package beldetia.jchem.base.storage;

/**
 * Signals a failure of the persistence layer: a database error, a malformed stored value or a
 * collection that cannot be reached. The original failure, when there is one, is kept as the
 * cause.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 4212087323460947321L;

    /**
     * @param message description of the failure
     */
    public PersistenceException(String message) {
        super(message);
    }

    /**
     * @param cause the failure behind this one; its message becomes this message
     */
    public PersistenceException(Throwable cause) {
        // Throwable(cause) sets the message to cause.toString(), which is the class name followed
        // by the cause's message, or null when cause is null.
        super(cause);
    }

    /**
     * @param message description of the failure
     * @param cause the failure behind this one
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
