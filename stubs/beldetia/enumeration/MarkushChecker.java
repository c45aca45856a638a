/*
 * Plain stand-in for the chemistry toolkit's Markush checks (not part of this program): finds
 * R-group atoms and repeating units in the CDK structure behind a molecule.
 */
package beldetia.enumeration;

import java.util.List;
import java.util.regex.Pattern;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;

import beldetia.struc.Molecule;

/**
 * Tells whether a molecule is a Markush structure.
 */
public final class MarkushChecker {

    /** Labels of R-group atoms: "R", "R#", "R1", "R12", ... */
    private static final Pattern RGROUP_LABEL = Pattern.compile("R(#|\\d*)");

    private MarkushChecker() {
    }

    /**
     * @param mol a molecule
     * @return whether it has R-group atoms, repeating units or link nodes
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return containsMarkushQueryAtom(mol) || containsRepeatingUnit(mol) || containsLinkNode(mol);
    }

    /**
     * @param mol a molecule
     * @return whether an atom is an R-group atom
     */
    public static boolean containsMarkushQueryAtom(Molecule mol) {
        for (IAtom atom : mol.getContainer().atoms()) {
            if (atom instanceof IPseudoAtom) {
                String label = ((IPseudoAtom) atom).getLabel();
                if (label != null && RGROUP_LABEL.matcher(label).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param mol a molecule
     * @return whether it has a structure repeat unit (SRU) group
     */
    public static boolean containsRepeatingUnit(Molecule mol) {
        List<Sgroup> sgroups = mol.getContainer().getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (Sgroup sgroup : sgroups) {
                if (sgroup.getType() == SgroupType.CtabStructureRepeatUnit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Link nodes are not kept in the CDK structure, so none is found.
     *
     * @param mol a molecule
     * @return false
     */
    public static boolean containsLinkNode(Molecule mol) {
        return false;
    }
}
