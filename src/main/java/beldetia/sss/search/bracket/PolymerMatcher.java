package beldetia.sss.search.bracket;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;

/**
 * Matching helpers of polymer (bracketed) structures.
 */
public final class PolymerMatcher {

    private PolymerMatcher() {
    }

    /**
     * @param mol a structure
     * @return its general representation, see {@link #getGeneralRepresentation(Molecule, boolean)}
     */
    public static Molecule getGeneralRepresentation(Molecule mol) {
        return getGeneralRepresentation(mol, false);
    }

    /**
     * The general representation of a polymer: the repeating units drawn once, without their
     * bracket (repetition) information, which screening and fingerprints cannot use. A structure
     * without polymer brackets is its own general representation and is returned as it is.
     *
     * @param mol a structure
     * @param isTarget true if the structure is a search target (kept for symmetry of calls; query
     *        and target are treated alike)
     * @return the general representation; a copy if it differs from the structure
     */
    public static Molecule getGeneralRepresentation(Molecule mol, boolean isTarget) {
        if (mol == null) {
            return null;
        }
        List<Sgroup> sgroups = mol.getContainer().getProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS);
        // Without polymer S-groups the same instance is returned and nothing is copied.
        if (sgroups == null || sgroups.stream().noneMatch(PolymerMatcher::isPolymer)) {
            return mol;
        }
        Molecule copy = mol.clone();
        IAtomContainer c = copy.getContainer();
        List<Sgroup> kept = new ArrayList<>();
        // The list is read from the copy. It is then replaced by a new list rather than edited in
        // place, so the list object read is not modified.
        List<Sgroup> copied = c.getProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS);
        for (Sgroup sg : copied) {
            // Non-polymer S-groups are kept, in their original order.
            if (!isPolymer(sg)) {
                kept.add(sg);
            }
        }
        c.setProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS, kept);
        return copy;
    }

    private static boolean isPolymer(Sgroup sg) {
        SgroupType t = sg.getType();
        // Every polymer-related S-group type is listed. A type missing here would keep its
        // brackets in the general representation.
        return t == SgroupType.CtabStructureRepeatUnit || t == SgroupType.CtabMonomer
                || t == SgroupType.CtabCopolymer || t == SgroupType.CtabCrossLink
                || t == SgroupType.CtabGraft || t == SgroupType.CtabModified
                || t == SgroupType.CtabAnyPolymer;
    }
}
