/*
 * Holds ints in a growable primitive array, with primitive get and set so values are never boxed.
 * A slot that was never set reads 0, and reading beyond capacity throws.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.Arrays;

/**
 * Column for {@link Integer} elements.
 */
public class IntColumn extends PrimitiveValueColumn implements HasEstimatedSize {

    private int[] array = new int[INITIAL_CAPACITY];
    
    
    public int get(int index) {
        return array[index];
    }

    
    public void set(int index, int value) {
        if (index >= array.length) {
            int newCapacity = calculateNewCapacity(array.length, index);
            array = Arrays.copyOf(array, newCapacity);
        }
        
        array[index] = value;
    }

    /**
     * 64 bytes plus 4 bytes per slot of capacity, rounded up.
     */
    public long getEstimatedSize() {
        return SizeConstants.roundUp(64L + array.length * 4L);
    }
}
