package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generator for {@link beldetia.descriptors.MarkushDescriptor}, used by
 * {@link beldetia.descriptors.MarkushDescriptorParameters}.
 */
public class MarkushDescriptorGenerator extends MDGenerator {
    /**
     * Generates the target screen data of the given Markush descriptor from the structure.
     *
     * @param m
     * @param descr
     * @return the result of {@link MarkushDescriptor#generate(Molecule)}
     * @throws MDGeneratorException
     */
    public String[] generate(Molecule m, MolecularDescriptor descr) throws MDGeneratorException {
        // The cast throws ClassCastException for any descriptor that is not a MarkushDescriptor.
        // The result is always null, because the data is kept inside the descriptor.
        return ((MarkushDescriptor) descr).generate(m);
    }

    /**
     * Markush screens keep no statistics.
     */
    protected void updateStatistics(MolecularDescriptor md) {
        // Do nothing
    }

}
