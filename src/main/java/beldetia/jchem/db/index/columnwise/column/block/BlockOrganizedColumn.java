/*
 * Stores elements in equal-sized blocks created on demand instead of one large array. Each index
 * is split into a block number (high bits) and an offset within that block (low bits). The
 * allocator creates blocks and reports their byte cost, and the accessor writes or reads one
 * element at a computed position. Only set allocates blocks, so an index must be written before
 * its block can be read.
 */
package beldetia.jchem.db.index.columnwise.column.block;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import com.beldetia.util.sizeinfo.SizeConstants;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BlockOrganizedColumn<T, B> implements IndexColumn<T> {


    private static final long HEADER_SIZE = 8 * 12;
    private final int elementSize;
    private final BlockAllocator<B> allocator;
    private final int offsetBitCount;
    private final int offsetMask;
    private final int blockSize;
    private final List<B> blocks;
    private final BlockAccessor<T, B> accessor;
    private long currentSizeInBytes = HEADER_SIZE;


    public BlockOrganizedColumn(int elementSize, int desiredElementsPerBlock,
                                BlockAllocator<B> allocator,
                                BlockAccessor<T, B> accessor) {
        Preconditions.checkArgument(elementSize > 0);
        Preconditions.checkArgument(desiredElementsPerBlock > 0);
        Objects.requireNonNull(allocator);
        Objects.requireNonNull(accessor);

        this.accessor = accessor;
        this.elementSize = elementSize;
        this.allocator = allocator;
        // Capacity is a power of two above the request. For 100 the log is about 6.64, truncated
        // to 6, plus one gives 7 bits: 128 elements per block and a mask of 127.
        this.offsetBitCount = (int) (Math.log(desiredElementsPerBlock)
            / Math.log(2)) + 1;
        assert offsetBitCount > 0;
        this.offsetMask = (1 << offsetBitCount) - 1;
        // Block length in allocator units is elementSize per element times the element count. For
        // example, elementSize 4 with 7 bits gives 512.
        this.blockSize = elementSize << offsetBitCount;
        this.blocks = new ArrayList<>();
    }

    private void ensureCapacity(int index) {
        int block = index >> offsetBitCount;
        // Every block up to the target is added, so a write to a distant index also allocates all
        // the blocks before it.
        while (blocks.size() <= block) {
            blocks.add(allocator.allocateBlock(blockSize));
            // Each block costs one list reference plus the allocator's byte size for that block.
            currentSizeInBytes += SizeConstants.REFERENCE_SIZE;
            currentSizeInBytes += allocator.getBlockSizeInBytes(blockSize);
        }

    }

    @Override
    public long getEstimatedSize() {
        return SizeConstants.roundUp(currentSizeInBytes);
    }

    @Override
    public void set(int index, T value) {
        Objects.requireNonNull(value);
        ensureCapacity(index);
        int offset = index & offsetMask;
        int blockIndex = index >> offsetBitCount;
        B block = blocks.get(blockIndex);
        int position = elementSize * offset;
        accessor.writeBlock(value, block, position);

    }

    @Override
    public T get(int index) {
        int offset = index & offsetMask;
        int blockIndex = index >> offsetBitCount;
        // get never allocates, so an index beyond the allocated blocks makes the list lookup throw
        // IndexOutOfBoundsException. With 7 bits, index 300 is block 2, offset 44.
        B block = blocks.get(blockIndex);
        int position = offset * elementSize;
        return accessor.readBlock(block, position);
    }



}
