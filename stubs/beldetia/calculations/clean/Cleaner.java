/*
 * Stand-in for the chemistry toolkit's coordinate cleaner (not part of this program): 2D
 * coordinates come from CDK's StructureDiagramGenerator, 3D coordinates from CDK's
 * ModelBuilder3D. That builder does not look at stereo: a model of the other configuration is
 * mirrored, and where that does not give the structure's stereo either, or the builder fails,
 * the 2D layout is laid in space with each wedged atom a little above or below it.
 */
package beldetia.calculations.clean;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.StereoElementFactory;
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
            // CDK's 3D builder logs an error on stderr for each old-style mass difference of its ring
            // templates, and prints each atom its force field does not know on stdout, among the output
            PrintStream err = System.err;
            PrintStream out = System.out;
            PrintStream silent = new PrintStream(OutputStream.nullOutputStream());
            System.setErr(silent);
            System.setOut(silent);
            try {
                ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(work, false);
            } finally {
                System.setErr(err);
                System.setOut(out);
            }
            for (int i = 0; i < c.getAtomCount(); ++i) {
                if (work.getAtom(i).getPoint3d() == null) {
                    throw new CDKException("No 3D coordinates for atom " + i);
                }
            }
            for (int mirror = 0; mirror < 2; ++mirror) {
                if (sameStereo(work)) {
                    for (int i = 0; i < c.getAtomCount(); ++i) {
                        c.getAtom(i).setPoint3d(new Point3d(work.getAtom(i).getPoint3d()));
                    }
                    return;
                }
                for (IAtom a : work.atoms()) {
                    a.getPoint3d().z = -a.getPoint3d().z;
                }
            }
            LOGGER.fine("The 3D model does not keep the stereo, the 2D layout is laid in space");
        } catch (CDKException | java.io.IOException | CloneNotSupportedException | RuntimeException e) {
            LOGGER.log(Level.FINE, "3D model building failed, the 2D layout is laid flat", e);
        }
        boolean has2d = true;
        for (IAtom a : c.atoms()) {
            has2d &= a.getPoint2d() != null;
        }
        if (has2d || layout2d(c)) {
            double[] z = new double[c.getAtomCount()];
            try {
                IAtomContainer wedged = c.clone();
                new StructureDiagramGenerator().generateWedges(wedged);
                for (IBond b : wedged.bonds()) {
                    int end = wedged.indexOf(b.getEnd());
                    z[end] = b.getStereo() == IBond.Stereo.UP ? 0.5 : b.getStereo() == IBond.Stereo.DOWN ? -0.5 : z[end];
                }
            } catch (CloneNotSupportedException | RuntimeException e) {
                LOGGER.log(Level.FINE, "No wedges, the 2D layout is laid flat", e);
            }
            for (int i = 0; i < c.getAtomCount(); ++i) {
                Point2d p = c.getAtom(i).getPoint2d();
                c.getAtom(i).setPoint3d(new Point3d(p.x, p.y, z[i]));
            }
        }
    }

    /**
     * Tells whether the stereo seen in a model's 3D coordinates is the stereo it holds, on the
     * atoms and bonds where it holds any.
     */
    private static boolean sameStereo(IAtomContainer model) throws CDKException {
        List<IStereoElement> own = new ArrayList<>();
        Set<String> foci = new HashSet<>();
        for (IStereoElement e : model.stereoElements()) {
            own.add(e);
            foci.add(focus(model, e));
        }
        List<IStereoElement> seen = new ArrayList<>();
        for (IStereoElement e : StereoElementFactory.using3DCoordinates(model).createAll()) {
            if (foci.contains(focus(model, e))) {
                seen.add(e);
            }
        }
        SmilesGenerator smiles = new SmilesGenerator(SmiFlavor.Stereo);
        String expected = smiles.create(model);
        model.setStereoElements(seen);
        String actual = smiles.create(model);
        model.setStereoElements(own);
        return expected.equals(actual);
    }

    private static String focus(IAtomContainer c, IStereoElement e) {
        return e.getFocus() instanceof IBond ? "b" + c.indexOf((IBond) e.getFocus()) : "a" + c.indexOf((IAtom) e.getFocus());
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
