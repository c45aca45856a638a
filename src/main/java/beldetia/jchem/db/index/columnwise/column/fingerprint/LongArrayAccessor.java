/*
 * Stores fingerprints in long blocks. Writing copies the fingerprint's longs into the block from
 * offset, in long units. Reading returns a view sharing the array with no copy, so later writes to
 * those slots show through existing views.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAccessor;
import beldetia.jchem.db.model.AbstractFingerprint;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.IntSequenceViewOverLongSequence;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

public final class LongArrayAccessor
    implements BlockAccessor<Fingerprint, long[]> {
    private final int elementSize;

    public LongArrayAccessor(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public void writeBlock(
        Fingerprint columnElement, long[] block, int offset) {
        LongSequence longSequence = columnElement.asLongSequence();
        // Copies as many longs as the fingerprint holds; any remaining slots in the element's
        // range keep earlier values.
        for (int i = 0; i < longSequence.size(); i++) {
            block[offset + i] = longSequence.get(i);
        }


    }

    @Override
    public Fingerprint readBlock(long[] block, int offset) {
        // The view always reports elementSize as its length.
        return new LongFingerprintView(block, offset, elementSize);

    }


    /**
     * Read-only window over a shared long block; get adds start to the index without checking it
     * against size.
     */
    private static class LongFingerprintView extends AbstractFingerprint
        implements LongSequence {
        private final long[] block;
        private final int start;
        private final int size;

        LongFingerprintView(long[] block, int start, int size) {
            this.block = block;
            this.start = start;
            this.size = size;
        }


        @Override
        public int size() {
            return size;
        }

        @Override
        public long get(int index) {
            return block[start + index];
        }

        @Override
        public IntSequence asIntSequence() {
            // Int access wraps this view rather than copying it.
            return new IntSequenceViewOverLongSequence(this);
        }

        @Override
        public LongSequence asLongSequence() {
            return this;
        }


    }


}
