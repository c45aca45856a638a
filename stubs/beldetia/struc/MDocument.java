/*
 * Stand-in for the chemistry toolkit's molecule document (not part of this program): holds the
 * display data of a molecule, here the colours of atom sets.
 */
package beldetia.struc;

/**
 * The document of a molecule. Atom-set colours are kept with the molecule (they travel with its
 * clones); no writer of this stand-in draws them.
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
        mol.setAtomSetRGB(set, rgb);
    }
}
