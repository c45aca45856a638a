/*
 * Stand-in for the chemistry toolkit's pairwise 3D alignment (not part of this program): the
 * plain overlay moves the target so that the centroids of the heavy atoms coincide.
 */
package beldetia.marvin.alignment;

/**
 * Aligns the target on the query (centroid superposition), then compares them.
 */
public class PairwiseAlignment extends PairwiseComparison {

    public PairwiseAlignment() {
    }

    /** The plain overlay has one accuracy, so the mode changes nothing. */
    public void setMode(AlignmentAccuracyMode mode) {
    }

    @Override
    double[] shift(double[][] queryXyz, double[][] targetXyz) {
        double[] q = centroid(queryXyz);
        double[] t = centroid(targetXyz);
        return new double[] {q[0] - t[0], q[1] - t[1], q[2] - t[2]};
    }
}
