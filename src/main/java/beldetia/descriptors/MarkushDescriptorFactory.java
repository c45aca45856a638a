package beldetia.descriptors;

/**
 * Creates Markush screening descriptors.
 */
public interface MarkushDescriptorFactory {

    /**
     * @return a new Markush descriptor without parameters
     */
    MolecularDescriptor createMarkushDescriptor();
}
