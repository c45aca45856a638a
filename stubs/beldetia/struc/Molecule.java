/*
 * Stand-in for the chemistry toolkit's molecule (not part of this program): a small working
 * replacement that keeps the structure in a CDK IAtomContainer.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A molecule: atoms, bonds, a name and named properties (the SD fields of a file).
 */
public class Molecule extends MoleculeGraph implements Cloneable {

    /** The aromaticity model used by {@link #aromatize()}. */
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private IAtomContainer container;
    private Map<IAtom, MolAtom> atoms = new IdentityHashMap<>();
    private Map<IBond, MolBond> bonds = new IdentityHashMap<>();
    private Map<String, Object> properties = new LinkedHashMap<>();
    private String inputFormat;
    private boolean absStereo;
    private Map<Integer, Integer> atomSetRGB = new LinkedHashMap<>();
    private Map<Integer, Integer> bondSetRGB = new LinkedHashMap<>();
    private List<Object> documentObjects = new ArrayList<>();

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /**
     * Wraps a CDK structure. Its title becomes the name.
     *
     * @param container the structure
     */
    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    /** @return the CDK structure behind this molecule */
    public IAtomContainer getContainer() {
        return container;
    }

    /** Replaces the CDK structure behind this molecule (for subclasses that rebuild it). */
    void setContainer(IAtomContainer container) {
        this.container = container;
        atoms = new IdentityHashMap<>();
        bonds = new IdentityHashMap<>();
    }

    /** @return the graph of the whole structure; a structure without R-groups is its own union */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    Map<Integer, Integer> atomSetRGB() {
        return atomSetRGB;
    }

    Map<Integer, Integer> bondSetRGB() {
        return bondSetRGB;
    }

    List<Object> documentObjects() {
        return documentObjects;
    }

    public String getName() {
        Object title = container.getProperty(CDKConstants.TITLE);
        return title == null ? "" : title.toString();
    }

    public void setName(String name) {
        container.setProperty(CDKConstants.TITLE, name);
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    @Override
    public int getAtomCount() {
        return container.getAtomCount();
    }

    @Override
    public int getBondCount() {
        return container.getBondCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return wrap(container.getAtom(i));
    }

    @Override
    public MolBond getBond(int i) {
        return wrap(container.getBond(i));
    }

    MolAtom wrap(IAtom atom) {
        return atoms.computeIfAbsent(atom, a -> new MolAtom(a, this));
    }

    MolBond wrap(IBond bond) {
        return bonds.computeIfAbsent(bond, b -> b instanceof org.openscience.cdk.isomorphism.matchers.IQueryBond
                ? new QueryBond(b, this) : new MolBond(b, this));
    }

    public void add(MolAtom atom) {
        container.addAtom(atom.getIAtom());
        atom.setParent(this);
        atoms.put(container.getAtom(container.getAtomCount() - 1), atom);
    }

    public void add(MolBond bond) {
        container.addBond(bond.getIBond());
        bond.setParent(this);
        bonds.put(container.getBond(container.getBondCount() - 1), bond);
    }

    public void removeAtom(MolAtom atom) {
        IAtom a = container.getAtom(container.indexOf(atom.getIAtom()));
        container.removeAtom(a);
        atoms.remove(a);
    }

    public void removeBond(int i) {
        bonds.remove(container.removeBond(i));
    }

    /** Perceives aromaticity. */
    public void aromatize() {
        if (isQuery()) {
            // a query keeps the aromaticity its atoms and bonds were given
            return;
        }
        try {
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(container);
            AROMATICITY.apply(container);
        } catch (CDKException e) {
            // a structure whose atoms have no known type keeps its bonds as they are
        }
    }

    /** Perceives aromaticity; one model serves every method code. */
    public void aromatize(int method) {
        aromatize();
    }

    /** Nothing is cached beyond CDK's own state. */
    public void clearCachedInfo(int what) {
    }

    /**
     * @return 3 if every atom has 3D coordinates, 2 if every atom has 2D coordinates, 0 otherwise
     */
    public int getDim() {
        if (container.getAtomCount() == 0) {
            return 0;
        }
        boolean all3d = true;
        boolean all2d = true;
        boolean nonZero = false;
        for (IAtom a : container.atoms()) {
            all3d &= a.getPoint3d() != null;
            all2d &= a.getPoint2d() != null;
            nonZero |= a.getPoint2d() != null && (a.getPoint2d().x != 0 || a.getPoint2d().y != 0);
        }
        return all3d ? 3 : (all2d && (nonZero || container.getAtomCount() == 1)) ? 2 : 0;
    }

    /** @return the molecular formula in Hill order */
    public String getFormula() {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(elementAtoms()));
    }

