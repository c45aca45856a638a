package beldetia.descriptors;

/**
 * Generates hypotheses by averaging MDSet objects componentwise: each coordinate of each
 * descriptor of the result is the mean of that coordinate over the added sets.
 */
public class MDAvgHypothesisGenerator extends ComponentwiseHypothesisGenerator {

    /**
     * @return the means of the coordinates of the descriptor
     */
    @Override
    float[] combine(int d, int length) {
        float[] avg = new float[length];
        for (float[][] m : messages) {
            for (int i = 0; i < avg.length; i++) {
                // combine runs only after generate has found a template, so messages is never
                // empty and the division below is never by zero.
                avg[i] += m[d][i];
            }
        }
        for (int i = 0; i < avg.length; i++) {
            // Averages of 0/1 bits are fractions. For example, 1, 1, 0 give 0.667, which
            // ChemicalFingerprint.fromFloatArray sets as 1.
            avg[i] /= messages.size();
        }
        return avg;
    }

    /**
     * @return "Average"
     */
    @Override
    public String getTypeName() {
        return "Average";
    }
}
