package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.alignment.MolAligner;
import beldetia.marvin.calculations.ElementalAnalyserPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.screen.ScreenMol;
import beldetia.sss.search.extended.util.MolHandlerBase;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;
import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This is a simple Molecule handler class. The operations available through
 * methods of this class usually call <code>beldetia.sss.search.extended.util.MolHandlerBase</code>
 * methods. This class is practical when little functionality is needed. Its usage is
 * recommended against subclassing <code>beldetia.sss.search.extended.util.MolHandlerBase</code>,
 * which usually requires more code.
 *
 */
@PublicApi
public class MolHandler {

    /**
     * Null after the no-argument constructor. Methods that use mol then throw NullPointerException
     * until a molecule is set.
     */
    protected Molecule mol = null;
    protected boolean queryMode = false;
    protected MolAligner molAligner = null;
    /**
     * True while molAligner's pattern is the current mol. Every method that replaces or edits mol
     * clears it, so align sets the pattern again.
     */
    protected boolean molAlignerSet = false;

    /**
     * Constructor.
     */
    public MolHandler() {
        mol = null;
    }

    /**
     * Constructor.
     *
     * @param mol
     */
    public MolHandler(Molecule mol) {
        setMolecule(mol);
    }


    /**
     * Constructor.
     * Initializes molecule from SMILES.
     * Query mode is switched off.
     *
     * @param molecule SMILES
     */
    public MolHandler(String molecule) throws MolFormatException {
        setMolecule(molecule);
    }


    /**
     * Constructor.
     * Initializes molecule from SMILES.
     *
     * @param molecule SMILES
     * @param queryMode query mode (e.g. tautomers, extended queries etc.)
     */
    public MolHandler(String molecule, boolean queryMode) throws MolFormatException {
        // Query mode must be set first, because setMolecule passes it to importMol.
        setQueryMode(queryMode);
        setMolecule(molecule);
    }


    /**
     * Constructor.
     * Initializes molecule from binary format.
     * Query mode is switched off.
     *
     * @param molecule binary molecule
     */
    public MolHandler(byte[] molecule) throws MolFormatException {
        setMolecule(molecule);
    }


