/*
 * Reads a long sequence as ints, two per long with the low half first, without copying the data.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

public class IntSequenceViewOverLongSequence implements IntSequence {

    private final LongSequence longSequence;
    private final int sizeInInts;

    /**
     * Assumes every long holds two ints; the two-argument constructor lets callers drop an unused
     * final high half.
     */
    public IntSequenceViewOverLongSequence(LongSequence sequence) {
        this(sequence, sequence.size() * 2);
    }

    public IntSequenceViewOverLongSequence(LongSequence sequence, int sizeInInt) {
        this.longSequence = sequence;
        this.sizeInInts = sizeInInt;
    }

    @Override
    public int get(int index) {
        // An even index takes the low 32 bits of a long, and an odd index shifts the high half
        // down before the cast truncates. For example, index 3 reads the high half of long 1.
        int longIndex = index >> 1;
        boolean low = (index & 1) == 0;

        return (int) (low ? longSequence.get(longIndex)
                : longSequence.get(longIndex) >> 32);

    }

    @Override
    public int size() {
        return sizeInInts;
    }

}
