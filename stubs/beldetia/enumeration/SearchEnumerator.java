/*
 * Plain stand-in for the chemistry toolkit's Markush enumeration for searching (not part of this
 * program). It enumerates nothing: a structure without Markush features enumerates to itself
 * (the same object, once); a Markush structure cannot be enumerated here.
 */
package beldetia.enumeration;

import java.util.NoSuchElementException;

import beldetia.struc.Molecule;

/**
 * Enumerates the molecules a (query) structure stands for.
 */
public class SearchEnumerator {

    private final Molecule mol;
    private final Molecule origMol;
    private boolean done;

    /**
     * @param features the enumeration options (bit set)
     * @param mol the structure to enumerate
     */
    public SearchEnumerator(int features, Molecule mol) {
        this(features, mol, true, false, false);
    }

    /**
     * @param features the enumeration options (bit set)
     * @param mol the structure to enumerate
     * @param query whether the structure is a query (no effect here)
     * @param origNeeded whether each result carries a copy of the original structure
     * @param markushTable whether the targets are Markush structures (no effect here)
     */
    public SearchEnumerator(int features, Molecule mol, boolean query, boolean origNeeded,
            boolean markushTable) {
        this.mol = mol;
        this.origMol = origNeeded ? mol.clone() : null;
    }

    /**
     * This stand-in enumerates no structure into anything but itself.
     *
     * @param mol a structure
     * @param features the enumeration options
     * @return false
     */
    public static boolean isEnumerable(Molecule mol, int features) {
        return false;
    }

    /** @return whether a result is left */
    public boolean hasMoreElements() {
        return !done;
    }

    /**
     * @return the next molecule: the structure itself
     * @throws IllegalArgumentException if the structure is a Markush structure
     * @throws NoSuchElementException if no result is left
     */
    public Molecule nextElement() {
        return nextResult().getMol();
    }

    /**
     * @return the next result: the structure itself
     * @throws IllegalArgumentException if the structure is a Markush structure
     * @throws NoSuchElementException if no result is left
     */
    public EnumeratedMol nextResult() {
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        if (MarkushChecker.isMarkushMolecule(mol)) {
            throw new IllegalArgumentException("Markush structures cannot be enumerated");
        }
        return new EnumeratedMol(mol, origMol);
    }
}
