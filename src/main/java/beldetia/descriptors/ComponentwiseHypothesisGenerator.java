package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the hypothesis generators that combine the added MDSet objects coordinate by
 * coordinate. The float values of the descriptors are copied when added, so the added sets may be
 * reused by the caller.
 */
abstract class ComponentwiseHypothesisGenerator implements MDHypothesisGenerator {

    private MDSet template = null;
    /**
     * The float values of each descriptor of each added set
     */
    protected final List<float[][]> messages = new ArrayList<float[][]>();

    /**
     * Adds a set to the hypothesis.
     *
     * @param message the set; it must have the descriptors of the first set added
     */
    @Override
    public void add(MDSet message) {
        if (template == null) {
            // The first set added becomes the template of the result. Later sets only contribute
            // values and must match its layout.
            template = new MDSet(message);
        }
        float[][] values = new float[message.size()][];
        for (int d = 0; d < values.length; d++) {
            values[d] = message.getDescriptor(d).toFloatArray();
        }
        messages.add(values);
    }

    /**
     * @return a new set holding the combined values
     * @throws RuntimeException if nothing was added
     */
    @Override
    public MDSet generate() {
        // Thrown before anything is combined when nothing has been added.
        if (template == null) {
            throw new RuntimeException("Bad usage. No components have been added yet.");
        }
        MDSet result = new MDSet(template);
        for (int d = 0; d < result.size(); d++) {
            // The length comes from the first set, and combine reads that many coordinates from
            // every added set.
            result.getDescriptor(d).fromFloatArray(combine(d, messages.get(0)[d].length));
        }
        return result;
    }

    /**
     * @param d index of the descriptor
     * @param length number of its coordinates
     * @return the combined values of the descriptor over the added sets
     */
    abstract float[] combine(int d, int length);
}
