/*
 * Stand-in for the chemistry toolkit's pairwise 3D comparison (not part of this program): a
 * plain Gaussian overlap of heavy atoms.
 */
package beldetia.marvin.alignment;

import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtomContainer;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Compares a target molecule with the query in 3D. Each heavy atom is a Gaussian sphere; the
 * overlap of two molecules is the sum over atom pairs of exp(-ALPHA d<sup>2</sup>). The similarity
 * is the query-target overlap, the shape Tanimoto that overlap over the self-overlaps minus it.
 * Subclasses decide whether the target is moved before the overlap is taken.
 */
public class PairwiseComparison {

    /** Width of the atom Gaussians, per square Ångström. */
    private static final double ALPHA = 0.8;

    private AlignmentMolecule query;
    private double[][] queryXyz;
    private double querySelf;
    private Molecule alignedTarget;
    private double tanimoto;

    PairwiseComparison() {
    }

    /**
     * @param query the query
     * @throws AlignmentException if the query has no heavy atoms
     */
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        double[][] xyz = heavy(query.getMoleculeOrig());
        if (xyz.length == 0) {
            throw new AlignmentException("The query has no heavy atoms");
        }
        this.query = query;
        this.queryXyz = xyz;
        this.querySelf = overlap(xyz, xyz);
    }

    /** The plain overlay keeps the query where it is in any case. */
    public void setQueryRigidForced(boolean rigid) {
    }

    /** The plain overlay makes one overlay per pair, so the count of tries changes nothing. */
    public void setCount(int count) {
    }

    /**
     * Overlays the target on the query.
     *
     * @return the overlap of query and target (not normalised)
     * @throws AlignmentException if no query is set or the target has no heavy atoms
     */
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        if (query == null) {
            throw new AlignmentException("No query set");
        }
        Molecule moved = target.getMoleculeOrig().clone();
        double[][] all = MolGeom.getCoordniates(moved);
        double[][] xyz = heavy(moved);
        if (xyz.length == 0) {
            throw new AlignmentException("The target has no heavy atoms");
        }
        double[] shift = shift(queryXyz, xyz);
        for (double[] p : all) {
            add(p, shift);
        }
        for (double[] p : xyz) {
            add(p, shift);
        }
        MolGeom.putCoordinates(moved, all);
        double qt = overlap(queryXyz, xyz);
        double tt = overlap(xyz, xyz);
        alignedTarget = moved;
        tanimoto = qt / (querySelf + tt - qt);
        return qt;
    }

    /**
     * @param queryXyz  the heavy-atom coordinates of the query
     * @param targetXyz the heavy-atom coordinates of the target
     * @return the translation that is applied to the target; none here
     */
    double[] shift(double[][] queryXyz, double[][] targetXyz) {
        return new double[3];
    }

    /** @return the shape Tanimoto of the last comparison, 0 to 1 */
    public double getShapeTanimoto() {
        return tanimoto;
    }

    /** @return the target of the last comparison, where it was overlaid */
    public Molecule getAlignedTarget() {
        return alignedTarget;
    }

    /**
     * @return one molecule holding the query and the overlaid target of the last comparison as
     *         two fragments
     * @throws AlignmentException if no comparison was made
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        if (alignedTarget == null) {
            throw new AlignmentException("No comparison made");
        }
        Molecule q = query.getMoleculeOrig().clone();
        IAtomContainer both = q.getContainer();
        both.add(alignedTarget.clone().getContainer());
        Molecule res = new Molecule(both);
        res.setName(alignedTarget.getName());
        return res;
    }

    static double[] centroid(double[][] xyz) {
        double[] c = new double[3];
        for (double[] p : xyz) {
            for (int k = 0; k < 3; ++k) {
                c[k] += p[k] / xyz.length;
            }
        }
        return c;
    }

    private static void add(double[] p, double[] shift) {
        for (int k = 0; k < 3; ++k) {
            p[k] += shift[k];
        }
    }

    private static double[][] heavy(Molecule m) {
        double[][] all = MolGeom.getCoordniates(m);
        IAtomContainer c = m.getContainer();
        int n = 0;
        for (int i = 0; i < all.length; ++i) {
            n += isHeavy(c, i) ? 1 : 0;
        }
        double[][] xyz = new double[n][];
        for (int i = 0, j = 0; i < all.length; ++i) {
            if (isHeavy(c, i)) {
                xyz[j++] = all[i];
            }
        }
        return xyz;
    }

    private static boolean isHeavy(IAtomContainer c, int i) {
        Integer atno = c.getAtom(i).getAtomicNumber();
        return atno == null || atno != 1;
    }

    private static double overlap(double[][] a, double[][] b) {
        double sum = 0;
        for (double[] p : a) {
            for (double[] q : b) {
                sum += Math.exp(-ALPHA * new Point3d(p).distanceSquared(new Point3d(q)));
            }
        }
        return sum;
    }
}
