/*
 * Stand-in for the chemistry toolkit's atom (not part of this program): wraps a CDK IAtom.
 */
package beldetia.struc;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * An atom of a {@link Molecule}.
 */
public class MolAtom {

    /** The CDK property that holds the set sequence number, so that it travels with clones. */
    static final String SET_SEQ = "beldetia.struc.setSeq";

    private final IAtom atom;
    private Molecule parent;

    /**
     * Creates an atom not yet in a molecule.
     *
     * @param atno the atomic number
     */
    public MolAtom(int atno) {
        this(SilentChemObjectBuilder.getInstance().newAtom(), null);
        atom.setAtomicNumber(atno);
        atom.setSymbol(Elements.ofNumber(atno).symbol());
        atom.setImplicitHydrogenCount(0);
    }

    MolAtom(IAtom atom, Molecule parent) {
        this.atom = atom;
        this.parent = parent;
    }

    /** @return the CDK atom behind this atom */
    public IAtom getIAtom() {
        return atom;
    }

    void setParent(Molecule parent) {
        this.parent = parent;
    }

    public int getAtno() {
        Integer atno = atom.getAtomicNumber();
        return atno == null ? 0 : atno;
    }

    public int getCharge() {
        Integer charge = atom.getFormalCharge();
        return charge == null ? 0 : charge;
    }

    /** @return the mass number, 0 for the natural isotope mix */
    public int getMassno() {
        Integer massno = atom.getMassNumber();
        return massno == null ? 0 : massno;
    }

    public int getImplicitHcount() {
        Integer h = atom.getImplicitHydrogenCount();
        return h == null ? 0 : h;
    }

    public int getBondCount() {
        return parent == null ? 0 : parent.getContainer().getConnectedBondsCount(atom);
    }

    public MolBond getBond(int i) {
        IBond bond = parent.getContainer().getConnectedBondsList(atom).get(i);
        return parent.wrap(bond);
    }

    public MolAtom getLigand(int i) {
        return parent.wrap(parent.getContainer().getConnectedBondsList(atom).get(i).getOther(atom));
    }

    /** Recomputes the implicit hydrogen count from the atom's bonds and charge. */
    public void valenceCheck() {
        if (parent != null) {
            try {
                org.openscience.cdk.tools.CDKHydrogenAdder.getInstance(SilentChemObjectBuilder.getInstance())
                        .addImplicitHydrogens(parent.getContainer(), atom);
            } catch (org.openscience.cdk.exception.CDKException e) {
                // an atom of unknown type keeps its hydrogen count
            }
        }
    }

    /** Removes the query properties of the atom; this stand-in keeps none beyond the element. */
    public void clearQProps() {
    }

    /**
     * @return the atomic numbers of an atom list; null, as this stand-in reads no atom lists
     */
    public int[] getList() {
        return null;
    }

    /** @param setSeq the atom set of the atom, 0 for the default set */
    public void setSetSeq(int setSeq) {
        atom.setProperty(SET_SEQ, setSeq);
    }

    /** @return the atom set of the atom, 0 for the default set */
    public int getSetSeq() {
        Integer setSeq = atom.getProperty(SET_SEQ);
        return setSeq == null ? 0 : setSeq;
    }
}
