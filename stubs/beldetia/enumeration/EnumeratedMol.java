/*
 * Plain stand-in for the chemistry toolkit's Markush enumeration result (not part of this
 * program).
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * One enumerated molecule, with the molecule it was enumerated from when that was asked for.
 */
public class EnumeratedMol {

    private final Molecule mol;
    private final Molecule origMol;

    EnumeratedMol(Molecule mol, Molecule origMol) {
        this.mol = mol;
        this.origMol = origMol;
    }

    /** @return the enumerated molecule */
    public Molecule getMol() {
        return mol;
    }

    /** @return a copy of the original molecule, or null if it was not asked for */
    public Molecule getOrigMol() {
        return origMol;
    }
}
