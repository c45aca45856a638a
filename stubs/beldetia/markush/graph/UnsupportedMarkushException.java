/*
 * Stand-in for the chemistry toolkit's Markush graph exception (not part of this program).
 */
package beldetia.markush.graph;

/**
 * A Markush feature that is not supported.
 */
public class UnsupportedMarkushException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the unsupported feature
     */
    public UnsupportedMarkushException(String message) {
        super(message);
    }
}
