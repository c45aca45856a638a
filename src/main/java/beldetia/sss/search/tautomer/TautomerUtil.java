package beldetia.sss.search.tautomer;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Tautomer helpers.
 */
public final class TautomerUtil {

    private TautomerUtil() {
    }

    /**
     * Creates the representative tautomer of a structure, the one compared in tautomer search
     * and hashed for tautomer screening. Tautomers differ in the places of the mobile hydrogens
     * and of double bonds, so the representative here is the skeleton: every bond single and not
     * aromatic, the hydrogens of heteroatoms removed, the hydrogens of carbons, charges and
     * isotopes kept. Tautomers that move hydrogens between heteroatoms give the same skeleton,
     * while structures of different saturation (benzene and cyclohexane) do not.
     *
     * @param mol the structure (not changed)
     * @param options tautomer generation options (not used by the skeleton)
     * @param mode the transformation mode
     * @return the representative tautomer, a new molecule
     */
    public static Molecule createTautomer(Molecule mol, int options, TautomerTransformationMode mode) {
        // Explicit hydrogens become implicit counts first, so the loop below can drop the
        // hydrogens of heteroatoms by setting a count alone.
        IAtomContainer c = AtomContainerManipulator.suppressHydrogens(mol.clone().getContainer());
        // Bond orders and aromaticity are where tautomers differ, so both are flattened on every
        // bond.
        for (IBond b : c.bonds()) {
            b.setOrder(IBond.Order.SINGLE);
            b.setIsAromatic(false);
        }
        for (IAtom a : c.atoms()) {
            a.setIsAromatic(false);
            // Only carbon (atomic number 6) keeps its hydrogens; an atom without an atomic number
            // loses them like a heteroatom.
            if (a.getAtomicNumber() == null || a.getAtomicNumber() != 6) {
                a.setImplicitHydrogenCount(0);
            }
        }
        Molecule result = new Molecule(c);
        // The new molecule is built from the container alone, so the name is carried over here.
        result.setName(mol.getName());
        return result;
    }
}
