/*
 * Stand-in for the chemistry toolkit's hydrogen converter (not part of this program): hands the
 * work to CDK's AtomContainerManipulator.
 */
package beldetia.calculations.hydrogenize;

import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.HydrogenPlacer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.struc.Molecule;

/**
 * Turns implicit hydrogens into explicit hydrogen atoms and back.
 */
public final class Hydrogenize {

    private Hydrogenize() {
    }

    /**
     * Adds the implicit hydrogens as atoms. In a 2D structure they get 2D coordinates.
     */
    public static void convertImplicitHToExplicit(Molecule mol) {
        IAtomContainer c = mol.getContainer();
        boolean twoD = mol.getDim() == 2;
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
        if (twoD) {
            double bondLength = c.getBondCount() > 0 ? GeometryUtil.getBondLengthAverage(c) : 1.5;
            for (IAtom a : c.atoms()) {
                if (a.getPoint2d() == null) {
                    new HydrogenPlacer().placeHydrogens2D(c, bondLength);
                    break;
                }
            }
        }
    }

    /**
     * Removes the hydrogen atoms that can be written as hydrogen counts of their neighbours.
     */
    public static void convertExplicitHToImplicit(Molecule mol) {
        AtomContainerManipulator.suppressHydrogens(mol.getContainer());
    }
}
