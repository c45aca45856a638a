package beldetia.sss.chemterm;

/**
 * Signals that a Chemical Terms filter expression could not be evaluated on a
 * structure.
 */
public class ChemTermEvaluationException extends Exception {

    /**
     * Fixed so serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public ChemTermEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
