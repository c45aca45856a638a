package beldetia.sss.screen.composite;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;

/**
 * Descriptor screening on byte arrays. The descriptor of a structure (32 bytes) counts its atoms
 * of each element: index = atomic number for helium to gallium, index 31 for all heavier
 * elements together; counts are capped at 127; hydrogens and atoms without a fixed element, such
 * as query atoms, are not counted. A target passes when it has at least as many atoms in each
 * count as the query.
 */
public class CompositeScreenHandlerBytes {

    /** Descriptor length in bytes. */
    private static final int LENGTH = 32;

    /**
     * @param mol a target structure
     * @return its descriptor
     */
    public byte[] generateTargetDescriptor(Molecule mol) {
        return countElements(mol);
    }

    /**
     * @param mol a query structure
     * @param options the screen options
     * @return its descriptor
     */
    public byte[] generateQueryDescriptor(Molecule mol, ScreenOptions options) {
        return countElements(mol);
    }

    /**
     * @param queryDescriptor the query descriptor
     * @param targetDescriptor a target descriptor
     * @param options the screen options
     * @return false if the target cannot hold the query
     */
    public boolean accept(byte[] queryDescriptor, byte[] targetDescriptor, ScreenOptions options) {
        int n = Math.min(queryDescriptor.length, targetDescriptor.length);
        for (int i = 0; i < n; i++) {
            // A signed comparison works here because counts from countElements never exceed 127,
            // so no byte is negative.
            if (queryDescriptor[i] > targetDescriptor[i]) {
                return false;
            }
        }
        // Query bytes past the target's length must be zero; extra target bytes are ignored.
        for (int i = n; i < queryDescriptor.length; i++) {
            if (queryDescriptor[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Narrows the first query descriptor to what it has in common with the second, so it accepts
     * every target that either accepts.
     *
     * @param descriptor the descriptor to change
     * @param other the other descriptor
     */
    public void intersect(byte[] descriptor, byte[] other) {
        for (int i = 0; i < descriptor.length; i++) {
            // Bytes missing from other count as 0; e.g. {3, 1} with {2, 4} gives {2, 1}.
            descriptor[i] = (byte) Math.min(descriptor[i], i < other.length ? other[i] : 0);
        }
    }

    private static byte[] countElements(Molecule mol) {
        byte[] d = new byte[LENGTH];
        for (IAtom a : mol.getContainer().atoms()) {
            Integer z = a.getAtomicNumber();
            // Hydrogen (1), atomic number 0 or unset, and query atoms are skipped, so slots 0 and
            // 1 stay zero.
            if (a instanceof IQueryAtom || z == null || z <= 1) {
                continue;
            }
            // Atomic numbers 31 and above share slot 31: both gallium and iodine (53) land there.
            int slot = Math.min(z, LENGTH - 1);
            // Counts saturate at 127: a target with 200 carbons and a query with 150 both store
            // 127, so the query still passes.
            if (d[slot] < Byte.MAX_VALUE) {
                d[slot]++;
            }
        }
        return d;
    }
}
