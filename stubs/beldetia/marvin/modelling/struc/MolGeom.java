/*
 * Stand-in for the chemistry toolkit's molecule geometry helpers (not part of this program).
 */
package beldetia.marvin.modelling.struc;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtom;

import beldetia.struc.Molecule;

/**
 * Fragments and coordinates of molecules.
 */
public final class MolGeom {

    private MolGeom() {
    }

    /** @return the disconnected fragments, as separate molecules */
    public static Molecule[] breakMol(Molecule m) {
        return m.convertToFrags();
    }

    /**
     * @return the x, y, z coordinates of each atom; an atom with only 2D coordinates has z 0, one
     *         without coordinates lies at the origin
     */
    public static double[][] getCoordniates(Molecule m) {
        double[][] xyz = new double[m.getAtomCount()][3];
        for (int i = 0; i < xyz.length; ++i) {
            IAtom a = m.getContainer().getAtom(i);
            if (a.getPoint3d() != null) {
                xyz[i][0] = a.getPoint3d().x;
                xyz[i][1] = a.getPoint3d().y;
                xyz[i][2] = a.getPoint3d().z;
            } else if (a.getPoint2d() != null) {
                Point2d p = a.getPoint2d();
                xyz[i][0] = p.x;
                xyz[i][1] = p.y;
            }
        }
        return xyz;
    }

    /** @return the coordinates moved so that their centroid is at the origin (a new array) */
    public static double[][] center(double[][] xyz) {
        double[] c = new double[3];
        for (double[] p : xyz) {
            for (int k = 0; k < 3; ++k) {
                c[k] += p[k] / xyz.length;
            }
        }
        double[][] moved = new double[xyz.length][3];
        for (int i = 0; i < xyz.length; ++i) {
            for (int k = 0; k < 3; ++k) {
                moved[i][k] = xyz[i][k] - c[k];
            }
        }
        return moved;
    }

    /** Sets the 3D coordinates of the atoms, in atom order. */
    public static void putCoordinates(Molecule m, double[][] xyz) {
        for (int i = 0; i < xyz.length; ++i) {
            m.getContainer().getAtom(i).setPoint3d(new Point3d(xyz[i][0], xyz[i][1], xyz[i][2]));
        }
    }
}
