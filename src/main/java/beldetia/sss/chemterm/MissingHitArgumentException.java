package beldetia.sss.chemterm;

/**
 * Signals that a Chemical Terms expression refers to a search hit, but no hit was given
 * for the evaluation.
 */
public class MissingHitArgumentException extends Exception {

    /**
     * Fixed serial version; keep it while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public MissingHitArgumentException(String message) {
        super(message);
    }
}
