/*
 * Stand-in for the common library's growable int array (not part of this program).
 */
package beldetia.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A growable array of ints.
 */
public class IntVector implements Cloneable, java.io.Serializable {

    private int[] data;
    private int size;

    /** An empty vector. */
    public IntVector() {
        this(10);
    }

    /**
     * An empty vector.
     *
     * @param capacity the initial capacity
     */
    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 0)];
    }

    /**
     * A vector holding a copy of the given values.
     *
     * @param values the values
     */
    public IntVector(int[] values) {
        data = values.clone();
        size = values.length;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2 + 1));
        }
    }

    /**
     * Appends a value. Every integral number fits; a value outside the int range is refused.
     *
     * @param value the value
     * @throws ArithmeticException if the value does not fit into an int
     */
    public void add(long value) {
        ensureCapacity(size + 1);
        data[size++] = Math.toIntExact(value);
    }

    /**
     * Appends values.
     *
     * @param values the values
     */
    public void addAll(int[] values) {
        ensureCapacity(size + values.length);
        System.arraycopy(values, 0, data, size, values.length);
        size += values.length;
    }

    /**
     * @return a read-only list view of the values
     */
    public List<Integer> asUnmodifiableList() {
        return Collections.unmodifiableList(new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return IntVector.this.get(index);
            }

            @Override
            public int size() {
                return size;
            }
        });
    }

    /** Removes every value. */
    public void clear() {
        size = 0;
    }

    @Override
    public IntVector clone() {
        try {
            IntVector copy = (IntVector) super.clone();
            copy.data = Arrays.copyOf(data, size);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param value a value
     * @return whether the vector holds the value
     */
    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    private int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param index the index
     * @return the value at the index
     */
    public int get(int index) {
        checkIndex(index);
        return data[index];
    }

    /**
     * Looks a value up by binary search; the vector must be sorted in increasing order.
     *
     * @param value the value
     * @return the index of the value, or -1 if it is not in the vector
     */
    public int indexOfWithBinarySearch(int value) {
        int i = Arrays.binarySearch(data, 0, size, value);
        return i < 0 ? -1 : i;
    }

    /** @return whether the vector is empty */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Removes the first occurrence of a value.
     *
     * @param value the value
     * @return whether the value was found and removed
     */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    /**
     * @param index the index
     * @param value the new value at the index
     */
    public void set(int index, int value) {
        checkIndex(index);
        data[index] = value;
    }

    /**
     * Grows the vector with zeros or cuts it to the given size.
     *
     * @param newSize the new size
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        if (newSize > size) {
            Arrays.fill(data, size, newSize, 0);
        }
        size = newSize;
    }

    /** @return the number of values */
    public int size() {
        return size;
    }

    /** Sorts the values in increasing order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    /** @return a copy of the values */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
