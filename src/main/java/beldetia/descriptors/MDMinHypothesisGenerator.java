package beldetia.descriptors;

/**
 * Generates hypotheses by finding the componentwise minimum of some MDSet objects.
 * For each i-th component, the resulting descriptor contains the minimums of each coordinates.
 *
 */
public class MDMinHypothesisGenerator implements MDHypothesisGenerator {

    /**
     * Stays null until the first add. generate() refuses to run while it is null.
     */
    private MDSet hypothesisMD = null;

    /**
   	 * Adds a component to the componentwise minimum. For each descriptor included in this element of the MDSet, the minimum of each coordinate is calculated with previous added sets.
     *
     * @param hypothesisComponent the component to be added
     */
   @Override
    public void add(MDSet hypothesisComponent) {
        if (hypothesisMD == null) {
            // The first component is copied, so later minimum updates never change the caller's
            // MDSet.
            hypothesisMD = new MDSet(hypothesisComponent);
        } else {
            // For every MolecularDescriptor object in the MDSet object
            for (int d = 0; d < hypothesisMD.size(); d++) {
                // For each coordinate of the float array of the MolecularDescriptors
                intersectDescriptors(hypothesisMD.getDescriptor(d), hypothesisComponent.getDescriptor(d));
            }
        }
    }

    /**
     * After adding elements to the minimum, the resulting MDSet can be queried by this method.
     *
     * @return resulting MDSet
     */
   @Override
    public MDSet generate() {
        if (hypothesisMD == null) {
            throw new RuntimeException("Bad usage. No components have been added yet.");
        }
        // Returns the internal set itself, so any later add also changes the object returned here.
        return hypothesisMD;
    }

    /**
   	 * Returns with the short name of this hypothesis type ("Minimum")
     * @return A short String describing this hypothesis type ("Minimum")
     */
   @Override
    public String getTypeName() {
        return "Minimum";
    }


    /**
     * Takes the coordinatewise minimum into d1; d2 must have at least as many coordinates.
     * Example: [3,1,4] and [2,5,4] give [2,1,4].
     */
    private void intersectDescriptors(MolecularDescriptor d1, MolecularDescriptor d2) {
        float[] a = d1.toFloatArray();
        float[] b = d2.toFloatArray();
        for (int i = 0; i < a.length; i++) {
            a[i] = Math.min(a[i], b[i]);
        }
        d1.fromFloatArray(a);
    }
}
