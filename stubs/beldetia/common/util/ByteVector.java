/*
 * Stand-in for the common library's growable byte array (not part of this program).
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of bytes.
 */
public class ByteVector {

    private byte[] data = new byte[16];
    private int size;

    /**
     * Appends a range of an array.
     *
     * @param values the source array
     * @param offset the first index to copy
     * @param length the number of bytes to copy
     */
    public void addElements(byte[] values, int offset, int length) {
        if (size + length > data.length) {
            data = Arrays.copyOf(data, Math.max(size + length, data.length * 2));
        }
        System.arraycopy(values, offset, data, size, length);
        size += length;
    }

    /** @return the number of bytes the vector can hold without growing */
    public int capacity() {
        return data.length;
    }

    /**
     * @param from the first index (inclusive)
     * @param to the last index (exclusive)
     * @return a copy of the range
     */
    public byte[] copyOfRange(int from, int to) {
        if (from < 0 || to > size || from > to) {
            throw new ArrayIndexOutOfBoundsException("Range " + from + ".." + to + " out of bounds for size " + size);
        }
        return Arrays.copyOfRange(data, from, to);
    }

    /** @return the number of bytes */
    public int size() {
        return size;
    }

    /** Cuts the capacity to the size. */
    public void trimToSize() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
    }
}
