package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A column for element type T.
 * @param <T> The type of the element of the column.
 */
public class GenericColumn<T> implements IndexColumn<T> {

    /**
     * Fixed overhead taken for the column object and its list.
     */
    private static final long HEADER_SIZE = 32+64;
    
    /**
     * Estimates unused ArrayList capacity as half again the size, e.g. 100 elements count as 150
     * references.
     */
    private static final double ARRAY_LIST_CAPACITY_FACTOR = 1.5;
    protected long totalSizeOfElements = 0;
    
    private final List<T> list = new ArrayList<>();

    private void ensureCapacity(int index) {
        int requiredCapacity = index+1;
        if (requiredCapacity > list.size()) {
            // Pads the list with nulls up to the index, so gaps read as null.
            list.addAll(Collections.nCopies(requiredCapacity - list.size(), null));
        }
    }

    public long getEstimatedSize() {
        long listShallowSize = SizeConstants.roundUp(((int)(list.size() * ARRAY_LIST_CAPACITY_FACTOR)) * SizeConstants.REFERENCE_SIZE);
        return HEADER_SIZE + listShallowSize + totalSizeOfElements;
    }

    public void set(int index, T element) {
        ensureCapacity(index);
        
        T oldElement = get(index);
        // The previous element's size is removed first, so overwriting a slot does not count it
        // twice.
        totalSizeOfElements -= SizeConstants.roundUp(getSizeOf(oldElement));
        totalSizeOfElements += SizeConstants.roundUp(getSizeOf(element));
        
        list.set(index, element);
    }

    /**
     * Defines size of an individual element in bytes.
     * 
     * @param element Element.
     * 
     * @return Size of the element in bytes. 
     */
    protected long getSizeOf(T element) {
        // The default of 0 means only the list references are estimated; subclasses override it to
        // count element contents.
        return 0;
    }

    public T get(int index) {
        return list.get(index);
    }
}
