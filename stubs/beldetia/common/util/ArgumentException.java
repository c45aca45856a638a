/*
 * Stand-in for the toolkit's common library (not part of this program).
 */
package beldetia.common.util;

/**
 * An invalid command-line argument.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
