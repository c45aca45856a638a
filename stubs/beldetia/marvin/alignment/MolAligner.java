/*
 * Stand-in for the chemistry toolkit's molecule aligner (not part of this program): the plain
 * alignment translates the pattern so that the centroids of the matched atoms coincide.
 */
package beldetia.marvin.alignment;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtom;

import beldetia.struc.Molecule;

/**
 * Aligns a pattern molecule on a target molecule along an atom map.
 */
public class MolAligner {

    private Molecule pattern;
    private Molecule target;
    private double error;

    public void setPatternMolecule(Molecule pattern) {
        this.pattern = pattern;
    }

    public void setTargetMolecule(Molecule target) {
        this.target = target;
    }

    /**
     * Moves the pattern, in place, so that the centroid of its mapped atoms lies on the centroid of
     * their target atoms, and computes the RMSD of the mapped pairs. 3D coordinates are used when
     * both molecules have them, 2D coordinates otherwise.
     *
     * @param atomMap the target atom index of each pattern atom, negative for unmapped atoms
     * @throws IllegalArgumentException if no molecule is set or no atom is mapped
     */
    public void align(int[] atomMap) {
        if (pattern == null || target == null) {
            throw new IllegalArgumentException("Pattern and target molecules must be set");
        }
        boolean threeD = pattern.getDim() == 3 && target.getDim() == 3;
        double[] shift = new double[3];
        int n = 0;
        for (int i = 0; i < atomMap.length && i < pattern.getAtomCount(); ++i) {
            if (atomMap[i] >= 0) {
                double[] p = xyz(pattern.getContainer().getAtom(i), threeD);
                double[] t = xyz(target.getContainer().getAtom(atomMap[i]), threeD);
                for (int k = 0; k < 3; ++k) {
                    shift[k] += t[k] - p[k];
                }
                ++n;
            }
        }
        if (n == 0) {
            throw new IllegalArgumentException("No atom is mapped");
        }
        for (IAtom a : pattern.getContainer().atoms()) {
            double[] p = xyz(a, threeD);
            for (int k = 0; k < 3; ++k) {
                p[k] += shift[k] / n;
            }
            if (threeD) {
                a.setPoint3d(new Point3d(p[0], p[1], p[2]));
            } else {
                a.setPoint2d(new Point2d(p[0], p[1]));
            }
        }
        double sum = 0;
        for (int i = 0; i < atomMap.length && i < pattern.getAtomCount(); ++i) {
            if (atomMap[i] >= 0) {
                double[] p = xyz(pattern.getContainer().getAtom(i), threeD);
                double[] t = xyz(target.getContainer().getAtom(atomMap[i]), threeD);
                for (int k = 0; k < 3; ++k) {
                    sum += (t[k] - p[k]) * (t[k] - p[k]);
                }
            }
        }
        error = Math.sqrt(sum / n);
    }

    /** @return the RMSD of the mapped atom pairs after the last alignment */
    public double getError() {
        return error;
    }

    private static double[] xyz(IAtom a, boolean threeD) {
        if (threeD) {
            Point3d p = a.getPoint3d();
            return new double[] {p.x, p.y, p.z};
        }
        Point2d p = a.getPoint2d();
        return p == null ? new double[3] : new double[] {p.x, p.y, 0};
    }
}
