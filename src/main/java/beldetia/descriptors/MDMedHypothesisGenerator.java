package beldetia.descriptors;

import java.util.Arrays;

/**
 * Generates hypotheses by taking the componentwise median of MDSet objects: each coordinate of
 * each descriptor of the result is the median of that coordinate over the added sets (the mean of
 * the two middle values for an even count). With a zero percentage threshold set, a coordinate
 * that is 0 in at least that percentage of the sets is 0, and otherwise the median of its
 * non-zero values.
 */
public class MDMedHypothesisGenerator extends ComponentwiseHypothesisGenerator {

    /**
     * A threshold of 0 or less turns zero counting off, and zeros then enter the median like any
     * other value.
     */
    private float zeroPercentageThreshold = -1;

    /**
     * Sets the zero percentage threshold.
     *
     * @param threshold percentage in (0, 100]
     */
    public void setZeroPercentageThreshold(float threshold) {
        this.zeroPercentageThreshold = threshold;
    }

    /**
     * @return the medians of the coordinates of the descriptor
     */
    @Override
    float[] combine(int d, int length) {
        int n = messages.size();
        float[] med = new float[length];
        float[] values = new float[n];
        for (int i = 0; i < med.length; i++) {
            int k = 0;
            int zeros = 0;
            for (float[][] m : messages) {
                float v = m[d][i];
                if (zeroPercentageThreshold > 0 && v == 0) {
                    zeros++;
                } else {
                    values[k++] = v;
                }
            }
            // Threshold 50: values 0, 0, 3, 5 are 50 percent zeros, so 0; values 0, 3, 5, 7 give
            // the median of 3, 5, 7, which is 5. k is 0 only with no sets or with every value
            // counted as a zero.
            if (k == 0 || (zeroPercentageThreshold > 0 && 100f * zeros / n >= zeroPercentageThreshold)) {
                med[i] = 0;
            } else {
                med[i] = median(values, k);
            }
        }
        return med;
    }

    private static float median(float[] values, int count) {
        // values keeps stale entries past count from earlier coordinates, so only the first count
        // are copied and sorted.
        float[] v = Arrays.copyOf(values, count);
        Arrays.sort(v);
        return count % 2 == 1 ? v[count / 2] : (v[count / 2 - 1] + v[count / 2]) / 2;
    }

    /**
     * @return "Median"
     */
    @Override
    public String getTypeName() {
        return "Median";
    }
}
