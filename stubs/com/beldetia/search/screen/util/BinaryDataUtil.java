/*
 * Stand-in for the chemistry toolkit's screening data conversions (not part of this program):
 * fingerprints as ints of 32 bits and as bytes, 4 bytes an int, most significant byte first.
 */
package com.beldetia.search.screen.util;

/**
 * Conversions of fingerprint data between ints and bytes.
 */
public final class BinaryDataUtil {

    private BinaryDataUtil() {
    }

    /**
     * @param bytes the bytes; a last incomplete int is filled with zero bytes
     * @return the ints
     */
    public static int[] getBytesInInts(byte[] bytes) {
        int[] ints = new int[(bytes.length + 3) / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = getFingerprintInInt(bytes, i);
        }
        return ints;
    }

    /**
     * @param ints the ints
     * @return the bytes, 4 an int
     */
    public static byte[] getFingerprintInBytes(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < ints.length; i++) {
            bytes[4 * i] = (byte) (ints[i] >>> 24);
            bytes[4 * i + 1] = (byte) (ints[i] >>> 16);
            bytes[4 * i + 2] = (byte) (ints[i] >>> 8);
            bytes[4 * i + 3] = (byte) ints[i];
        }
        return bytes;
    }

    /**
     * @param bytes the bytes
     * @param index the index of the int
     * @return the int made of bytes {@code 4*index .. 4*index+3} (missing bytes count as zero)
     */
    public static int getFingerprintInInt(byte[] bytes, int index) {
        int value = 0;
        for (int b = 0; b < 4; b++) {
            int i = 4 * index + b;
            value = (value << 8) | (i < bytes.length ? bytes[i] & 0xff : 0);
        }
        return value;
    }

    /**
     * @param bitCount a number of bits
     * @return the number of 32-bit ints that hold them
     */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + Integer.SIZE - 1) / Integer.SIZE;
    }

    /**
     * @param intCount a number of ints
     * @return the number of bits they hold
     */
    public static int translateIntCountToBitCount(int intCount) {
        return intCount * Integer.SIZE;
    }
}
