/*
 * Stand-in for the chemistry toolkit's Chemical Terms evaluation context (not part of this
 * program): the molecule an expression is evaluated on.
 */
package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * The molecule Chemical Terms expressions are evaluated on.
 */
public class MolContext {

    private Molecule molecule;

    /**
     * @param molecule the molecule the next evaluations refer to
     */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /** @return the molecule set last, or null */
    public Molecule getMolecule() {
        return molecule;
    }
}
