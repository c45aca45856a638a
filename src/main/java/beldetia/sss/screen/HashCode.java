package beldetia.sss.screen;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Hash code of a structure for duplicate screening: equal structures (equal canonical absolute
 * SMILES, hydrogens implicit) have equal hash codes.
 */
public class HashCode {

    /**
     * @param mol the structure
     * @return its hash code
     */
    public int getHashCode(Molecule mol) {
        try {
            IAtomContainer c = AtomContainerManipulator.suppressHydrogens(
                    ScreenMol.standardizeMolecule(mol).getContainer());
            return new SmilesGenerator(SmiFlavor.Absolute | SmiFlavor.UseAromaticSymbols).create(c).hashCode();
        } catch (CDKException | RuntimeException e) {
            // No canonical form: the formula still separates most structures.
            return mol.getFormula().hashCode();
        }
    }
}
