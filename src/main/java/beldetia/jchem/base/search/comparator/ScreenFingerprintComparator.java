package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.db.model.Fingerprint;

/**
 * Fingerprint screen. For substructure-like searches every bit of the query fingerprint must be
 * set in the target's; for superstructure search every bit of the target's must be set in the
 * query's; for full search both must hold. Targets whose fingerprint has no ring information are
 * compared with the query fingerprint made without ring information.
 */
public class ScreenFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    private final int[] fingerprint;
    private final int[] fingerprintWithoutRings;
    private final boolean superstructure;
    private final boolean fullSearch;

    /**
     * @param fingerprint the query fingerprint with ring information; null passes every target
     * @param fingerprintWithoutRings the query fingerprint without ring information
     * @param superstructure true for superstructure search
     * @param fullSearch true for full (equality) screening
     */
    public ScreenFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings,
            boolean superstructure, boolean fullSearch) {
        this.fingerprint = fingerprint;
        this.fingerprintWithoutRings = fingerprintWithoutRings;
        this.superstructure = superstructure;
        this.fullSearch = fullSearch;
    }

    /**
     * A target without a fingerprint cannot be screened out, so it passes.
     */
    @Override
    public boolean check(FingerprintWithRingInfoDescriptor target) {
        Fingerprint targetFingerprint = target.getFingerprint();
        if (targetFingerprint == null) {
            return true;
        }
        // Falls back to the ring-aware query fingerprint when no ring-free one was given.
        int[] query = target.isNoRingInfoInFp() && fingerprintWithoutRings != null
                ? fingerprintWithoutRings : fingerprint;
        // From 0 to Integer.MAX_VALUE covers every int of the longer array.
        return check(query, targetFingerprint.asArray(), 0, Integer.MAX_VALUE, superstructure, fullSearch);
    }

    /**
     * Compares the ints of the two fingerprints from index from (inclusive) to index to
     * (exclusive). Ints missing from the shorter array count as zero. A null array passes.
     */
    static boolean check(int[] query, int[] target, int from, int to, boolean superstructure, boolean fullSearch) {
        if (query == null || target == null) {
            return true;
        }
        // Example: a query of 4 ints and a target of 6 with to at MAX_VALUE give end 6. The
        // query's ints 4 and 5 then count as 0.
        int end = Math.min(to, Math.max(query.length, target.length));
        for (int i = from; i < end; i++) {
            int q = i < query.length ? query[i] : 0;
            int t = i < target.length ? target[i] : 0;
            // Example: q = 0b0110 and t = 0b1110 give q & t = 0b0110. That equals q but not t, so
            // a substructure screen passes while superstructure and full screens fail.
            boolean queryInTarget = (q & t) == q;
            boolean targetInQuery = (q & t) == t;
            if (fullSearch) {
                if (!queryInTarget || !targetInQuery) {
                    return false;
                }
            } else if (superstructure ? !targetInQuery : !queryInTarget) {
                // Past the end of the query a 0 is always contained in the target, so substructure
                // screening only checks the query's own ints there.
                return false;
            }
        }
        return true;
    }
}
