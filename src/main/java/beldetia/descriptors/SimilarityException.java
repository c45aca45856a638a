package beldetia.descriptors;

/**
 * Signals that a similarity could not be calculated, e.g. for an unknown metric or for
 * fingerprints that do not fit each other.
 */
public class SimilarityException extends Exception {

    /**
     * Exception is serializable; this class adds no fields to keep compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public SimilarityException(String message) {
        super(message);
    }
}
