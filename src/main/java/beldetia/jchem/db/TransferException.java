package beldetia.jchem.db;

/**
 * Signals that an import into or an export from a structure table failed.
 */
public class TransferException extends Exception {

    /**
     * Exceptions are Serializable, and this fixed version identifies the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
