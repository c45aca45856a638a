/*
 * Stand-in for the chemistry toolkit's search-model structure (not part of this program).
 */
package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A structure as the search sees it.
 */
public abstract class ChemicalStructure {

    private final Molecule molecule;

    /**
     * @param molecule the structure
     */
    protected ChemicalStructure(Molecule molecule) {
        this.molecule = molecule;
    }

    /** @return the structure as a molecule */
    public Molecule asMolecule() {
        return molecule;
    }

    /** @return the number of atoms */
    public int getNodeCount() {
        return molecule.getAtomCount();
    }
}