    /** @return the average molecular mass */
    public double getMass() {
        return AtomContainerManipulator.getMass(elementAtoms(), AtomContainerManipulator.MolWeight);
    }

    /** @return the monoisotopic mass */
    public double getExactMass() {
        return AtomContainerManipulator.getMass(elementAtoms(), AtomContainerManipulator.MonoIsotopic);
    }

    /** The atoms with an element: query atoms of a SMARTS structure (no atomic number) are left out. */
    private IAtomContainer elementAtoms() {
        IAtomContainer atoms = null;
        for (IAtom a : container.atoms()) {
            if (a.getAtomicNumber() == null && atoms == null) {
                atoms = SilentChemObjectBuilder.getInstance().newAtomContainer();
                for (IAtom b : container.atoms()) {
                    if (b.getAtomicNumber() != null) {
                        atoms.addAtom(b);
                    }
                }
            }
        }
        return atoms == null ? container : atoms;
    }

    /** @return the disconnected fragments, as separate molecules */
    public Molecule[] convertToFrags() {
        IAtomContainerSet parts = ConnectivityChecker.partitionIntoMolecules(container);
        List<Molecule> frags = new ArrayList<>();
        for (IAtomContainer part : parts.atomContainers()) {
            frags.add(new Molecule(part));
        }
        return frags.toArray(new Molecule[0]);
    }

    /** @return the number of disconnected fragments; every fragment kind counts alike */
    public int getFragCount(int kind) {
        return container.getAtomCount() == 0 ? 0 : ConnectivityChecker.partitionIntoMolecules(container).getAtomContainerCount();
    }

    /** @return true when an atom or bond carries a query feature */
    public boolean isQuery() {
        return isQuery(container);
    }

    /** @return true when an atom or bond of the structure carries a query feature */
    public static boolean isQuery(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            if (a instanceof org.openscience.cdk.isomorphism.matchers.IQueryAtom) {
                return true;
            }
        }
        for (IBond b : c.bonds()) {
            if (b instanceof org.openscience.cdk.isomorphism.matchers.IQueryBond) {
                return true;
            }
        }
        return false;
    }

    /** @return true for a reaction */
    public boolean isReaction() {
        return false;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean absStereo) {
        this.absStereo = absStereo;
    }

    public void setAbsStereo(Boolean absStereo) {
        this.absStereo = absStereo != null && absStereo;
    }

    /** @return the value of a property as a string, or null */
    public String getProperty(String key) {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    /** Sets a property; null removes it. */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void clearProperties() {
        properties.clear();
    }

    /** @return the property container */
    public MPropertyContainer properties() {
        return new MPropertyContainer(properties);
    }

    @Override
    public Molecule clone() {
        try {
            Molecule copy = (Molecule) super.clone();
            copy.container = container.clone();
            copy.properties = new LinkedHashMap<>(properties);
            copy.atoms = new IdentityHashMap<>();
            copy.bonds = new IdentityHashMap<>();
            copy.atomSetRGB = new LinkedHashMap<>(atomSetRGB);
            copy.bondSetRGB = new LinkedHashMap<>(bondSetRGB);
            copy.documentObjects = new ArrayList<>(documentObjects);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Molecule cloneMoleculeWithDocument() {
        return clone();
    }

    @Override
    public String toString() {
        return getFormula();
    }
}
