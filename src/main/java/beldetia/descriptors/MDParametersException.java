package beldetia.descriptors;

/**
 * Signals invalid molecular descriptor parameters, e.g. an unreadable XML configuration.
 */
public class MDParametersException extends RuntimeException {

    /**
     * Unchecked, so configuration errors pass through callers without throws clauses; the clauses
     * elsewhere only document it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public MDParametersException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the underlying error
     */
    public MDParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
