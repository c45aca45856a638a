/*
 * Computes Tanimoto similarity between a query fingerprint held as longs and a target fingerprint:
 * the count of common set bits divided by the count of bits set in either.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.model.Fingerprint;

import com.beldetia.search.screen.util.LongSequence;

public class LongFingerprintSimilarityCalculator extends SimilarityCalculator<Fingerprint> {
    private final long[] queryFingerprintInLongs;

    public LongFingerprintSimilarityCalculator(long[] queryFingerprintInLongs) {
        this.queryFingerprintInLongs = queryFingerprintInLongs;
    }

    @Override
    public float getSimilarity(final Fingerprint targetFingerprint) throws SimilarityException {
        final LongSequence targetFpAsLongSequence = targetFingerprint.asLongSequence();

        long ac = 0;
        long oc = 0;

        // The loop follows the target's length and indexes the query array with the same i, so the
        // query must have at least as many longs.
        for (int i = 0; i < targetFpAsLongSequence.size(); i++) {
            long a, o;
            final long currentTargetFpElement = targetFpAsLongSequence.get(i);

            a = currentTargetFpElement & queryFingerprintInLongs[i]; //and
            o = currentTargetFpElement | queryFingerprintInLongs[i]; //or

            ac += Long.bitCount(a);
            oc += Long.bitCount(o);
        }

        float similarity;
        // Two fingerprints with no bits set count as identical. For example, target 1100 and query
        // 1010 share 1 bit out of 3 set overall, so similarity is 1/3 and dissimilarity is 2/3.
        if (oc == 0) {
            similarity = 1;
        } else {
            similarity = (float) ac / oc;
        }

        return similarity;
    }

    @Override
    public float getDissimilarity(final Fingerprint fp) throws SimilarityException {
        return 1 - getSimilarity(fp);
    }
}
