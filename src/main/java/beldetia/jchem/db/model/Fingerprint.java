package beldetia.jchem.db.model;

import com.beldetia.search.screen.util.IntSequence;
import com.beldetia.search.screen.util.LongSequence;

/**
 * This object represents the fingerprint of the molecule.
 */
public interface Fingerprint {

    /**
     * 
     * @param other the other fingerprint that must be 'contained' in this one.
     * @return true if every bit set in the other fingerprint is also set in this one
     */
    boolean contains(Fingerprint other);
    
    /**
     * Return a copy of the data that this fingerprint holds in a newly allocated int array.
     * @return the data of the fingerprint.
     */
    int[] asArray();

    /**
     * Determine whether two fingerprint holds the same values.
     * 
     * @param other the other fingerprint
     * @return true if the two fingerprint holds the same values
     */
    boolean equalsTo(Fingerprint other);

    /**
     * Read-only view of the bits as 32-bit words.
     */
    IntSequence asIntSequence();

    /**
     * Read-only view of the bits as 64-bit words; contains and equalsTo compare these.
     */
    LongSequence asLongSequence();

}
