/*
 * Stand-in for the chemistry toolkit's molecule document (not part of this program): holds the
 * display data of a molecule, here the colours of atom and bond sets, structures drawn beside it
 * and rectangles and text boxes.
 */
package beldetia.struc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The document of a molecule. Atom and bond set colours and the other objects of the document are
 * kept with the molecule (they travel with its clones); the MRV writer writes them.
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

    /** Adds a structure drawn beside the molecule. */
    public void addStructure(Molecule structure) {
        mol.documentObjects().add(structure);
    }

    /** Adds a rectangle, or with text a text box, from corner (x1, y1) to corner (x2, y2). */
    public void addRectangle(String text, double x1, double y1, double x2, double y2) {
        mol.documentObjects().add(new Rectangle(text, x1, y1, x2, y2));
    }

    /** @return the structures ({@link Molecule}) and {@link Rectangle}s added, in the order added */
    public List<Object> getObjects() {
        return Collections.unmodifiableList(mol.documentObjects());
    }

    /** A rectangle drawn in the document; with text, a text box. */
    public static final class Rectangle {
        /** the text, or null */
        public final String text;
        /** the corners */
        public final double x1, y1, x2, y2;

        Rectangle(String text, double x1, double y1, double x2, double y2) {
            this.text = text;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
