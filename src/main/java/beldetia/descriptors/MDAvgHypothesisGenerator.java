package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates hypotheses by averaging MDSet objects componentwise: each coordinate of each
 * descriptor of the result is the mean of that coordinate over the added sets. The values are
 * copied when added, so the added sets may be reused by the caller.
 */
public class MDAvgHypothesisGenerator implements MDHypothesisGenerator {

    private MDSet template = null;
    private final List<float[][]> messages = new ArrayList<float[][]>();

    /**
     * Adds a set to the average.
     *
     * @param message the set; it must have the descriptors of the first set added
     */
    @Override
    public void add(MDSet message) {
        if (template == null) {
            template = new MDSet(message);
        }
        messages.add(HypothesisValues.of(message));
    }

    /**
     * @return a new set holding the averages
     * @throws RuntimeException if nothing was added
     */
    @Override
    public MDSet generate() {
        if (template == null) {
            throw new RuntimeException("Bad usage. No components have been added yet.");
        }
        MDSet result = new MDSet(template);
        for (int d = 0; d < result.size(); d++) {
            float[] avg = new float[messages.get(0)[d].length];
            for (float[][] m : messages) {
                for (int i = 0; i < avg.length; i++) {
                    avg[i] += m[d][i];
                }
            }
            for (int i = 0; i < avg.length; i++) {
                avg[i] /= messages.size();
            }
            result.getDescriptor(d).fromFloatArray(avg);
        }
        return result;
    }

    /**
     * @return "Average"
     */
    @Override
    public String getTypeName() {
        return "Average";
    }
}
