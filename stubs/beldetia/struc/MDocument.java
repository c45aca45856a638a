/*
 * Stand-in for the chemistry toolkit's molecule document (not part of this program): holds the
 * display data of a molecule, here the colours of atom and bond sets.
 */
package beldetia.struc;

import java.util.Collections;
import java.util.Map;

/**
 * The document of a molecule. Atom and bond set colours are kept with the molecule (they travel
 * with its clones); the MRV writer writes them.
 */
public class MDocument {

    private final Molecule mol;

    public MDocument(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Sets the colour of an atom set (the atoms whose set sequence number is {@code set}).
     *
     * @param set the atom set
     * @param rgb the colour, as from {@link java.awt.Color#getRGB()}
     */
    public void setAtomSetRGB(int set, int rgb) {
        mol.atomSetRGB().put(set, rgb);
    }

    /**
     * Sets the colour of a bond set (the bonds whose set sequence number is {@code set}).
     *
     * @param set the bond set
     * @param rgb the colour, as from {@link java.awt.Color#getRGB()}
     */
    public void setBondSetRGB(int set, int rgb) {
        mol.bondSetRGB().put(set, rgb);
    }

    /** @return the colours of the atom sets that have one, by set */
    public Map<Integer, Integer> getAtomSetRGBs() {
        return Collections.unmodifiableMap(mol.atomSetRGB());
    }

    /** @return the colours of the bond sets that have one, by set */
    public Map<Integer, Integer> getBondSetRGBs() {
        return Collections.unmodifiableMap(mol.bondSetRGB());
    }
}
