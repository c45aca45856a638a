package beldetia.sss.screen;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Screening data of a structure: hashed path fingerprints.
 * <p>
 * Every linear path of up to {@code level} bonds, labelled by the element and aromaticity of its
 * atoms and the order of its bonds, sets {@code numberOfOnes} bits chosen by its hash. A
 * substructure has only paths of its superstructures, so its bits are a subset of theirs. Query
 * atoms and bonds (e.g. from SMARTS) have no fixed label: paths through them set no bits. The
 * fingerprint with ring information also has bits for the sizes of the rings given with
 * {@link #setRings(int[][], int[][])}.
 */
public class ScreenMol {

    private static final Logger LOG = Logger.getLogger(ScreenMol.class.getName());

    /**
     * Daylight aromaticity model; Cycles.or falls back to rings of up to six atoms when the full
     * cycle set cannot be computed.
     */
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private final Molecule mol;
    private final int numberOfBytes;
    /**
     * Atom-index arrays in the order added; only their lengths feed the fingerprint.
     */
    private final List<int[]> rings = new ArrayList<>();

    /**
     * @param mol the structure, as returned by {@link #standardizeMolecule(Molecule)}
     * @param numberOfBytes the length of the fingerprints in bytes
     */
    public ScreenMol(Molecule mol, int numberOfBytes) {
        this.mol = mol;
        this.numberOfBytes = numberOfBytes;
    }

    /**
     * @return a copy of the structure prepared for screening: atom types configured, aromaticity
     *         perceived, explicit hydrogens folded into implicit ones
     */
    public static Molecule standardizeMolecule(Molecule mol) {
        return new Molecule(prepare(mol.getContainer()));
    }

    /**
     * @param rings1 rings (atom indexes) of the structure
     * @param rings2 further rings (atom indexes) of the structure
     */
    public void setRings(int[][] rings1, int[][] rings2) {
        // Replaces any earlier rings; null sets and null rings are skipped.
        rings.clear();
        for (int[][] set : new int[][][] {rings1, rings2}) {
            if (set != null) {
                for (int[] ring : set) {
                    if (ring != null) {
                        rings.add(ring);
                    }
                }
            }
        }
    }

    /**
     * @param level the longest path, in bonds
     * @param numberOfOnes bits set per path
     * @return the fingerprint without (index 0) and with (index 1) ring information
     */
    public byte[][] getFingerprints(int level, int numberOfOnes) {
        byte[] fp = new byte[numberOfBytes];
        addPaths(fp, mol.getContainer(), level, numberOfOnes);
        // Cloned after the paths are in, so the ring fingerprint always holds every bit of the
        // plain one.
        byte[] withRings = fp.clone();
        for (int[] ring : rings) {
            // One feature per ring size, e.g. a six-membered ring gives "ring6"; rings of the same
            // size set the same bits.
            setBits(withRings, "ring" + ring.length, numberOfOnes);
        }
        return new byte[][] {fp, withRings};
    }

    /**
     * The hashed path fingerprint of a structure.
     *
     * @param mol the structure
     * @param numberOfBytes the length of the fingerprint in bytes
     * @param level the longest path, in bonds
     * @param numberOfOnes bits set per path
     * @param prepare true to perceive aromaticity and fold explicit hydrogens first (on a copy)
     * @return the fingerprint
     */
    public static byte[] fingerprint(Molecule mol, int numberOfBytes, int level, int numberOfOnes,
            boolean prepare) {
        byte[] fp = new byte[numberOfBytes];
        // With prepare false, the container is fingerprinted as it stands.
        IAtomContainer c = prepare ? prepare(mol.getContainer()) : mol.getContainer();
        addPaths(fp, c, level, numberOfOnes);
        return fp;
    }

    private static IAtomContainer prepare(IAtomContainer original) {
        for (IAtom a : original.atoms()) {
            // Structures with query atoms are returned as they are, not copied, so changes to the
            // result reach the original.
            if (a instanceof IQueryAtom) {
                return original;
            }
        }
        IAtomContainer c;
        try {
            c = original.clone();
            // Kekule orders go in before atom typing, so typing and aromaticity perception never
            // meet aromatic bonds without an order.
            kekulizeAromaticBonds(c);
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(c);
            AROMATICITY.apply(c);
            // Hydrogens are suppressed last, which folds explicit H into implicit counts, so H
            // atoms never become path atoms.
            return AtomContainerManipulator.suppressHydrogens(c);
        } catch (CloneNotSupportedException | CDKException | RuntimeException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Fingerprint of the unprepared structure", e);
            }
            // Any failure falls back to the unchanged original; the partly prepared clone is
            // dropped.
            return original;
        }
    }

    private static void addPaths(byte[] fp, IAtomContainer c, int level, int numberOfOnes) {
        // With an empty fingerprint there is nothing to set, and setBits would take a modulus by
        // zero bits.
        if (fp.length == 0) {
            return;
        }
        // A set, so a path label met many times is hashed only once.
        Set<String> paths = new HashSet<>();
        for (IAtom start : c.atoms()) {
            String label = atomLabel(start);
            if (label != null) {
                // Atoms without a label start no path; the start counts as visited, so a walk
                // never returns to it.
                walk(c, start, new ArrayList<>(List.of(start)), label, level, paths);
            }
        }
        for (String path : paths) {
            setBits(fp, path, numberOfOnes);
        }
    }

    private static void walk(IAtomContainer c, IAtom atom, List<IAtom> visited, String path, int level,
            Set<String> paths) {
        // Every prefix is recorded, so paths of every length from 0 to level bonds are included.
        paths.add(path);
        // visited holds one atom more than the path has bonds: level 2 from C in C-C-O records C,
        // C1C and C1C1O, then stops.
        if (visited.size() > level) {
            return;
        }
        for (IBond b : c.getConnectedBondsList(atom)) {
            IAtom next = b.getOther(atom);
            // Simple paths only: the bond closing a ring back to a visited atom is not taken.
            if (visited.contains(next)) {
                continue;
            }
            String bl = bondLabel(b);
            String al = atomLabel(next);
            // A query bond or query atom ends this branch; other branches still continue.
            if (bl == null || al == null) {
                continue;
            }
            visited.add(next);
            String forward = path + bl + al;
            walk(c, next, visited, forward, level, paths);
            // Removes the atom just added, so sibling branches see the correct visited list.
            visited.remove(visited.size() - 1);
        }
    }

    private static String atomLabel(IAtom a) {
        if (a instanceof IQueryAtom || a.getSymbol() == null) {
            return null;
        }
        // Aromatic atoms are lower case, e.g. "c" for aromatic carbon, so they differ from "C".
        return a.isAromatic() ? a.getSymbol().toLowerCase() : a.getSymbol();
    }

    private static String bondLabel(IBond b) {
        if (b instanceof IQueryBond) {
            return null;
        }
        if (b.isAromatic()) {
            return ":";
        }
        // Aromatic bonds give ":", an unset order gives "?", otherwise the numeric order is used,
        // e.g. "2" for a double bond.
        return b.getOrder() == null ? "?" : String.valueOf(b.getOrder().numeric());
    }

    private static void setBits(byte[] fp, String feature, int numberOfOnes) {
        int bits = fp.length * 8;
        // The int hash is widened and multiplied by a 64-bit odd constant to spread it before
        // mixing.
        long h = feature.hashCode() * 0x9E3779B97F4A7C15L;
        // At least one bit is set per feature, even when numberOfOnes is 0 or negative.
        for (int i = 0; i < Math.max(1, numberOfOnes); i++) {
            h ^= (h >>> 29);
            h *= 0xBF58476D1CE4E5B9L;
            h ^= (h >>> 32);
            // floorMod keeps the index in 0..bits-1 even for negative h; with 64 bytes, bits is
            // 512.
            int bit = (int) Math.floorMod(h, (long) bits);
            // The byte index is bit >> 3 and the bit within it is bit & 7, so bit 13 sets 0x20 in
            // byte 1.
            fp[bit >> 3] |= (byte) (1 << (bit & 7));
        }
    }

    /**
     * Gives aromatic bonds read without a Kekule order (e.g. as the "aromatic" bond type, with no
     * order or all single) a Kekule order, so that aromaticity can be perceived again.
     */
    public static void kekulizeAromaticBonds(IAtomContainer c) throws CDKException {
        boolean aromatic = false;
        for (IBond b : c.bonds()) {
            if (b.isAromatic()) {
                // One double aromatic bond is taken to mean the structure is already kekulized,
                // and nothing is changed.
                if (b.getOrder() == IBond.Order.DOUBLE) {
                    return;
                }
                aromatic = true;
            }
        }
        if (aromatic) {
            for (IBond b : c.bonds()) {
                if (b.isAromatic()) {
                    // All aromatic orders are cleared so that Kekulization assigns them afresh; it
                    // throws CDKException when no Kekule form exists.
                    b.setOrder(IBond.Order.UNSET);
                }
            }
            Kekulization.kekulize(c);
        }
    }
}
