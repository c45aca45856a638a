/*
 * Stores fixed-width elements in heap ByteBuffer pages that each hold a power-of-two number of
 * elements. An element index splits into a page number (high bits) and an offset within the page
 * (low bits). set allocates pages on demand and copies the value's backing array into the slot.
 * get returns a view limited to that slot, and the running size estimate grows with each new page.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Column for fixed width values that can be allocated with ByteBuffers.
 */
public class NIOFixedWidthColumn implements IndexColumn<ByteBuffer> {

    private static final long HEADER_SIZE = 32+64;
    private static final long BYTE_BUFFER_HEADER_SIZE = 64;

    private final List<ByteBuffer> pages;
    private final int pageSize;
    private final int offsetBitCount;
    private final int offsetMask;
    private final int elementSize;
    private long currentSizeInBytes = HEADER_SIZE; 

    /**
     * @param elementSize Byte width of one element.
     * @param desiredElementsPerPage Desired number of elements on a page, rounded down to a power of two.
     */
    public NIOFixedWidthColumn(int elementSize, int desiredElementsPerPage) {
        this.elementSize = elementSize;
        // Rounded down to a whole log2, e.g. 1024 gives 10 bits, while 1000 gives 9 bits, so a
        // page holds 512 elements.
        offsetBitCount = (int) (Math.log(desiredElementsPerPage) / Math.log(2));
        assert offsetBitCount > 0;
        assert elementSize > 0;
        // With 10 bits the mask is 1023, and an element size of 16 gives a page of 16 << 10 =
        // 16384 bytes.
        offsetMask = (1<<offsetBitCount) - 1;
        pageSize = elementSize << offsetBitCount;
        
        pages = new ArrayList<>();
        
    }
    private void ensureCapacity(int index) {
        // Adds every missing page up to the target. With 1024 elements per page, writing index
        // 5000 on an empty column adds pages 0 to 4.
        int page = index >> offsetBitCount;
         while (pages.size() <= page) {
             pages.add(ByteBuffer.allocate(pageSize));
             currentSizeInBytes += SizeConstants.REFERENCE_SIZE;
             currentSizeInBytes += SizeConstants.roundUp(BYTE_BUFFER_HEADER_SIZE + pageSize);
         }
         
    }
    @Override
    public long getEstimatedSize() {
        return SizeConstants.roundUp(currentSizeInBytes);
    }

    @Override
    public void set(int index, ByteBuffer value) {
        Objects.requireNonNull(value);
        ensureCapacity(index);
        // Index 5000 with 10 offset bits gives page 4 and offset 5000 & 1023 = 904, so the slot
        // starts at byte 904 * elementSize.
        int offset = index & offsetMask;
        int page = index >> offsetBitCount;
        // The duplicate has its own position and limit, so the page buffer's own markers are left
        // unchanged. Because of the limit, a value array longer than elementSize makes put throw
        // BufferOverflowException, and a shorter one leaves the rest of the slot as it was.
        ByteBuffer b = pages.get(page).duplicate();
        b.position(elementSize * offset);
        b.limit(b.position() + elementSize);
        b.put(value.array());
    }

    @Override
    public ByteBuffer get(int index) {
        // No capacity check is made here: an index on a page not yet allocated throws from the
        // page list. The returned view shares the page's bytes, so writing through it changes the
        // stored element.
        int offset = index & offsetMask;
        int page = index >> offsetBitCount;
        ByteBuffer b = pages.get(page).duplicate();
        b.position(elementSize * offset);
        b.limit(b.position() + elementSize);
        return b;
    }

}
