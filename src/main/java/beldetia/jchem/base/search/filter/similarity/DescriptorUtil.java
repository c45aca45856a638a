package beldetia.jchem.base.search.filter.similarity;

/**
 * Helpers of the similarity filters.
 */
public class DescriptorUtil {

    private DescriptorUtil() {
    }

    /**
     * Tells whether a dissimilarity is within the threshold. Example: with threshold 0.3, the
     * dissimilarity 0.3 is a hit only when the threshold is not excluded.
     *
     * @param thresholdExcluded true if a dissimilarity equal to the threshold is not a hit
     * @param dissimilarity the dissimilarity of the target from the query
     * @param threshold the dissimilarity threshold
     */
    public static boolean isHit(boolean thresholdExcluded, float dissimilarity, double threshold) {
        // Compared in float precision, since dissimilarities are floats: a threshold given as the
        // double 0.3 must accept the float 0.3f when equality is allowed.
        float floatThreshold = (float) threshold;
        // A NaN dissimilarity is never a hit, since both comparisons with NaN are false.
        return thresholdExcluded ? dissimilarity < floatThreshold : dissimilarity <= floatThreshold;
    }
}
