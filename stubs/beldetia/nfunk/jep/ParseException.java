/*
 * Stand-in for the expression parser's parse exception (not part of this program), used by the
 * Chemical Terms stand-in in beldetia.jep.
 */
package beldetia.nfunk.jep;

/**
 * An expression that cannot be parsed or evaluated.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the error
     */
    public ParseException(String message) {
        super(message);
    }
}
