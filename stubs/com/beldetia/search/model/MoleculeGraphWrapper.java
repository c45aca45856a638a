/*
 * Stand-in for the chemistry toolkit's search-model wrapper of a molecule (not part of this
 * program).
 */
package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A molecule as the search sees it.
 */
public class MoleculeGraphWrapper extends ChemicalStructure {

    /**
     * @param molecule the molecule
     */
    public MoleculeGraphWrapper(Molecule molecule) {
        super(molecule);
    }
}
