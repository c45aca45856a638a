/*
 * Stand-in for the chemistry toolkit's coordinate cleaner (not part of this program): 2D
 * coordinates come from CDK's StructureDiagramGenerator, 3D coordinates from CDK's
 * ModelBuilder3D, or, where that fails, from the 2D layout laid flat in space.
 */
package beldetia.calculations.clean;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.struc.Molecule;

/**
 * Generates 2D or 3D coordinates of a molecule, in place.
 */
public final class Cleaner {

    private static final Logger LOGGER = Logger.getLogger(Cleaner.class.getName());

    private Cleaner() {
    }

    /**
     * Generates coordinates. A structure whose layout fails keeps the coordinates it had.
     *
     * @param mol  the molecule, changed in place
     * @param dim  2 or 3; other values leave the molecule as it is
     * @param opts cleaning options; this stand-in has none, so they change nothing
     */
    public static void clean(Molecule mol, int dim, String opts) {
        IAtomContainer c = mol.getContainer();
        if (c.getAtomCount() == 0 || (dim != 2 && dim != 3)) {
            return;
        }
        if (dim == 2) {
            if (layout2d(c)) {
                for (IAtom a : c.atoms()) {
                    a.setPoint3d(null);
                }
            }
            return;
        }
        try {
            IAtomContainer work = c.clone();
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(work);
            // CDK's 3D builder logs an error on stderr for each old-style mass difference of its ring templates
            PrintStream err = System.err;
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            try {
                ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(work, false);
            } finally {
                System.setErr(err);
            }
            for (int i = 0; i < c.getAtomCount(); ++i) {
                Point3d p = work.getAtom(i).getPoint3d();
                if (p == null) {
                    throw new CDKException("No 3D coordinates for atom " + i);
                }
                c.getAtom(i).setPoint3d(new Point3d(p));
            }
            return;
        } catch (CDKException | java.io.IOException | CloneNotSupportedException | RuntimeException e) {
            LOGGER.log(Level.FINE, "3D model building failed, the 2D layout is laid flat", e);
        }
        boolean has2d = true;
        for (IAtom a : c.atoms()) {
            has2d &= a.getPoint2d() != null;
        }
        if (has2d || layout2d(c)) {
            for (IAtom a : c.atoms()) {
                Point2d p = a.getPoint2d();
                a.setPoint3d(new Point3d(p.x, p.y, 0));
            }
        }
    }

    private static boolean layout2d(IAtomContainer c) {
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(c);
            return true;
        } catch (CDKException | RuntimeException e) {
            LOGGER.log(Level.FINE, "2D layout failed", e);
            return false;
        }
    }
}
