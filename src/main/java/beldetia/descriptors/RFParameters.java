package beldetia.descriptors;

/**
 * Parameters of the {@link ReactionFingerprint}: the fingerprint length in bits (a multiple of
 * 32), the number of bonds of the longest hashed path, the number of bits set for each path and
 * whether aromaticity is perceived before hashing.
 */
public class RFParameters {

    /**
     * Defaults are 512 bits (16 integers), paths up to 7 bonds and 3 bits per path.
     */
    private int length = 512;
    private int bondCount = 7;
    private int bitCount = 3;
    private boolean enableStandardization = true;

    /**
     * @param length the fingerprint length in bits, a positive multiple of 32
     */
    public void setLength(int length) {
        // The fingerprint is held as length / 32 integers, so a length not divisible by 32 would
        // drop its last bits.
        if (length <= 0 || length % 32 != 0) {
            throw new IllegalArgumentException("Fingerprint length must be a positive multiple of 32: " + length);
        }
        this.length = length;
    }

    /**
     * @param bondCount the number of bonds of the longest hashed path
     */
    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    /**
     * @param bitCount the number of bits set for each path
     */
    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }

    /**
     * @param enable true to perceive aromaticity on a copy of the structure before hashing
     */
    public void setEnableStandardization(boolean enable) {
        this.enableStandardization = enable;
    }

    int getLength() {
        return length;
    }

    int getBondCount() {
        return bondCount;
    }

    int getBitCount() {
        return bitCount;
    }

    boolean isEnableStandardization() {
        return enableStandardization;
    }
}
