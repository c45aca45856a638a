/*
 * Packs fingerprint ints pairwise into longs and acts as its own long view. Its int view keeps the
 * original int count, so an odd-length input does not gain a trailing int.
 */
package beldetia.jchem.db.model;

import beldetia.sss.search.util.EmptyArrays;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

/**
 * This object represents the fingerprint of the molecule.
 */
class ArrayBasedFingerprint extends AbstractFingerprint implements LongSequence {

    private final long[] array;
    private final int sizeInInts;

    ArrayBasedFingerprint(int[] array) {
        int[] correctedArray = array != null ? array : EmptyArrays.INT;
        this.sizeInInts = correctedArray.length;
        // The long count is the int count halved and rounded up, so 5 ints need 2 + 1 = 3 longs.
        int size = (correctedArray.length >> 1) + (correctedArray.length & 1);
        this.array = new long[size];

        ByteBuffer byteBuffer = ByteBuffer.allocate(size * 8);
        // Little-endian order places int 2k in the low half of long k and int 2k+1 in the high
        // half, which is the layout IntSequenceViewOverLongSequence reads. For odd input, the high
        // half of the last long stays zero because the buffer is zero-filled.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.asIntBuffer().put(correctedArray);
        LongBuffer longBuffer = byteBuffer.asLongBuffer();
        longBuffer.get(this.array);

    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public long get(int index) {
        return array[index];
    }

    @Override
    public LongSequence asLongSequence() {
        return this;
    }

    @Override
    public IntSequence asIntSequence() {
        return new IntSequenceViewOverLongSequence(this, this.sizeInInts);
    }

}
