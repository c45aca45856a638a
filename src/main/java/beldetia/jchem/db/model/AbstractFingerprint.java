/*
 * Implements fingerprint containment, equality, hashing, copying and a binary text form on top of
 * the two sequence views that a subclass supplies. Containment and equality compare word by word
 * on the 64-bit view. Array copies, hashing and printing walk the 32-bit view.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

import java.util.Arrays;

public abstract class AbstractFingerprint implements Fingerprint {

    @Override
    public boolean contains(Fingerprint other) {
        LongSequence thisLongSequence = asLongSequence();
        LongSequence otherLongSequence = other.asLongSequence();

        // The loop runs over this sequence's length and reads other at the same index. A word
        // passes when every bit set in other is also set here: other 0b0101 against this 0b0111
        // continues, while 0b1000 returns false.
        for (int x = 0; x < thisLongSequence.size(); x++) {
            if ((otherLongSequence.get(x) & thisLongSequence.get(x)) != otherLongSequence.get(x)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int[] asArray() {
        IntSequence intSequence = asIntSequence();
        int[] result = new int[intSequence.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = intSequence.get(i);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes a fresh int copy from asArray, so every call allocates a new array.
        return Arrays.hashCode(asArray());
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        // Only AbstractFingerprint instances can be equal here, although equalsTo itself accepts
        // any Fingerprint.
        if (!(that instanceof AbstractFingerprint)) {
            return false;
        }

        AbstractFingerprint otherFp = (AbstractFingerprint) that;
        return equalsTo(otherFp);
    }

    @Override
    public boolean equalsTo(Fingerprint other) {
        if (this == other) {
            return true;
        }

        LongSequence thisLongSequence = asLongSequence();
        LongSequence otherLongSequence = other.asLongSequence();

        if (thisLongSequence.size() != otherLongSequence.size()) {
            return false;
        }

        for (int i = 0; i < thisLongSequence.size(); i++) {
            if (thisLongSequence.get(i) != otherLongSequence.get(i)) {
                return false;
            }
        }

        return true;

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        IntSequence intSequence = asIntSequence();

        for (int i = 0; i < intSequence.size(); i++) {
            String binaryStrin = Integer.toBinaryString(intSequence.get(i));
            // Integer.toBinaryString drops leading zeros, so the value is left-padded to 32
            // digits; 5 gives "101" plus 29 zeros. Negative ints already have 32 digits, so
            // Math.max keeps the padding at zero.
            result.append("0".repeat(Math.max(32 - binaryStrin.length(), 0)));
            result.append(binaryStrin);
            result.append(" ");
        }

        return result.toString();

    }
}
