/*
 * Stand-in for the chemistry toolkit's ring search (not part of this program): ring perception
 * is handed to CDK's Cycles.
 */
package beldetia.core.calculations;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.Intractable;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import beldetia.struc.Molecule;

/**
 * Finds all rings of a molecule up to a size, and sorts them into aromatic and aliphatic rings.
 */
public class FindAllRings {

    private IAtomContainer graph;
    private int[][] rings = new int[0][];
    private boolean limitReached;

    /** @param mol the molecule whose rings are searched */
    public void setGraph(Molecule mol) {
        this.graph = mol.getContainer();
        this.rings = new int[0][];
        this.limitReached = false;
    }

    /**
     * Finds the rings of the molecule set.
     *
     * @param maxRingSize the largest ring size searched
     * @param unused1     a search flag; this stand-in has one search, so it changes nothing
     * @param unused2     a search setting; this stand-in has one search, so it changes nothing
     * @param limit       a limit of the search; CDK's own limit of the ring enumeration applies
     *                    instead: where a ring system holds too many cycles, only its relevant
     *                    rings are reported and {@link #calculationLimitReached()} answers true
     */
    public void startRingSearch(int maxRingSize, boolean unused1, int unused2, int limit) {
        limitReached = false;
        Cycles cycles;
        try {
            cycles = Cycles.all(maxRingSize).find(graph);
        } catch (Intractable e) {
            limitReached = true;
            cycles = Cycles.relevant(graph);
        }
        List<int[]> found = new ArrayList<>();
        for (int[] path : cycles.paths()) {
            int n = path.length - 1; // a path ends where it starts
            if (n <= maxRingSize) {
                int[] ring = new int[n];
                System.arraycopy(path, 0, ring, 0, n);
                found.add(ring);
            }
        }
        rings = found.toArray(new int[0][]);
    }

    /** @return true if the last search gave up before finding every ring */
    public boolean calculationLimitReached() {
        return limitReached;
    }

    /**
     * @return the rings as atom indices in ring order: element 0 holds the aromatic rings (every
     *         bond aromatic), element 1 the others
     */
    public int[][][] getAromaticAndAliphaticRings() {
        List<int[]> aromatic = new ArrayList<>();
        List<int[]> aliphatic = new ArrayList<>();
        for (int[] ring : rings) {
            boolean arom = true;
            for (int i = 0; i < ring.length && arom; ++i) {
                IBond b = graph.getBond(graph.getAtom(ring[i]), graph.getAtom(ring[(i + 1) % ring.length]));
                arom = b != null && b.isAromatic();
            }
            (arom ? aromatic : aliphatic).add(ring);
        }
        return new int[][][] {aromatic.toArray(new int[0][]), aliphatic.toArray(new int[0][])};
    }
}
