/*
 * Part of the stand-in for the chemistry toolkit's Chemical Terms (not part of this program): the
 * functions of an expression, computed with CDK.
 */
package beldetia.jep;

import java.util.List;
import java.util.Locale;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IRing;
import org.openscience.cdk.interfaces.IRingSet;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.RotatableBondsCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IDescriptorResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * The functions expressions can call.
 */
final class ChemFunctions {

    private ChemFunctions() {
    }

    /**
     * @param name the function name (case does not matter)
     * @param args the argument expressions
     * @return the call
     * @throws ParseException for an unknown function or a wrong number of arguments
     */
    static Expression create(String name, List<Expression> args) throws ParseException {
        String key = name.toLowerCase(Locale.ROOT);
        switch (key) {
            case "mass":
            case "molecularweight":
                arity(name, args, 0);
                return Molecule::getMass;
            case "exactmass":
                arity(name, args, 0);
                return Molecule::getExactMass;
            case "formula":
            case "molecularformula":
                arity(name, args, 0);
                return Molecule::getFormula;
            case "atomcount":
                if (args.isEmpty()) {
                    return mol -> countAtoms(mol.getContainer(), null);
                }
                arity(name, args, 1);
                return mol -> countAtoms(mol.getContainer(), args.get(0).evaluate(mol));
            case "heavyatomcount":
                arity(name, args, 0);
                return mol -> countAtoms(mol.getContainer(), null) - countAtoms(mol.getContainer(), 1);
            case "bondcount":
                arity(name, args, 0);
                return Molecule::getBondCount;
            case "logp":
                arity(name, args, 0);
                return mol -> descriptor(mol, xlogp());
            case "rotatablebondcount":
                arity(name, args, 0);
                return mol -> descriptor(mol, new RotatableBondsCountDescriptor());
            case "donorcount":
                arity(name, args, 0);
                return mol -> descriptor(mol, new HBondDonorCountDescriptor());
            case "acceptorcount":
                arity(name, args, 0);
                return mol -> descriptor(mol, new HBondAcceptorCountDescriptor());
            case "tpsa":
                arity(name, args, 0);
                return mol -> descriptor(mol, new TPSADescriptor());
            case "ringcount":
                arity(name, args, 0);
                return mol -> Cycles.sssr(mol.getContainer()).numberOfCycles();
            case "aromaticringcount":
                arity(name, args, 0);
                return ChemFunctions::aromaticRingCount;
            case "fragmentcount":
                arity(name, args, 0);
                return mol -> mol.getFragCount(0);
            case "match":
                arity(name, args, 1);
                return mol -> match(mol, args.get(0).evaluate(mol));
            case "field":
                arity(name, args, 1);
                return mol -> field(mol, args.get(0).evaluate(mol));
            case "abs":
                arity(name, args, 1);
                return mol -> {
                    Object v = args.get(0).evaluate(mol);
                    return v instanceof Integer ? (Object) Math.abs((Integer) v) : (Object) Math.abs(Expression.toDouble(v));
                };
            case "min":
            case "max":
                arity(name, args, 2);
                return mol -> {
                    double a = Expression.toDouble(args.get(0).evaluate(mol));
                    double b = Expression.toDouble(args.get(1).evaluate(mol));
                    return key.equals("min") ? Math.min(a, b) : Math.max(a, b);
                };
            default:
                throw new ParseException("Unknown function: " + name);
        }
    }

    private static void arity(String name, List<Expression> args, int count) throws ParseException {
        if (args.size() != count) {
            throw new ParseException("Function " + name + " takes " + count + " argument(s), not " + args.size());
        }
    }

    /**
     * Counts atoms, the implicit hydrogens included.
     *
     * @param element null for every atom, an element symbol or an atomic number
     */
    private static int countAtoms(IAtomContainer c, Object element) throws ParseException {
        int wanted = 0;
        if (element instanceof Number) {
            wanted = ((Number) element).intValue();
        } else if (element != null) {
            Elements e = Elements.ofString(element.toString().trim());
            if (e == Elements.Unknown) {
                throw new ParseException("Unknown element: " + element);
            }
            wanted = e.number();
        }
        int count = 0;
        for (IAtom a : c.atoms()) {
            int z = a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            if (element == null) {
                count += 1 + h;
            } else {
                count += (z == wanted ? 1 : 0) + (wanted == 1 ? h : 0);
            }
        }
        return count;
    }

    private static XLogPDescriptor xlogp() throws ParseException {
        XLogPDescriptor d = new XLogPDescriptor();
        try {
            // aromaticity is perceived beforehand; salicylic acid correction on
            d.setParameters(new Object[] {false, true});
        } catch (CDKException e) {
            throw new ParseException(e.getMessage());
        }
        return d;
    }

    /** Computes a CDK descriptor on a typed, aromatised copy of the structure. */
    private static Object descriptor(Molecule mol, IMolecularDescriptor descriptor) throws ParseException {
        IAtomContainer c = prepared(mol);
        Exception error = null;
        IDescriptorResult result = null;
        try {
            DescriptorValue value = descriptor.calculate(c);
            result = value.getValue();
            error = value.getException();
        } catch (RuntimeException e) {
            error = e;
        }
        if (error != null) {
            throw new ParseException("Cannot calculate " + descriptor.getClass().getSimpleName()
                    + ": " + error.getMessage());
        }
        if (result instanceof IntegerResult) {
            return ((IntegerResult) result).intValue();
        }
        if (result instanceof DoubleResult) {
            return ((DoubleResult) result).doubleValue();
        }
        throw new ParseException("Unexpected descriptor result: " + result);
    }

    private static IAtomContainer prepared(Molecule mol) throws ParseException {
        try {
            IAtomContainer c = mol.getContainer().clone();
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(c);
            boolean missingH = false;
            for (IAtom a : c.atoms()) {
                missingH |= a.getImplicitHydrogenCount() == null;
            }
            if (missingH) {
                CDKHydrogenAdder.getInstance(c.getBuilder()).addImplicitHydrogens(c);
            }
            Aromaticity.cdkLegacy().apply(c);
            return c;
        } catch (CloneNotSupportedException | CDKException e) {
            throw new ParseException("Cannot prepare the structure: " + e.getMessage());
        }
    }

    private static int aromaticRingCount(Molecule mol) throws ParseException {
        IAtomContainer c = prepared(mol);
        IRingSet rings = Cycles.sssr(c).toRingSet();
        int count = 0;
        for (int i = 0; i < rings.getAtomContainerCount(); i++) {
            IRing ring = (IRing) rings.getAtomContainer(i);
            boolean aromatic = true;
            for (IBond b : ring.bonds()) {
                aromatic &= b.isAromatic();
            }
            count += aromatic ? 1 : 0;
        }
        return count;
    }

    private static Boolean match(Molecule mol, Object smarts) throws ParseException {
        try {
            return SmartsPattern.create(String.valueOf(smarts)).matches(prepared(mol));
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid SMARTS '" + smarts + "': " + e.getMessage());
        }
    }

    /** @return the property as a number if it reads as one, else as a string; null if unset */
    private static Object field(Molecule mol, Object name) {
        Object value = mol.getPropertyObject(String.valueOf(name));
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }
}
