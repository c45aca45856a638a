package beldetia.sss.search.util;

/**
 * Shared empty arrays.
 */
public final class EmptyArrays {

    /** The empty byte array. */
    public static final byte[] BYTE = new byte[0];

    /** The empty int array. */
    public static final int[] INT = new int[0];

    /**
     * No instances; only the shared constants are used.
     */
    private EmptyArrays() {
    }
}
