package beldetia.descriptors;

/**
 * Signals that a molecular descriptor could not be generated from a structure.
 */
public class MDGeneratorException extends Exception {

    /**
     * Fixed because exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public MDGeneratorException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the underlying error
     */
    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
