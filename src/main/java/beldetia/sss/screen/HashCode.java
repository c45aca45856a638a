package beldetia.sss.screen;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;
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
        // A query whose SMARTS is plain SMILES, such as CCO, is hashed as that structure, so it
        // hashes like the same structure stored normally.
        IAtomContainer plain = plainForm(mol.getContainer());
        if (plain != null) {
            mol = new Molecule(plain);
        }
        try {
            // Hydrogens are suppressed after standardizing, so explicit and implicit hydrogens
            // give the same SMILES.
            IAtomContainer c = AtomContainerManipulator.suppressHydrogens(
                    ScreenMol.standardizeMolecule(mol).getContainer());
            // Absolute SMILES is canonical and keeps isotopes and stereo, so stereoisomers hash
            // apart.
            return new SmilesGenerator(SmiFlavor.Absolute | SmiFlavor.UseAromaticSymbols).create(c).hashCode();
        } catch (CDKException | RuntimeException e) {
            // No canonical form: the formula still separates most structures.
            return mol.getFormula().hashCode();
        }
    }

    /**
     * A query structure (read as SMARTS) that uses SMILES syntax only, such as a query table's
     * {@code CCO}, stands for the structure of that SMILES.
     *
     * @param c a structure
     * @return the plain structure of its SMARTS, or null if it is no query structure or its SMARTS
     *         is no SMILES
     */
    public static IAtomContainer plainForm(IAtomContainer c) {
        boolean query = false;
        for (IAtom a : c.atoms()) {
            // There is no early exit: one query atom anywhere makes the whole container a query.
            query |= a instanceof IQueryAtom;
        }
        if (!query) {
            return null;
        }
        try {
            return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(Smarts.generate(c));
        } catch (CDKException | RuntimeException e) {
            return null;
        }
    }
}
