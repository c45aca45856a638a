/*
 * Stand-in for the common library's memory-size estimation constants (not part of this
 * program): sizes on a 64-bit JVM with compressed references.
 */
package com.beldetia.util.sizeinfo;

/**
 * Sizes used to estimate memory use, in bytes.
 */
public final class SizeConstants {

    /** Header of an object. */
    static final int OBJECT_HEADER_SIZE = 12;
    /** Header of an array, the length included. */
    public static final int ARRAY_HEADER_SIZE = 16;
    /** A reference. */
    public static final int REFERENCE_SIZE = 4;
    /** Objects take a multiple of this. */
    private static final int ALIGNMENT = 8;

    private SizeConstants() {
    }

    /**
     * @param size a size
     * @return the size rounded up to the object alignment
     */
    public static long roundUp(long size) {
        return (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
    }
}
