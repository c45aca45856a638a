package beldetia.jchem.db.index.columnwise.column;

/**
 * Base of the columns that keep their elements in growing arrays.
 */
public abstract class PrimitiveValueColumn {

    /**
     * The capacity a new column starts with.
     */
    protected static final int INITIAL_CAPACITY = 1024;

    /**
     * Tells the capacity to grow to so that the given index fits: half as much again as the
     * current capacity, but at least index + 1.
     *
     * @param currentCapacity the current capacity
     * @param index the index that must fit
     * @return the new capacity
     */
    protected static int calculateNewCapacity(int currentCapacity, int index) {
        // Example: a capacity of 1024 grows to 1024 + 512 + 1 = 1537.
        long grown = currentCapacity + (currentCapacity >> 1) + 1L;
        // index + 1L is computed as a long, and the result never exceeds Integer.MAX_VALUE - 8.
        return (int) Math.min(Integer.MAX_VALUE - 8, Math.max(index + 1L, grown));
    }
}
