/*
 * Stores fingerprints in int blocks. Writing copies a fingerprint's ints into the block starting
 * at offset, which the column supplies in int units (element offset times elementSize). Reading
 * copies nothing: it returns a view over the same array, so a later write to those slots changes
 * what an earlier view returns.
 */
package beldetia.jchem.db.index.columnwise.column.fingerprint;

import beldetia.jchem.db.index.columnwise.column.block.BlockAccessor;
import beldetia.jchem.db.model.AbstractFingerprint;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.LongSequenceViewOverIntSequence;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

public final class IntArrayBlockAccessor
    implements BlockAccessor<Fingerprint, int[]> {
    private final int elementSize;

    public IntArrayBlockAccessor(int elementSize) {
        this.elementSize = elementSize;
    }

    @Override
    public void writeBlock(
        Fingerprint columnElement, int[] block, int offset) {
        IntSequence intSequence = columnElement.asIntSequence();
        // Copies as many ints as the fingerprint has; slots in the element's range past that
        // length keep their earlier contents.
        for (int i = 0; i < intSequence.size(); i++) {
            block[offset + i] = intSequence.get(i);
        }


    }

    @Override
    public Fingerprint readBlock(int[] block, int offset) {
        // Every view reports elementSize as its length, whatever length was written.
        return new FingerprintView(block, offset, elementSize);

    }


    /**
     * Read-only window of size ints starting at start in a shared block; get adds start to the
     * index without checking it against size.
     */
    private static class FingerprintView extends AbstractFingerprint
        implements IntSequence {
        private final int[] block;
        private final int start;
        private final int size;

        FingerprintView(int[] block,int start, int size) {
            this.block = block;
            this.start = start;
            this.size = size;
        }


        @Override
        public int size() {
            return size;
        }

        @Override
        public int get(int index) {
            return block[start + index];
        }

        @Override
        public IntSequence asIntSequence() {
            return this;
        }

        @Override
        public LongSequence asLongSequence() {
            // Long access is a wrapper over this int view, not a copy.
            return new LongSequenceViewOverIntSequence(this);
        }


    }


}
