/*
 * Stand-in for the chemistry toolkit's factory of molecules prepared for 3D alignment (not part
 * of this program).
 */
package beldetia.marvin.alignment;

import java.util.concurrent.atomic.AtomicInteger;

import beldetia.struc.Molecule;

/**
 * Prepares molecules for 3D alignment. Each prepared molecule gets the next identifier of the
 * run, starting at 1.
 */
public class AlignmentMoleculeFactory {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private Molecule result;

    /** The plain overlay compares heavy atoms alike, so the scheme changes nothing. */
    public void setColor(AlignmentProperties.ColoringScheme scheme) {
    }

    /** The plain overlay uses no distance ranges, so the flag changes nothing. */
    public void setGenerateDistanceRanges(boolean generate) {
    }

    /**
     * @param m       a molecule with 3D coordinates
     * @param freedom how the molecule may move; the plain overlay only translates, so it changes
     *                nothing
     * @return the prepared molecule (it holds a copy of m)
     */
    public AlignmentMolecule create(Molecule m, AlignmentProperties.DegreeOfFreedomType freedom) {
        result = m.clone();
        return new AlignmentMolecule(result, NEXT_ID.getAndIncrement());
    }

    /** @return the molecule last prepared */
    public Molecule getResultMolecule() {
        return result;
    }
}
