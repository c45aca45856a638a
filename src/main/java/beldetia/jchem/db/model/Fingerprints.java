package beldetia.jchem.db.model;

/**
 * Factory methods for {@link Fingerprint} objects.
 */
public final class Fingerprints {

    private Fingerprints() {
    }

    /**
     * Wraps fingerprint words. The array is copied, so later changes to it do not reach the
     * fingerprint; <code>null</code> gives an empty fingerprint.
     *
     * @param fingerprint the fingerprint as 32-bit words
     * @return the fingerprint
     */
    public static Fingerprint fromIntArray(int[] fingerprint) {
        // A new fingerprint object is made on every call, even for equal arrays.
        return new ArrayBasedFingerprint(fingerprint);
    }
}
