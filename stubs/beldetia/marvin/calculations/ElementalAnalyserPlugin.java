/*
 * Stand-in for the chemistry toolkit's elemental analysis plugin (not part of this program):
 * formula and mass come from CDK.
 */
package beldetia.marvin.calculations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Molecular formula (Hill order) and average molecular mass of a molecule.
 */
public class ElementalAnalyserPlugin {

    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]*)(\\d*)");

    private Molecule molecule;
    private String formula;
    private double mass;

    /** Formula recognition of abbreviations: this stand-in reads none, so the flag changes nothing. */
    public void setFormulaRecognition(boolean recognition) {
    }

    /**
     * @throws PluginException for a missing molecule, a query structure or a reaction, which have
     *                         no formula
     */
    public void checkMolecule(Molecule m) throws PluginException {
        if (m == null) {
            throw new PluginException("No molecule");
        }
        if (m.isQuery()) {
            throw new PluginException("Query structures have no formula");
        }
        if (m.isReaction()) {
            throw new PluginException("Reactions have no formula");
        }
    }

    /**
     * Sets the input and calculates.
     *
     * @throws PluginException if the molecule is unfit or the calculation fails
     */
    public void setMolecule(Molecule m) throws PluginException {
        checkMolecule(m);
        this.molecule = m;
        run();
    }

    /**
     * Calculates formula and mass of the molecule set.
     *
     * @throws PluginException if no molecule is set or the calculation fails
     */
    public void run() throws PluginException {
        if (molecule == null) {
            throw new PluginException("No molecule set");
        }
        try {
            IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(molecule.getContainer());
            Integer charge = f.getCharge();
            f.setCharge(0);
            formula = MolecularFormulaManipulator.getString(f);
            if (charge != null && charge != 0) {
                formula += (Math.abs(charge) == 1 ? "" : Integer.toString(Math.abs(charge))) + (charge > 0 ? "+" : "-");
            }
            mass = molecule.getAtomCount() == 0 ? 0
                    : AtomContainerManipulator.getMass(molecule.getContainer(), AtomContainerManipulator.MolWeight);
        } catch (RuntimeException e) {
            throw new PluginException("Elemental analysis failed: " + e.getMessage(), e);
        }
    }

    /** @return the formula in Hill order, with the charge at the end, e.g. C2H6O or C2H3O2- */
    public String getFormula() throws PluginException {
        if (formula == null) {
            run();
        }
        return formula;
    }

    /**
     * @param minDigits the least number of digits of each count
     * @return the formula in Hill order with every count written, zero-padded to minDigits
     *         digits, e.g. C00002H00006O00001 for 5 (such formulas sort as their counts do),
     *         without the charge
     */
    public String getFormula(int minDigits) throws PluginException {
        Matcher m = ELEMENT_COUNT.matcher(getFormula());
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int count = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
            sb.append(m.group(1)).append(String.format("%0" + Math.max(1, minDigits) + "d", count));
        }
        return sb.toString();
    }

    /** @return the average molecular mass */
    public Double getMass() throws PluginException {
        if (formula == null) {
            run();
        }
        return mass;
    }
}
