package beldetia.jchem.db.index.columnwise.column;

import beldetia.common.util.ByteVector;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.beldetia.util.sizeinfo.SizeInfo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A memory-efficient column for byte array values. Entries are organized to pages.
 * On each page a {@link BytePage} stores the byte array elements in a continuous {@link ByteVector}
 * and organizes the pointers to these ranges of elements. The ranges are represented by the begin index
 * of the elements of each range.
 * This is more memory-efficient because an individual/separate byte[] consumes much more memory
 * than a range in a continuous {@link ByteVector}.
 */
public class PagedByteArrayColumn implements IndexColumn<byte[]> {

    private final int elementCountPerPage;
    private int addedElementCount = 0;
    private final List<BytePage> pageList = new ArrayList<>();
    private int closedPagesByteSize = 0;

    private static final SizeInfo SIZE_INFO = SizeInfo.newInstance();
    /**
     * Measured on a column with a page size of 0, because the real constructor already adds a
     * first page.
     */
    private static final int STATIC_SIZE = (int) SIZE_INFO.shallowSizeOf(new PagedByteArrayColumn(0));

    /**
     * Stores a page of byte arrays using a {@link ByteVector} for storing a continuous area of bytes,
     * and pointers to the boundaries of the byte array elements in the casual Java memory storage. 
     */
    private static class BytePage {
        /**
         * Offsets are split into a low 15-bit part in a short and high bits in an extension short.
         * Example: offset 40000 gives extension 1 and low part 7232.
         */
        public static final int SHORT_ABS_VALUE_SHIFT = 15;
        public static final int SHORT_ABS_VALUE_MASK = (1 << SHORT_ABS_VALUE_SHIFT) - 1;

        private final BitSet nullElements;

        private final ByteVector data;

        /**
         * Indexes of the begin positions for the elements contained in {@link #data}.
         */
        private final short[] dataIndexes;
        
        /**
         * When the dataIndexes containing only the less 15 bits (the 16th bit as the sign) is not enough,
         * we store the more significant bits having positive values in this array.
         */
        private short[] dataIndexExtensions;

        private short addedElementCount = 0;

        private BytePage(int capacity) {
            data = new ByteVector();
            dataIndexes = new short[capacity];
            nullElements = new BitSet(capacity);
        }

        /**
         * Adds new element.
         * 
         * @param newData The byte array element to be added.
         */
        void add(byte[] newData) {
            if (newData == null) {
                newData = new byte[0];
                // Null is stored as an empty range plus a null bit, so get can tell null apart
                // from an empty array.
                nullElements.set(addedElementCount);
            }
            // Records the start offset before the bytes are appended, so each index entry marks
            // the start of its own element.
            setDataIndexes();
            ++addedElementCount;
            data.addElements(newData, 0, newData.length);
        }

        /**
         * Gets the elements from the given index.
         * 
         * @param elementIndex The index of the element.
         * 
         * @return A new byte array with the elements.
         */
        byte[] get(int elementIndex) {
            int dataIndex = getDataIndex(elementIndex);
            int nextDataIndex = getDataIndex(elementIndex + 1);

            byte[] result = data.copyOfRange(dataIndex, nextDataIndex);
            if (result.length == 0 && nullElements.get(elementIndex)) {
                return null;
            } else {
                return result;
            }
        }

        /**
         * Closes the page, so the {@link ByteVector} is trimmed to the actual size.
         */
        public void close() {
            data.trimToSize();
        }

        /**
         * @return Approximate size of the page.
         */
        public int size() {
            int indexExtensionsSize = 0;
            if (dataIndexExtensions != null) {
                indexExtensionsSize = SizeConstants.ARRAY_HEADER_SIZE + dataIndexExtensions.length * 2;
            }
            return STATIC_PAGE_SIZE + data.capacity() * 1 + indexExtensionsSize
                    + dataIndexes.length * 2;
        }

        /**
         * Sets the {@link #dataIndexes} values and also sets {@link #dataIndexExtensions} if necessary.
         */
        private void setDataIndexes() {
            int dataIndex = data.size();
            if (dataIndex > SHORT_ABS_VALUE_MASK) {
                if (dataIndexExtensions == null) {
                    // Created lazily, the first time an offset no longer fits in 15 bits; once
                    // present, it is used for every element, and earlier slots stay 0.
                    dataIndexExtensions = new short[dataIndexes.length];
                }
                dataIndexExtensions[addedElementCount] = (short) (dataIndex >> SHORT_ABS_VALUE_SHIFT);
            }
            dataIndexes[addedElementCount] = (short) (dataIndex & SHORT_ABS_VALUE_MASK);
        }
        
        /**
         * Uses {@link #dataIndexes} and {@link #dataIndexExtensions} to get the index of an element.
         * 
         * @param elementIndex The index of the element.
         * 
         * @return The offset/index of the element whose index is elementIndex.
         */
        private int getDataIndex(int elementIndex) {
            // The end of the last element is the current data size, as no next start index has
            // been stored yet.
            if (elementIndex == addedElementCount) {
                return data.size();
            } else {
                return dataIndexExtensions == null 
                        ? (int) dataIndexes[elementIndex]
                        : (dataIndexExtensions[elementIndex] << SHORT_ABS_VALUE_SHIFT) | dataIndexes[elementIndex];
            }
        }
    }
    
    /**
     * The BitSet cost is fixed at its size for 1000 bits, whatever the real page capacity is.
     */
    private static final int STATIC_PAGE_SIZE = (int) SIZE_INFO.shallowSizeOf(new BytePage(0))
            + (int) SIZE_INFO.deepSizeOf(new BitSet(1000));

    /**
     * @param elementCountPerPage The maximum number of elements assigned to a page.
     */
    public PagedByteArrayColumn(int elementCountPerPage) {
        this.elementCountPerPage = elementCountPerPage;
        pageList.add(new BytePage(elementCountPerPage));
    }

    @Override
    public long getEstimatedSize() {
        long size = STATIC_SIZE + closedPagesByteSize;
        // When the count is an exact multiple, the last page was already added to
        // closedPagesByteSize, or the column is empty.
        if (addedElementCount % elementCountPerPage != 0) {
            size += pageList.get(pageList.size() - 1).size();
        }
        return size;
    }

    @Override
    public void set(int index, @Nullable byte[] data) {
        // Append-only: the index must equal the count, so there are no gaps and no overwrites.
        if (index != addedElementCount) {
            throw new UnsupportedOperationException("Values can be added only one after the other and can not be reset.");
        }
        BytePage page = getPage(index / elementCountPerPage);
        page.add(data);
        ++addedElementCount;
    }

    @Override
    public byte[] get(int index) {
        if (index < 0 || index >= addedElementCount) {
            throw new IndexOutOfBoundsException("No element with such index: " + index);
        }
        BytePage page = pageList.get(index / elementCountPerPage);
        return page.get(index % elementCountPerPage);
    }

    /**
     * Gets the page with the given index, and creates a new one when the index is one past the last page.
     * 
     * @param index The index of the page to be got.
     * 
     * @return The page with the given index.
     */
    private BytePage getPage(int index) {
        BytePage lastPage = pageList.get(pageList.size() - 1);
        if (index == pageList.size()) {
            // The previous page is trimmed and its size frozen into the running total before a new
            // page is started.
            lastPage.close();
            closedPagesByteSize += lastPage.size();
            BytePage newPage = new BytePage(elementCountPerPage);
            pageList.add(newPage);
            return newPage;
        }
        return lastPage;
    }

}
