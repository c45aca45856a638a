package beldetia.jchem.db.regen;

/**
 * Signals that the regeneration of a table failed or was interrupted.
 */
public class RegenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the reason of the failure
     */
    public RegenerationException(Throwable cause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }
}
