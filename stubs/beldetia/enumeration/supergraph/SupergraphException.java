/*
 * Stand-in for the chemistry toolkit's Markush supergraph exception (not part of this program).
 */
package beldetia.enumeration.supergraph;

/**
 * A supergraph cannot be built or loaded.
 */
public class SupergraphException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the error
     */
    public SupergraphException(String message) {
        super(message);
    }
}
