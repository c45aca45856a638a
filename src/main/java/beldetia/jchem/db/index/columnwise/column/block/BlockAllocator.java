package beldetia.jchem.db.index.columnwise.column.block;

/**
 * Allocates the blocks of a {@link BlockOrganizedColumn}.
 *
 * @param <B> the type of the blocks
 */
public interface BlockAllocator<B> {

    /**
     * @param blockSize the length of the block in allocator units
     * @return the new block
     */
    B allocateBlock(int blockSize);

    /**
     * @param blockSize the length of the block in allocator units
     * @return the memory use of such a block in bytes
     */
    long getBlockSizeInBytes(int blockSize);
}
