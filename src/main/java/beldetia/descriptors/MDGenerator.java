package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generates the data of a molecular descriptor from a structure. A generator may be kept in the
 * descriptor's parameters and shared by the descriptors that use them.
 */
public abstract class MDGenerator {

    /**
     * Fills the descriptor with the data describing the molecule.
     *
     * @param m the molecule
     * @param descr the descriptor to fill
     * @return names of the molecule properties (SD tags) the generator added, or null
     * @throws MDGeneratorException if the data cannot be generated
     */
    public abstract String[] generate(Molecule m, MolecularDescriptor descr) throws MDGeneratorException;

    /**
     * Takes a generated descriptor into the statistics of the generator.
     *
     * @param md a generated descriptor
     */
    protected abstract void updateStatistics(MolecularDescriptor md);
}
