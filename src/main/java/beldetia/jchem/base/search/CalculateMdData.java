package beldetia.jchem.base.search;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;

/**
 * Computes the stored form of a molecular descriptor of a molecule.
 */
public class CalculateMdData {

    /**
     * This is a static helper and is never instantiated.
     */
    private CalculateMdData() {
    }

    /**
     * @param type the descriptor type, as stored in the descriptor metadata of the table
     * @param settings the descriptor settings, as stored in the metadata of the table
     * @param molecule the molecule
     * @return the descriptor data to store
     * @throws Exception if the descriptor cannot be created or generated
     */
    public static byte[] calculate(String type, String settings, Molecule molecule) throws Exception {
        // Each call creates a new descriptor, so nothing is shared between calls or threads.
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        // Settings are applied before generate so the stored data matches the table's descriptor
        // settings.
        descriptor.setParameters(settings);
        descriptor.generate(molecule);
        return descriptor.toData();
    }
}
