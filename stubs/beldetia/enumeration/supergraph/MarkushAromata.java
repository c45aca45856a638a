/*
 * Plain stand-in for the chemistry toolkit's Markush aromatisation (not part of this program):
 * aromatises the structure as an ordinary molecule.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * Aromatisation of Markush structures.
 */
public class MarkushAromata {

    /**
     * @param mol the molecule, aromatised in place
     */
    public void aromatize(Molecule mol) {
        mol.aromatize();
    }
}
