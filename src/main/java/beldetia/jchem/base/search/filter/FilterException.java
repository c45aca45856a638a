package beldetia.jchem.base.search.filter;

/**
 * Signals that a search filter could not decide about a target.
 */
public class FilterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the error of the filter; it is kept as the cause
     */
    public FilterException(Exception cause) {
        // With a cause, Exception takes the cause's toString as its message.
        super(cause);
    }
}
