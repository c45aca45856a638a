/*
 * Allocates int blocks, and block cost in bytes is four per int: a 512-int block costs 2048 bytes.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAllocator;

public final class IntArrayBlockAllocator implements BlockAllocator<int[]> {
    @Override
    public long getBlockSizeInBytes(int blockSize) {
        return 4L * blockSize;
    }

    @Override
    public int[] allocateBlock(int blockSize) {
        return new int[blockSize];
    }


}
