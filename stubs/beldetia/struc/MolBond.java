/*
 * Stand-in for the chemistry toolkit's bond (not part of this program): wraps a CDK IBond.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A bond of a {@link Molecule}. Its type is the bond order: 1, 2, 3, or 4 for aromatic.
 */
public class MolBond {

    /** Type of an aromatic bond. */
    public static final int AROMATIC = 4;

    private final IBond bond;
    private Molecule parent;

    /**
     * Creates a single bond between two atoms.
     */
    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, 1);
    }

    /**
     * Creates a bond of the given type between two atoms.
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this(SilentChemObjectBuilder.getInstance().newInstance(IBond.class, atom1.getIAtom(), atom2.getIAtom()), null);
        setType(type);
    }

    MolBond(IBond bond, Molecule parent) {
        this.bond = bond;
        this.parent = parent;
    }

    /** @return the CDK bond behind this bond */
    public IBond getIBond() {
        return bond;
    }

    void setParent(Molecule parent) {
        this.parent = parent;
    }

    public MolAtom getAtom1() {
        return parent.wrap(bond.getBegin());
    }

    public MolAtom getAtom2() {
        return parent.wrap(bond.getEnd());
    }

    public int getType() {
        if (bond.isAromatic()) {
            return AROMATIC;
        }
        return bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET ? 0 : bond.getOrder().numeric();
    }

    public void setType(int type) {
        if (type == AROMATIC) {
            bond.setIsAromatic(true);
            bond.setOrder(IBond.Order.SINGLE);
        } else {
            bond.setOrder(type == 3 ? IBond.Order.TRIPLE : type == 2 ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
        }
    }
}
