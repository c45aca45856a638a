/*
 * Checked exception of the structure search, built from a message, a cause, or both.
 */
package beldetia.sss.search;

/**
 * Checked exception raised by the structure search engine.
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        // The cause's message becomes this message, and a null cause leaves the message null.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
