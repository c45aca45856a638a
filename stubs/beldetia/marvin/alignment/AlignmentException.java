/*
 * Stand-in for the chemistry toolkit's 3D alignment exception (not part of this program).
 */
package beldetia.marvin.alignment;

/**
 * A 3D alignment or comparison could not be done.
 */
public class AlignmentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlignmentException(String message) {
        super(message);
    }

    public AlignmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
