/*
 * Stand-in for the chemistry toolkit's R-group molecule (not part of this program): a root
 * structure with R-group definitions. This stand-in reads no R-group definitions, so an
 * RgMolecule is a plain structure that is its own root and has no R-groups.
 */
package beldetia.struc;

/**
 * An R-group (Markush) molecule without R-group definitions.
 */
public class RgMolecule extends Molecule {

    public RgMolecule() {
    }

    /** @return the root structure: the molecule itself */
    public Molecule getRoot() {
        return this;
    }

    /** @return the number of R-groups: 0 */
    public int getRgroupCount() {
        return 0;
    }

    /**
     * @param i an R-group index
     * @return never: there are no R-groups
     * @throws IndexOutOfBoundsException always
     */
    public int getRlogic(int i) {
        throw new IndexOutOfBoundsException("No R-group " + i);
    }

    /**
     * @throws IndexOutOfBoundsException always: there are no R-groups
     */
    public void setRlogic(int i, int logic) {
        throw new IndexOutOfBoundsException("No R-group " + i);
    }

    /**
     * @throws IndexOutOfBoundsException always: there are no R-groups
     */
    public void setRlogicRange(int i, String range) {
        throw new IndexOutOfBoundsException("No R-group " + i);
    }
}
