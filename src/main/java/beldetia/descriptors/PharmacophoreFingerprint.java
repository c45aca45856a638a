/*
 * Computes a topological pharmacophore fingerprint and converts it to and from float arrays, bytes
 * and text. generate works on an aromatized copy of the molecule and assigns features to each
 * atom, either from a PMAP property or from SMARTS matches. It then runs a breadth-first search
 * from each featured atom and, for every feature pair of two connected atoms, adds weight to the
 * block of that unordered pair at their capped bond distance. When fuzzy, that weight is spread as
 * a Gaussian over nearby distances. The single cells array holds the result, and every conversion
 * method reads or replaces it.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * Two-dimensional pharmacophore fingerprint: for each pair of pharmacophore features and each
 * topological distance, the number of atom pairs with those features at that distance (see
 * {@link PFParameters} for the features, the distances and the fuzzy variant).
 * <p>
 * The cells are ordered by feature pair (a-a, a-d, ..., d-d, ...) and, within a pair, by distance.
 * Text form: the cell values separated by spaces, the feature pairs separated by <code>|</code>;
 * whole numbers without fraction. Binary form: 1 for every cell above 0, 0 otherwise, pairs
 * separated by <code>|</code>. Float form: the cell values.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

    /**
     * Picked by feature index modulo ten, so with more than ten features the colors repeat.
     */
    private static final Color[] FEATURE_COLORS = {
        Color.RED, Color.BLUE, Color.MAGENTA, Color.ORANGE, Color.GREEN, Color.CYAN, Color.PINK,
        Color.YELLOW, Color.GRAY, Color.DARK_GRAY
    };

    /**
     * Block b and distance d (1 to nd) sit at b * nd + d - 1, which add, toString and
     * toBinaryString all assume; parametersChanged reallocates it.
     */
    private float[] cells;

    /**
     * Creates a fingerprint with the default parameters.
     */
    public PharmacophoreFingerprint() {
        this(new PFParameters());
    }

    /**
     * Creates an empty fingerprint.
     *
     * @param params the parameters
     */
    public PharmacophoreFingerprint(PFParameters params) {
        super(params);
        cells = new float[params.getNumberOfCells()];
    }

    /**
     * Creates an empty fingerprint with parameters read from XML text.
     *
     * @param params the XML configuration
     * @throws MDParametersException if the configuration is invalid
     */
    public PharmacophoreFingerprint(String params) throws MDParametersException {
        setParameters(params);
    }

    @Override
    protected void parametersChanged() {
        // The cell count depends on the parameters, so the old values are dropped rather than
        // reinterpreted.
        cells = new float[((PFParameters) params).getNumberOfCells()];
    }

    @Override
    public PharmacophoreFingerprint clone() {
        // The copy shares the same parameters object but gets its own cell values.
        PharmacophoreFingerprint c = new PharmacophoreFingerprint((PFParameters) params);
        c.cells = cells.clone();
        return c;
    }

    @Override
    public String getShortName() {
        return "PF";
    }

    @Override
    public String getParametersClassName() {
        return PFParameters.class.getName();
    }

    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        PFParameters p = (PFParameters) params;
        // Aromatizing the clone leaves the caller's molecule unchanged.
        Molecule mol = m.clone();
        mol.aromatize();
        IAtomContainer c = mol.getContainer();
        // The PMAP property is read from the original molecule, while atoms and SMARTS matching
        // use the aromatized copy.
        boolean[][] features = features(m, c, p);
        int n = c.getAtomCount();
        int[][] adj = GraphUtil.toAdjList(c);
        int nf = p.getNumberOfFeatures();
        int nd = p.getNDists();
        // The scale ranges from 1 to 2; for example, 3 rotatable bonds among 10 heavy-atom bonds
        // give 1.3, which widens every Gaussian by 30%.
        float sigmaScale = p.isIgnoreRotatableBonds() ? 1 : 1 + rotatableBondShare(c);
        // Required because add accumulates with +=; without it a second generate would sum onto
        // the previous result.
        Arrays.fill(cells, 0);
        for (int i = 0; i < n; i++) {
            if (!hasFeature(features[i])) {
                continue;
            }
            int[] dist = distances(adj, i);
            // Starting j at i + 1 counts each unordered atom pair once.
            for (int j = i + 1; j < n; j++) {
                // A distance of -1 marks an atom in another fragment; such pairs contribute
                // nothing.
                if (dist[j] <= 0 || !hasFeature(features[j])) {
                    continue;
                }
                // Longer paths fall into the last bin; with nd = 10, a 14-bond path is counted at
                // distance 10.
                int d = Math.min(dist[j], nd);
                // Every feature combination counts; if both atoms carry features a and d, the
                // pairs a-a and d-d get 1 each and a-d gets 2, since (a,d) and (d,a) share a
                // block.
                for (int fi = 0; fi < nf; fi++) {
                    if (!features[i][fi]) {
                        continue;
                    }
                    for (int fj = 0; fj < nf; fj++) {
                        if (features[j][fj]) {
                            add(pairIndex(Math.min(fi, fj), Math.max(fi, fj), nf) * nd, d, p, sigmaScale);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds one feature pair at the given distance, spread over the neighbouring distances when
     * fuzzy.
     */
    private void add(int first, int d, PFParameters p, float sigmaScale) {
        int nd = p.getNDists();
        // Exact counting applies below the fuzzy lower bound, adding exactly 1 to the cell at
        // distance d.
        if (!p.isFuzzyFingerprint() || d < p.getFuzzyLowerBound()) {
            cells[first + d - 1] += 1;
            return;
        }
        // Sigma grows with the square root of the distance; a factor of 0.5 at d = 4 with scale 1
        // gives sigma 1.
        double sigma = p.getFuzzySmoothingFactor() * Math.sqrt(d) * sigmaScale;
        for (int k = 1; k <= nd; k++) {
            // In asymmetric mode the weight spreads only to distances at or above d.
            if (!p.isSymmetricalFuzzy() && k < d) {
                continue;
            }
            double diff = k - d;
            // With cutoff 2 and sigma 1 at d = 4, bins 2 to 6 receive exp(-2), exp(-0.5), 1,
            // exp(-0.5), exp(-2), so one pair adds more than 1 in total.
            if (Math.abs(diff) > p.getFuzzyCutOff() * sigma) {
                continue;
            }
            cells[first + k - 1] += (float) Math.exp(-diff * diff / (2 * sigma * sigma));
        }
    }

    /**
     * Gives the position of (i, j), i <= j, in the row-major upper triangle including the
     * diagonal; for nf = 3, (0,0)..(2,2) map to 0, 1, 2, 3, 4, 5.
     */
    private static int pairIndex(int i, int j, int nf) {
        return i * nf - i * (i - 1) / 2 + (j - i);
    }

    private static boolean hasFeature(boolean[] f) {
        for (boolean b : f) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first topological distances from an atom; -1 for atoms not connected to it.
     */
    private static int[] distances(int[][] adj, int from) {
        // Each atom's distance is set at its first visit, so it is queued once and holds its
        // shortest bond count.
        int[] dist = new int[adj.length];
        Arrays.fill(dist, -1);
        dist[from] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int a = queue.poll();
            for (int b : adj[a]) {
                if (dist[b] < 0) {
                    dist[b] = dist[a] + 1;
                    queue.add(b);
                }
            }
        }
        return dist;
    }

    /**
     * The share of rotatable bonds (single, not in a ring, between atoms with other heavy
     * neighbours) among the bonds between heavy atoms.
     */
    private static float rotatableBondShare(IAtomContainer c) {
        int heavy = 0;
        int rotatable = 0;
        for (IBond b : c.bonds()) {
            IAtom a1 = b.getBegin();
            IAtom a2 = b.getEnd();
            // Bonds to hydrogen count toward neither the total nor the rotatable bonds.
            if (isHydrogen(a1) || isHydrogen(a2)) {
                continue;
            }
            heavy++;
            if (b.getOrder() == IBond.Order.SINGLE && !b.isAromatic() && !b.isInRing()
                    && heavyDegree(c, a1) > 1 && heavyDegree(c, a2) > 1) {
                rotatable++;
            }
        }
        // Returns 0 for molecules without heavy-atom bonds, avoiding a division by zero.
        return heavy == 0 ? 0 : (float) rotatable / heavy;
    }

    private static int heavyDegree(IAtomContainer c, IAtom a) {
        int n = 0;
        for (IAtom nb : c.getConnectedAtomsList(a)) {
            if (!isHydrogen(nb)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isHydrogen(IAtom a) {
        Integer z = a.getAtomicNumber();
        // An atom without an atomic number counts as heavy.
        return z != null && z == 1;
    }

    /**
     * The features of each atom: from the PMAP property when configured and present, otherwise
     * from the SMARTS patterns.
     */
    private static boolean[][] features(Molecule m, IAtomContainer c, PFParameters p) throws MDGeneratorException {
        int n = c.getAtomCount();
        List<String> symbols = p.getFeatureSymbols();
        boolean[][] f = new boolean[n][symbols.size()];
        // Each whitespace token belongs to the atom at the same position; a token carries every
        // feature whose symbol it contains, so a token "ad" sets features a and d.
        String pmap = p.getPMAPTag() == null ? null : m.getProperty(p.getPMAPTag());
        if (pmap != null) {
            StringTokenizer st = new StringTokenizer(pmap);
            if (st.countTokens() != n) {
                throw new MDGeneratorException("PMAP property " + p.getPMAPTag() + " has " + st.countTokens()
                        + " entries for " + n + " atoms");
            }
            for (int i = 0; i < n; i++) {
                String t = st.nextToken();
                for (int k = 0; k < symbols.size(); k++) {
                    f[i][k] = t.contains(symbols.get(k));
                }
            }
            return f;
        }
        // Fills in missing implicit hydrogen counts so the SMARTS matching has a count for every
        // atom; this alters the copy's atoms.
        for (IAtom a : c.atoms()) {
            if (a.getImplicitHydrogenCount() == null) {
                a.setImplicitHydrogenCount(0);
            }
        }
        List<SmartsPattern> patterns = p.getFeaturePatterns();
        for (int k = 0; k < patterns.size(); k++) {
            for (int[] match : patterns.get(k).matchAll(c)) {
                // Only the first atom of each match takes the feature, and a hydrogen there is
                // ignored.
                if (match.length > 0 && !isHydrogen(c.getAtom(match[0]))) {
                    f[match[0]][k] = true;
                }
            }
        }
        return f;
    }

    /**
     * Colors of the features; atom set <i>i</i> + 1 shows feature <i>i</i>.
     */
    @Override
    public Color[] getAtomSetColors() {
        // Slot 0 stays null for atoms without features, and features beyond the 63rd get no color.
        Color[] colors = new Color[64];
        int nf = ((PFParameters) params).getNumberOfFeatures();
        for (int i = 0; i < nf && i + 1 < colors.length; i++) {
            colors[i + 1] = FEATURE_COLORS[i % FEATURE_COLORS.length];
        }
        return colors;
    }

    /**
     * The atom set of each atom: 1 + the index of its first feature, or 0 without features.
     */
    @Override
    public int[] getAtomSetIndexes(Molecule mol) {
        // As in generate, the property comes from the given molecule and the atoms from an
        // aromatized copy.
        Molecule copy = mol.clone();
        copy.aromatize();
        boolean[][] f;
        try {
            f = features(mol, copy.getContainer(), (PFParameters) params);
        } catch (MDGeneratorException e) {
            // A PMAP count mismatch yields null instead of an exception.
            return null;
        }
        int[] sets = new int[f.length];
        // The lowest feature index wins; features 1 and 3 give set 2.
        for (int i = 0; i < f.length; i++) {
            for (int k = 0; k < f[i].length; k++) {
                if (f[i][k]) {
                    sets[i] = k + 1;
                    break;
                }
            }
        }
        return sets;
    }

    @Override
    float getFuzziness() {
        return ((PFParameters) params).getFuzzinessFactor();
    }

    @Override
    float[] floatValues() {
        return cells;
    }

    @Override
    public float[] toFloatArray() {
        return cells.clone();
    }

    @Override
    public void fromFloatArray(float[] values) {
        // The length must match so the cell layout stays valid; the array is copied so the caller
        // cannot alter the cells later.
        if (values.length != cells.length) {
            throw new IllegalArgumentException(cells.length + " values expected, " + values.length + " given");
        }
        cells = values.clone();
    }

    @Override
    public byte[] toData() {
        // Four big-endian bytes per cell, the ByteBuffer default.
        ByteBuffer b = ByteBuffer.allocate(cells.length * 4);
        for (float v : cells) {
            b.putFloat(v);
        }
        return b.array();
    }

    @Override
    public void fromData(byte[] data) {
        // Cells not covered by data, including all of them for null, stay 0; bytes beyond the cell
        // count are ignored.
        Arrays.fill(cells, 0);
        if (data != null) {
            ByteBuffer b = ByteBuffer.wrap(data);
            for (int i = 0; i < cells.length && b.remaining() >= 4; i++) {
                cells[i] = b.getFloat();
            }
        }
    }

    @Override
    public String toString() {
        // US symbols force a decimal point in any locale; at most three decimals are kept, so 2.0
        // prints as "2" and 0.1353 as "0.135".
        DecimalFormat f = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
        int nd = ((PFParameters) params).getNDists();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                // Every nd cells a new feature-pair block begins, marked by " | ".
                sb.append(i % nd == 0 ? " | " : " ");
            }
            sb.append(f.format(cells[i]));
        }
        return sb.toString();
    }

    @Override
    public String toDecimalString() {
        return toString();
    }

    @Override
    public String toBinaryString() {
        int nd = ((PFParameters) params).getNDists();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0 && i % nd == 0) {
                sb.append('|');
            }
            // Any positive value, including a fuzzy fraction, becomes 1.
            sb.append(cells[i] > 0 ? '1' : '0');
        }
        return sb.toString();
    }

    @Override
    public void fromString(String descr) throws ParseException {
        // The bars are turned into spaces so toString output reads back, provided the value count
        // equals the cell count.
        StringTokenizer st = new StringTokenizer(descr.replace('|', ' '));
        if (st.countTokens() != cells.length) {
            throw new ParseException(cells.length + " values expected, " + st.countTokens() + " found", 0);
        }
        float[] values = new float[cells.length];
        for (int i = 0; i < values.length; i++) {
            String t = st.nextToken();
            try {
                values[i] = Float.parseFloat(t);
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid number: " + t, i);
            }
        }
        // Cells are replaced only after every token has parsed, so a failure leaves the previous
        // values in place.
        cells = values;
    }
}
