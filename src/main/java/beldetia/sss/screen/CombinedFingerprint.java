package beldetia.sss.screen;

/**
 * The fingerprints of a structure used in screening: the fingerprint without ring information,
 * the one with ring information, and flags telling whether that information is complete.
 */
public class CombinedFingerprint {

    /**
     * The arrays are kept as given, not copied, so changes made by the caller or through the
     * getters show in this object.
     */
    private final int[] fingerprint;
    private final int[] fingerprintWithRingInfo;
    private final boolean ringInfoIncomplete;
    private final boolean reactionMappingIncomplete;

    /**
     * @param fingerprint the fingerprint without ring information
     * @param fingerprintWithRingInfo the fingerprint with ring information
     * @param ringInfoIncomplete true if the ring search was not complete, so the fingerprint with
     *        ring information must not be relied on
     * @param reactionMappingIncomplete true if the atom mapping of a reaction was incomplete
     */
    public CombinedFingerprint(int[] fingerprint, int[] fingerprintWithRingInfo,
            boolean ringInfoIncomplete, boolean reactionMappingIncomplete) {
        this.fingerprint = fingerprint;
        this.fingerprintWithRingInfo = fingerprintWithRingInfo;
        this.ringInfoIncomplete = ringInfoIncomplete;
        this.reactionMappingIncomplete = reactionMappingIncomplete;
    }

    /** @return the fingerprint without ring information */
    public int[] getFingerprint() {
        return fingerprint;
    }

    /** @return the fingerprint with ring information */
    public int[] getFingerprintWithRingInfo() {
        return fingerprintWithRingInfo;
    }

    /** @return the fingerprint without (index 0) and with (index 1) ring information */
    public int[][] getBothFingerPrints() {
        // A new outer array on each call; the inner arrays are the stored ones.
        return new int[][] {fingerprint, fingerprintWithRingInfo};
    }

    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }
}
