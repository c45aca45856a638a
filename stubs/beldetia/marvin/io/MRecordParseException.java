/*
 * Stand-in for the chemistry toolkit's record parse exception (not part of this program).
 */
package beldetia.marvin.io;

/**
 * A record of a structure file could not be parsed.
 */
public class MRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;
}
