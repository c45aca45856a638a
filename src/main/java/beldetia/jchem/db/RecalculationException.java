package beldetia.jchem.db;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
public class RecalculationException extends Exception {
    /**
     * A fixed value keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = -2767058042924323545L;

    /**
     * Constructs a RecalculationException.
     */
    public RecalculationException() {
    }

    /**
     * Constructs a RecalculationException with a customized error message specified by the passed <code>String</code>.
     * 
     * @param s
     *            The error message to use.
     */
    public RecalculationException(String s) {
        super(s);
    }
    
    /**
     * Returns the detailed message string of this Throwable. It includes all message strings
     * and class names in the exception causal chain, if there are causal exceptions.
     *
     * @return the detailed message string of this Throwable.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Each cause adds a "Caused by:" line with its message, or with its class name when the
        // message is null.
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            String causeMessage = cause.getMessage();
            message += ("\nCaused by:\n" + (causeMessage == null ? cause.getClass().getName() : causeMessage));
        }
        return message;
    }
}
