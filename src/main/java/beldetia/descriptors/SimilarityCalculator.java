package beldetia.descriptors;

/**
 * Compares target fingerprints with a query fingerprint.
 *
 * @param <T> the type of the target fingerprints
 */
public abstract class SimilarityCalculator<T> {

    /**
     * The query fingerprint as 32-bit integers, or null if the subclass keeps its own.
     */
    protected int[] queryFingerprint = null;

    /**
     * Sets the query fingerprint.
     *
     * @param queryFp the query fingerprint as 32-bit integers
     */
    public void setQueryFingerprint(int[] queryFp) {
        // The array is stored as given, not copied, so later changes to it affect later
        // comparisons.
        this.queryFingerprint = queryFp;
    }

    /**
     * @param target a target fingerprint
     * @return its similarity to the query
     * @throws SimilarityException if the fingerprints cannot be compared
     */
    public abstract float getSimilarity(T target) throws SimilarityException;

    /**
     * The dissimilarity: one minus the similarity unless a subclass measures a distance.
     *
     * @param target a target fingerprint
     * @return its dissimilarity to the query
     * @throws SimilarityException if the fingerprints cannot be compared
     */
    public float getDissimilarity(T target) throws SimilarityException {
        // Subclasses that measure a distance override this, since 1 - similarity would not hold
        // for them.
        return 1 - getSimilarity(target);
    }
}