    /**
     * Constructor.
     *
     * @param molecule binary molecule (e.g. CDK, CML format)
     * @param queryMode query mode (e.g. tautomers, extended queries etc.)
     */
    public MolHandler(byte[] molecule, boolean queryMode) throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    }


    /**
     * Sets the specified molecule.
     *
     * @param mol
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        this.molAlignerSet = false;
    }


    /**
     * Parses and sets the molecule given as SMILES.
     *
     * @param molecule SMILES
     */
    public void setMolecule(String molecule) throws MolFormatException {
        // The text goes through the same UTF-8 byte import as binary input.
        setMolecule(molecule.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Parses and sets the molecule given in binary format (e.g. mol, sdf, CDK, CML, etc).
     *
     * @param molecule binary molecule (e.g. mol, sdf format)
     */
    public void setMolecule(byte[] molecule) throws MolFormatException {
        // The field is assigned before the null check, so after this exception mol is null and the
        // previous molecule is gone.
        setMolecule(MolHandlerBase.importMol(molecule, queryMode));

        if (mol == null) {
            throw new MolFormatException("Can't read molecule from input.");
        }
    }


    /**
     * Gets the molecule.
     *
     * @return molecule
     */
    public Molecule getMolecule() {
        return mol;
    }


    /**
     * Enables/disables query mode (e.g. tautomers, extended queries etc).
     *
     * @param q queryMode
     */
    public void setQueryMode(boolean q) {
        this.queryMode = q;
    }


    /**
     * Returns the number of atoms in the query molecule.
     *
     * @return number of atoms
     */
    public int getAtomCount() {
        return mol.getAtomCount();
    }


    /**
     * Returns the number of heavy atoms (not equal to hydrogen) in the molecule.
     *
     * @return number of heavy atoms
     */
    public int getHeavyAtomCount() {
        int count = mol.getAtomCount();
        int atCount = 0;

        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);

            // Atomic number 1 counts every hydrogen isotope.
            if (atom.getAtno() != 1) {
                atCount++;
            }
        }
        return atCount;
    }


    /**
     * Adds explicit hydrogens to the molecule.
     */
    public void addHydrogens() {
        Hydrogenize.convertImplicitHToExplicit(mol);
        this.molAlignerSet = false;
    }

    /**
     * Adds explicit hydrogens to non-carbon heavy atoms whose first bond is aromatic.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void addHydrogensToAromaticHeteroAtoms() {
        MolAtom atom;
        MolAtom hydrogen;
        MolBond bond;
        int implicitH;
        // The count is taken once, so hydrogens added in the loop are not visited.
        int count = mol.getAtomCount();

        for (int i = 0; i < count; i++) {
            atom = mol.getAtom(i);

            // Only bond 0 is tested. An atom whose aromatic bonds come later is skipped.
            if (atom.getAtno() != 1 && atom.getAtno() != 6 && atom.getBondCount() > 0 &&
                    atom.getBond(0).getType() == 4) { // aromatic bond
                implicitH = atom.getImplicitHcount();

                for (int j = 0; j < implicitH; j++) {
                    hydrogen = new MolAtom(1);
                    mol.add(hydrogen);
                    bond = new MolBond(atom, hydrogen);
                    mol.add(bond);
                }
                if (implicitH > 0) {
                    // Updates the atom's implicit hydrogen count after the explicit ones are
                    // added.
                    atom.valenceCheck();
                }
            }
        }
        this.molAlignerSet = false;
    }


    /**
     * Removes explicit hydrogens from the molecule.
     * The hydrogen counts are updated.
     */
    public void removeHydrogens() {
        Hydrogenize.convertExplicitHToImplicit(mol);
        this.molAlignerSet = false;
    }


    /**
     * Removes all explicit hydrogen atoms bound to carbons.
     * <p>
     * This procedure is performed for screening molecules when
     * hydrogen atoms bound to other than carbon atoms are kept.
     */
    public void removeHydrogensFromCarbons() {
        MolAtom atom;
        MolAtom neighbor;
        int count = mol.getAtomCount();
        // The atoms are copied first because removeAtom shifts indices in mol. Walking mol
        // directly would skip atoms.
        MolAtom[] atoms = new MolAtom[count];

        for (int i = 0; i < count; i++) {
            atom = mol.getAtom(i);
            atoms[i] = atom;
        }

        for (int i = 0; i < count; i++) {
            atom = atoms[i];

            // Only hydrogens with exactly one bond are candidates.
            if (atom.getAtno() != 1 || atom.getBondCount() != 1) {
                continue;
            }
            neighbor = atom.getLigand(0);

            if (neighbor.getAtno() != 6) {
                continue;
            }
            mol.removeAtom(atom);
            // Updates the carbon's implicit hydrogen count after the explicit one is removed.
            neighbor.valenceCheck();

        }
        this.molAlignerSet = false;
    }


    /**
     * Determines whether the current compound contains explicit hydrogen or not.
     *
     * @return true when the current compound contains explicit hydrogen.
     */
    public boolean containsHydrogens() {
        int count = mol.getAtomCount();

        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);

            if (atom.getAtno() == 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Aromatizes the query molecule.
     */
    public void aromatize() {
        mol.aromatize();
    }

    /**
     * Aromatizes the query molecule.
     *
     * @param method - it should be one method defined in {@link beldetia.struc.MolGraph} class interface.
     */
    public void aromatize(int method) {
        mol.aromatize(method);
    }


    /**
     * Calculates the molecular weight of the molecule.
     *
     * @return molecular weight
     */
    public float calcMolWeight() throws PluginException {
        // Narrowed from double, so precision is lost.
        return (float) calcMolWeightInDouble();
    }


    /**
     * Calculates the molecular weight of the molecule.
     *
     * @return molecular weight
     */
    public double calcMolWeightInDouble() throws PluginException {
        ElementalAnalyserPlugin elemAnalyser = createElementalAnalyser();
        return elemAnalyser.getMass();
    }


    /**
     * Calculates the molecular formula for the molecule.
     *
     * @return molecular formula
     */
    public String calcMolFormula() throws PluginException {
        ElementalAnalyserPlugin elemAnalyser = createElementalAnalyser();
        return elemAnalyser.getFormula();
    }

    /**
     * A PluginException from setMolecule becomes an unchecked IllegalArgumentException. One from
     * checkMolecule propagates unchanged.
     */
    private ElementalAnalyserPlugin createElementalAnalyser() throws PluginException {
        ElementalAnalyserPlugin elemAnalyser = new ElementalAnalyserPlugin();
        elemAnalyser.setFormulaRecognition(true);
        
        try {
            elemAnalyser.setMolecule(mol);
        } catch (PluginException e) {
            throw new IllegalArgumentException("Exception in setting molecule for ElementalAnalyser.", e);
        }
        
        elemAnalyser.checkMolecule(mol);
        return elemAnalyser;
    }

    /**
     * Clean molecule for 2D. Molecule modified in place
     *
     * @param always forced 2D conversion
     * @param args   Cleaner arguments separated by semicolon
     * @see Cleaner
     */
    public void clean(boolean always, String args) {
        // Dimension 0 means no coordinates, so the molecule is cleaned even when always is false.
        // The 2 is the target dimension.
        if (always || (mol.getDim() == 0)) {
            beldetia.calculations.clean.Cleaner.clean(mol, 2, args);
        }
        this.molAlignerSet = false;
    }


    /**
     * Converts the molecule into string in the specified format (e.g. MRV, CML).
     *
     * @param format
     * @return the converted string
     */
    public String toFormat(String format) {
        // The checked IOException is rethrown as an unchecked IllegalArgumentException.
        try {
            return MolExporter.exportToFormat(getMolecule(), format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Converts the molecule into binary in the specified format (e.g. CDK, CML).
     *
     * @param format
     * @return the converted string
     */
    public byte[] toBinFormat(String format) {
        try {
            return MolExporter.exportToBinFormat(getMolecule(), format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Generates a fingerprint.
     *
     * @param numberOfInts size of the value array in 4-byte integers.
     * @param numberOfOnes - number of bits to set per a node in the fingerprint.
     * @param level        - maximum number of edges serving as the base of the fingerprint-calculation.
     * @return the fingerprint
     */
    public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes, int level) {
        byte[] fp = generateFingerprintInBytes(numberOfInts, numberOfOnes, level);
        int[] retval = new int[numberOfInts];

        for (int i = 0; i < numberOfInts; i++) {
            retval[i] = BinaryDataUtil.getFingerprintInInt(fp, i);
        }
        return retval;
    }


    /**
     * Generates a fingerprint.
     *
     * @param numberOfInts size of the value array in 4-byte integers.
     * @param numberOfOnes - number of bits to set per a node in the fingerprint.
     * @param level        - maximum number of edges serving as the base of the fingerprint-calculation.
     * @return the fingerprint
     */
    public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes, int level) {
        // The length is passed in bytes, numberOfInts * 4, e.g. 16 ints give 64 bytes. level comes
        // before numberOfOnes in this call.
        return ScreenMol.fingerprint(mol, numberOfInts * 4, level, numberOfOnes, true);
    }

    /**
     * Calculates the number of implicit hydrogens attached to the whole molecule.
     *
     * @return the number of implicit hydrogens attached to the molecule
     */
    public int getImplicitHCount() {
        int atomCount = mol.getAtomCount();
        MolAtom atom;
        int count = 0;

        for (int i = 0; i < atomCount; i++) {
            atom = mol.getAtom(i);
            count += atom.getImplicitHcount();
        }
        return count;
    }

    /**
     * Calculates the RMSD value of the alignment between the current query molecule set before
     * and the actually specified supermolecule, and aligns the current query molecule on
     * the specified supermolecule.
     *
     * @param targetMolecule the supermolecule the query is to be aligned on.
     * @param atomMap        the array consists of target indices of the query atoms.
     * @return the RMSD value
     * @throws IllegalArgumentException if anything happened during aligning
     */
    public double align(Molecule targetMolecule, int[] atomMap)
            throws IllegalArgumentException {

        // Created once and reused across align calls.
        if (molAligner == null) {
            molAligner = new MolAligner();
        }

        // The pattern is set again only after mol was replaced or edited.
        if (!molAlignerSet) {
            molAligner.setPatternMolecule(mol);
            molAlignerSet = true;
        }

        molAligner.setTargetMolecule(targetMolecule);
        molAligner.align(atomMap);
        return molAligner.getError();
    }


    /**
     * Gets the query mode.
     *
     * @return query mode
     */
    public boolean getQueryMode() {
        return queryMode;
    }


    /**
     * A hydrogen with a mass number given (e.g. 2) or any charge is not plain.
     */
    public static boolean isPlainH(MolAtom atom) {
        return atom.getAtno() == 1 &&
                atom.getMassno() == 0 &&
                atom.getCharge() == 0;
    }
}
