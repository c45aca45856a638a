/*
 * Allocates long blocks, and block cost in bytes is eight per long: a 512-long block costs 4096
 * bytes.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAllocator;

public final class LongArrayBlockAllocator implements BlockAllocator<long[]> {

    @Override
    public long getBlockSizeInBytes(int blockSize) {
        return blockSize * 8L;
    }

    @Override
    public long[] allocateBlock(int blockSize) {
        return new long[blockSize];
    }


}
