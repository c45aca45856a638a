/*
 * Holds Byte values in a growable primitive byte array. set rejects null and grows the array with
 * calculateNewCapacity. get reads the array directly, so a slot within capacity that was never set
 * reads 0, and a position beyond capacity throws.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.Arrays;
import java.util.Objects;

/**
 * Column for {@link Byte} elements.
 */
public class ByteColumn extends PrimitiveValueColumn implements IndexColumn<Byte> {

    private byte[] array = new byte[INITIAL_CAPACITY];
    
    @Override
    public Byte get(int index) {
        return array[index];
    }

    @Override
    public void set(int index, Byte value) {
        Objects.requireNonNull(value);
        
        if (index >= array.length) {
            int newCapacity = calculateNewCapacity(array.length, index);
            array = Arrays.copyOf(array, newCapacity);
        }
        
        array[index] = value;
    }

    @Override
    public long getEstimatedSize() {
        // 64 bytes of overhead plus one byte per slot of capacity, not per value set, rounded up.
        return SizeConstants.roundUp(64L + array.length * 1);
    }

}
