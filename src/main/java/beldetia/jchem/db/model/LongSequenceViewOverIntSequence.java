/*
 * Presents an int sequence as longs by pairing consecutive ints, low int first, which mirrors
 * IntSequenceViewOverLongSequence.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

public class LongSequenceViewOverIntSequence implements LongSequence {

    private final IntSequence intSequence;
    private final int size;

    public LongSequenceViewOverIntSequence(IntSequence intSequence) {
        this.intSequence = intSequence;

        // This is the int count divided by two and rounded up.
        this.size = (intSequence.size() >> 1) + (intSequence.size() & 1);

    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public long get(int index) {

        int intIndex = index << 1;
        // For the last long of an odd-length sequence there is no high int, so the high half is
        // zero. With 3 ints, index 1 uses only int 2.
        long result = intIndex < (intSequence.size() - 1) ? intSequence.get(intIndex + 1) : 0L;
        result = result << 32;
        // Masking stops sign extension of a negative low int from overwriting the high half.
        result |= intSequence.get(intIndex) & 0xFFFF_FFFFL;
        return result;
    }

}
