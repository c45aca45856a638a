package beldetia.descriptors;

/**
 * Copies the float values of the descriptors of an MDSet, for the hypothesis generators.
 */
final class HypothesisValues {

    private HypothesisValues() {
    }

    /**
     * @param set an MDSet
     * @return the float values of each descriptor of the set
     */
    static float[][] of(MDSet set) {
        float[][] values = new float[set.size()][];
        for (int d = 0; d < values.length; d++) {
            values[d] = set.getDescriptor(d).toFloatArray();
        }
        return values;
    }
}
