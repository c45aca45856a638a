/*
 * Stand-in for the chemistry toolkit's format exception (not part of this program).
 */
package beldetia.formats;

import java.io.IOException;

/**
 * A structure could not be read or written in the requested format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
