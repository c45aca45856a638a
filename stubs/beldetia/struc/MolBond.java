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
    private static final int AROMATIC = 4;

    /** The bits of the flags that hold the type. */
    private static final int TYPE_MASK = 15;

    private final IBond bond;
    private Molecule parent;
    private int queryFlags;
    private String querystr;

    /**
     * Creates a single bond between two atoms.
     */
    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, 1);
    }

    /**
     * Creates a bond between two atoms.
     *
     * @param flags the type in the lowest 4 bits (1, 2, 3, or 4 for aromatic), query flags above
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int flags) {
        this(SilentChemObjectBuilder.getInstance().newInstance(IBond.class, atom1.getIAtom(), atom2.getIAtom()), null);
        setFlags(flags, ~0);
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

    /** @return the type in the lowest 4 bits, the query flags above */
    public int getFlags() {
        return (queryFlags & ~TYPE_MASK) | getType();
    }

    /**
     * Sets the flag bits selected by the mask.
     *
     * @param value the new bits
     * @param mask  the bits to set
     */
    public void setFlags(int value, int mask) {
        queryFlags = (queryFlags & ~mask) | (value & mask);
        if ((mask & TYPE_MASK) != 0) {
            setType(queryFlags & TYPE_MASK);
        }
    }

    /** @return the query string, or null for a bond without one */
    public String getQuerystr() {
        return querystr;
    }

    void setQuerystrValue(String querystr) {
        this.querystr = querystr;
    }

    /** @param setSeq the bond set of the bond, 0 for the default set */
    public void setSetSeq(int setSeq) {
        bond.setProperty(MolAtom.SET_SEQ, setSeq);
    }

    /** @return the bond set of the bond, 0 for the default set */
    public int getSetSeq() {
        Integer setSeq = bond.getProperty(MolAtom.SET_SEQ);
        return setSeq == null ? 0 : setSeq;
    }

    private void setType(int type) {
        if (type == AROMATIC) {
            bond.setIsAromatic(true);
            bond.setOrder(IBond.Order.SINGLE);
        } else {
            bond.setIsAromatic(false);
            bond.setOrder(type == 3 ? IBond.Order.TRIPLE : type == 2 ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
        }
    }
}
