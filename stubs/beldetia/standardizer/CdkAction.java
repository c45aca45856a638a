/*
 * Part of the stand-in for the chemistry toolkit's standardizer (not part of this program): the
 * actions done with CDK.
 */
package beldetia.standardizer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.struc.Molecule;

/**
 * The standardization actions done on the CDK structure.
 */
final class CdkAction extends StandardizerAction {

    /** What an action does. */
    enum Kind {
        AROMATIZE, DEAROMATIZE, REMOVE_EXPLICIT_H, ADD_EXPLICIT_H, CLEAN, NEUTRALIZE, KEEP_LARGEST_FRAGMENT
    }

    private final Kind kind;

    CdkAction(String id, Kind kind) {
        super(id);
        this.kind = kind;
    }

    @Override
    protected void standardize(Molecule mol) {
        IAtomContainer c = mol.getContainer();
        try {
            switch (kind) {
                case AROMATIZE:
                    mol.aromatize();
                    break;
                case DEAROMATIZE:
                    Kekulization.kekulize(c);
                    for (IAtom a : c.atoms()) {
                        a.setIsAromatic(false);
                    }
                    for (IBond b : c.bonds()) {
                        b.setIsAromatic(false);
                    }
                    break;
                case REMOVE_EXPLICIT_H:
                    AtomContainerManipulator.suppressHydrogens(c);
                    break;
                case ADD_EXPLICIT_H:
                    AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
                    break;
                case CLEAN:
                    new StructureDiagramGenerator().generateCoordinates(c);
                    break;
                case NEUTRALIZE:
                    neutralize(c);
                    break;
                case KEEP_LARGEST_FRAGMENT:
                    keepLargestFragment(c);
                    break;
                default:
                    throw new IllegalStateException(kind.name());
            }
        } catch (CDKException e) {
            throw new IllegalArgumentException("Standardizer action " + this + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the charge off charged atoms that have no oppositely charged neighbour (so nitro
     * groups and other charge-separated forms stay): a positive atom gives up a hydrogen, a
     * negative atom takes one.
     */
    private static void neutralize(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            Integer charge = a.getFormalCharge();
            if (charge == null || charge == 0 || hasOppositeNeighbour(c, a, charge)) {
                continue;
            }
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            if (charge > 0 && h >= charge) {
                a.setImplicitHydrogenCount(h - charge);
                a.setFormalCharge(0);
            } else if (charge < 0 && a.getAtomicNumber() != null && a.getAtomicNumber() != 1) {
                a.setImplicitHydrogenCount(h - charge);
                a.setFormalCharge(0);
            }
        }
    }

    private static boolean hasOppositeNeighbour(IAtomContainer c, IAtom a, int charge) {
        for (IAtom n : c.getConnectedAtomsList(a)) {
            Integer nc = n.getFormalCharge();
            if (nc != null && nc * charge < 0) {
                return true;
            }
        }
        return false;
    }

    /** Removes every fragment but the one with the most heavy atoms (the first of equals). */
    private static void keepLargestFragment(IAtomContainer c) {
        Set<IAtom> seen = new HashSet<>();
        List<IAtom> largest = new ArrayList<>();
        int largestHeavy = -1;
        for (IAtom start : c.atoms()) {
            if (seen.contains(start)) {
                continue;
            }
            List<IAtom> fragment = new ArrayList<>();
            Deque<IAtom> todo = new ArrayDeque<>();
            todo.push(start);
            seen.add(start);
            int heavy = 0;
            while (!todo.isEmpty()) {
                IAtom a = todo.pop();
                fragment.add(a);
                if (a.getAtomicNumber() == null || a.getAtomicNumber() != 1) {
                    heavy++;
                }
                for (IAtom n : c.getConnectedAtomsList(a)) {
                    if (seen.add(n)) {
                        todo.push(n);
                    }
                }
            }
            if (heavy > largestHeavy) {
                largestHeavy = heavy;
                largest = fragment;
            }
        }
        Set<IAtom> keep = new HashSet<>(largest);
        List<IAtom> remove = new ArrayList<>();
        for (IAtom a : c.atoms()) {
            if (!keep.contains(a)) {
                remove.add(a);
            }
        }
        for (IAtom a : remove) {
            c.removeAtom(a);
        }
    }
}
