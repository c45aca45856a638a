package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of molecular descriptors: a vector of values generated from a molecule, compared by
 * the parametrized dissimilarity metrics of its {@link MDParameters}.
 * <p>
 * Descriptors have several forms: the text form of {@link #toString()} (read back by
 * {@link #fromString(String)}; written to descriptor files and SD tags), a decimal and a binary
 * text form for export, the binary data form stored in database tables ({@link #toData()}) and a
 * float vector ({@link #toFloatArray()}) used by hypothesis generators and by the metrics.
 * <p>
 * The metrics computed here on the float vectors <i>x</i> (this descriptor, the target) and
 * <i>y</i> (the other one, the query), with cell weights <i>w</i> (1 when unweighted) and
 * asymmetry factor <i>a</i> (0 when symmetric):
 * <ul>
 * <li><code>Tanimoto</code>: 1 - s<sub>xy</sub> / (s<sub>xy</sub> + (1 - 2a)(s<sub>xx</sub> -
 * s<sub>xy</sub>) + (s<sub>yy</sub> - s<sub>xy</sub>)), where s are weighted scalar products;
 * for bit vectors this is one minus the common bits over the bits of either;</li>
 * <li><code>Euclidean</code>: the weighted Euclidean distance, the cells where the target exceeds
 * the query counted with 1 - 2a; normalized, it is divided by the square root of the weighted sum
 * of the squared cellwise maximums;</li>
 * <li><code>FBPA</code>: the fuzzy difference sum of the cells, sum w max(0, |x - y| - f max(x, y))
 * / sum w max(x, y), where f is the fuzziness factor of pharmacophore fingerprints in percent.</li>
 * </ul>
 * A scaled metric is multiplied by its scale factor and divided by the norm of the scaling
 * hypothesis.
 */
public abstract class MolecularDescriptor {

    /**
     * Short type names mapped to class names. MSCR is given as a string, so its class is resolved
     * only when that type is requested.
     */
    private static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();

    static {
        TYPE_NAMES.put("CF", ChemicalFingerprint.class.getName());
        TYPE_NAMES.put("PF", PharmacophoreFingerprint.class.getName());
        TYPE_NAMES.put("MSCR", "beldetia.descriptors.MarkushDescriptor");
    }

    /**
     * The parameters; descriptors cloned from each other share them.
     */
    protected MDParameters params = null;

    /**
     * Creates a descriptor without parameters.
     */
    protected MolecularDescriptor() {
    }

    /**
     * Creates a descriptor with the given parameters.
     *
     * @param params the parameters
     */
    protected MolecularDescriptor(MDParameters params) {
        this.params = params;
    }

    /**
     * Creates a descriptor of the given type with default parameters. The type is a short name
     * (<code>CF</code>, <code>PF</code>, <code>MSCR</code>), a class name of this package
     * (<code>ChemicalFingerprint</code>) or a full class name of a {@link MolecularDescriptor}
     * subclass with a public constructor without arguments.
     *
     * @param type the descriptor type
     * @return the new descriptor
     * @throws IllegalArgumentException for an unknown type
     */
    public static MolecularDescriptor newInstance(String type) {
        if (type == null) {
            throw new IllegalArgumentException("Missing molecular descriptor type");
        }
        String name = type.trim();
        String className = TYPE_NAMES.get(name);
        if (className == null) {
            // The short-name lookup is case-sensitive after trimming. Any other name without a dot
            // is taken as a class of this package, e.g. "ChemicalFingerprint" becomes
            // beldetia.descriptors.ChemicalFingerprint.
            className = name.indexOf('.') < 0 ? MolecularDescriptor.class.getPackage().getName() + "." + name : name;
        }
        try {
            Class<?> c = Class.forName(className);
            // Class.forName has already loaded and initialized the class, but a class of another
            // type is never constructed. This exception is not a ReflectiveOperationException, so
            // it passes the catch below unchanged.
            if (!MolecularDescriptor.class.isAssignableFrom(c)) {
                throw new IllegalArgumentException(type + " is not a molecular descriptor type");
            }
            // An abstract class, a missing no-argument constructor or a constructor that throws
            // all end in the catch below.
            return (MolecularDescriptor) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown molecular descriptor type: " + type, e);
        }
    }

    /**
     * @return a copy of the descriptor data; the copy shares the parameters
     */
    @Override
    public abstract MolecularDescriptor clone();

    /**
     * @return the short name of the descriptor type, e.g. CF
     */
    public abstract String getShortName();

    /**
     * @return the name of the parameter class of this descriptor type
     */
    public abstract String getParametersClassName();

    /**
     * Generates the descriptor from a molecule.
     *
     * @param m the molecule
     * @return names of the molecule properties the generation added, or null
     * @throws MDGeneratorException if the descriptor cannot be generated
     */
    public abstract String[] generate(Molecule m) throws MDGeneratorException;

    /**
     * Generates the descriptor from a molecule given as text in a format the importer knows.
     *
     * @param mol the molecule text, e.g. SMILES or a molfile
     * @throws MDGeneratorException if the text cannot be read or the descriptor generated
     */
    public void generate(String mol) throws MDGeneratorException {
        Molecule m;
        try {
            m = MolImporter.importMol(mol);
        } catch (MolFormatException e) {
            // The importer's error is kept as the cause.
            throw new MDGeneratorException("Cannot read molecule: " + e.getMessage(), e);
        }
        generate(m);
    }

    /**
     * @return the descriptor in its binary storage form
     */
    public abstract byte[] toData();

    /**
     * Sets the descriptor from its binary storage form.
     *
     * @param data the data written by {@link #toData()}
     */
    public abstract void fromData(byte[] data);

    /**
     * Sets the descriptor from its text form.
     *
     * @param descr the text written by {@link #toString()}
     * @throws ParseException if the text is invalid
     */
    public abstract void fromString(String descr) throws ParseException;

    /**
     * @return the descriptor as decimal numbers
     */
    public abstract String toDecimalString();

    /**
     * @return the descriptor as binary digits
     */
    public abstract String toBinaryString();

    /**
     * @return a new array with the values of the descriptor cells
     */
    public abstract float[] toFloatArray();

    /**
     * Sets the descriptor cells from float values.
     *
     * @param values one value for each cell
     */
    public abstract void fromFloatArray(float[] values);

    /**
     * The cell values used by the metrics. Subclasses may return their own array instead of a
     * copy; callers must not change it.
     *
     * @return the cell values
     */
    float[] floatValues() {
        // The default is a copy made on every comparison. Subclasses may override it to return
        // their own array and save that allocation.
        return toFloatArray();
    }

    /**
     * @return true if the descriptor is configured from an XML file
     */
    public boolean needsConfig() {
        return true;
    }

    /**
     * @return the parameters
     */
    public MDParameters getParameters() {
        return params;
    }

    /**
     * Sets the parameters.
     *
     * @param params the parameters
     */
    public void setParameters(MDParameters params) {
        this.params = params;
        // Called after the assignment so subclasses resize against the new parameters.
        parametersChanged();
    }

    /**
     * Sets new parameters read from their XML text. Other descriptors sharing the old parameters
     * keep them.
     *
     * @param parameters the XML configuration; null or blank for the defaults
     * @throws MDParametersException if the configuration is invalid
     */
    public void setParameters(String parameters) throws MDParametersException {
        MDParameters p;
        try {
            // A fresh instance rather than changing the current one. Descriptors cloned from this
            // one keep their parameters.
            p = (MDParameters) Class.forName(getParametersClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MDParametersException("Cannot create parameters " + getParametersClassName(), e);
        }
        // If parsing throws, setParameters below is skipped and the old parameters stay in place.
        p.fromString(parameters);
        setParameters(p);
    }

    /**
     * Called after the parameters were set; subclasses resize their data here.
     */
    protected void parametersChanged() {
    }

    /**
     * Replaces the screening configuration (the parametrized metrics) of the parameters.
     *
     * @param config XML text with a <code>ScreeningConfiguration</code> element
     * @throws MDParametersException if the configuration is invalid
     */
    public void setScreeningConfiguration(String config) throws MDParametersException {
        // Changes the parameter object in place, so every descriptor sharing it sees the new
        // metrics.
        params.readFromXmlString(config, true, false);
    }

    /**
     * @return the number of parametrized metrics
     */
    public int getNumberOfMetrics() {
        return params.getNumberOfMetrics();
    }

    /**
     * @param name name of a parametrized metric, compared ignoring case
     * @return the index of the metric
     * @throws IllegalArgumentException if there is no such metric
     */
    public int getMetricIndex(String name) {
        int i = params.indexOfMetric(name);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown metric " + name + " of descriptor " + getShortName());
        }
        return i;
    }

    /**
     * @param name name of a parametrized metric
     * @return the index of the metric
     * @throws IllegalArgumentException if there is no such metric
     */
    public int getDissimilarityMetricIndex(String name) {
        // Same lookup as getMetricIndex.
        return getMetricIndex(name);
    }

    /**
     * @return the name of the current metric
     */
    public String getMetricName() {
        return params.getMetricName();
    }

    /**
     * @param index index of a parametrized metric
     * @return its name
     */
    public String getMetricName(int index) {
        return params.getMetric(index).name;
    }

    /**
     * @param metricIndex index of a parametrized metric
     * @return its dissimilarity threshold
     */
    public float getThreshold(int metricIndex) {
        return params.getMetric(metricIndex).threshold;
    }

    /**
     * Colors of atom sets for showing the descriptor on a molecule, indexed by atom set.
     *
     * @return the colors, or null if the descriptor does not mark atoms
     */
    public Color[] getAtomSetColors() {
        return null;
    }

    /**
     * The atom set of each atom for showing the descriptor on the molecule.
     *
     * @param mol the molecule
     * @return one atom set index for each atom, or null if the descriptor does not mark atoms
     */
    public int[] getAtomSetIndexes(Molecule mol) {
        return null;
    }

    /**
     * The dissimilarity by the current metric.
     *
     * @param other the other descriptor (the query)
     * @return the dissimilarity
     */
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, params.currentMetricIndex);
    }

    /**
     * The dissimilarity by a parametrized metric.
     *
     * @param other the other descriptor (the query)
     * @param metricIndex index of the parametrized metric
     * @return the dissimilarity
     */
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        MDParameters.Metric m = params.getMetric(metricIndex);
        float[] x = floatValues();
        float[] y = other.floatValues();
        // Cellwise metrics need equal lengths, e.g. fingerprints built with different
        // NumberOfDistances cannot be compared.
        if (x.length != y.length) {
            throw new IllegalArgumentException("Descriptors of different lengths: " + x.length + ", " + y.length);
        }
        // A null result means unweighted; the helpers below then use weight 1.
        float[] w = params.getCellWeights(m, x.length);
        // NaN marks a symmetric metric (factor 1). Otherwise the factor is 1 - 2a: a = 0.25 gives
        // 0.5, and a = 0.5 gives 0, so target-only excess is ignored.
        float asym = Float.isNaN(m.asymmetryFactor) ? 1 : 1 - 2 * m.asymmetryFactor;
        float d;
        // Metric types are compared ignoring case. Any other type throws, even when the metric
        // index is valid.
        if ("Tanimoto".equalsIgnoreCase(m.type)) {
            d = tanimoto(x, y, w, asym);
        } else if ("Euclidean".equalsIgnoreCase(m.type)) {
            d = euclidean(x, y, w, asym, m.normalized);
        } else if ("FBPA".equalsIgnoreCase(m.type)) {
            // Percent to fraction, e.g. 20 becomes 0.2. The base returns 0, so FBPA here is the
            // plain relative difference.
            d = fuzzyDifference(x, y, w, asym, getFuzziness() / 100f);
        } else {
            throw new IllegalArgumentException("Unknown metric type " + m.type + " of descriptor " + getShortName());
        }
        // NaN means unscaled.
        if (!Float.isNaN(m.scaleFactor)) {
            d = d * m.scaleFactor / params.getScalingNorm();
        }
        return d;
    }

    /**
     * @return the fuzziness of the FBPA metric in percent
     */
    float getFuzziness() {
        return 0;
    }

    private static float tanimoto(float[] x, float[] y, float[] w, float asym) {
        // Sums are kept in double to limit rounding over many cells.
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < x.length; i++) {
            double wi = w == null ? 1 : w[i];
            sxy += wi * x[i] * y[i];
            sxx += wi * x[i] * x[i];
            syy += wi * y[i] * y[i];
        }
        // The max(0, ...) terms keep rounding from making an excess negative. Example bits x =
        // 1,1,0 and y = 1,0,1: sxy = 1, sxx = syy = 2, denom = 3, d = 1 - 1/3 ≈ 0.667. With asym
        // 0: denom = 2, d = 0.5.
        double denom = sxy + asym * Math.max(0, sxx - sxy) + Math.max(0, syy - sxy);
        // Only when both vectors have no weight anywhere, e.g. both all zero; they then count as
        // identical.
        if (denom <= 0) {
            return 0;
        }
        return (float) (1 - sxy / denom);
    }

    private static float euclidean(float[] x, float[] y, float[] w, float asym, boolean normalized) {
        double sum = 0;
        double norm = 0;
        for (int i = 0; i < x.length; i++) {
            double wi = w == null ? 1 : w[i];
            double diff = x[i] - y[i];
            // The asymmetry factor applies only to cells where the target exceeds the query.
            sum += (x[i] > y[i] ? asym : 1) * wi * diff * diff;
            // For nonnegative cells and asym in [0, 1], each squared difference is at most the
            // squared maximum, so the normalized distance stays within [0, 1].
            double max = Math.max(Math.abs(x[i]), Math.abs(y[i]));
            norm += wi * max * max;
        }
        double d = Math.sqrt(sum);
        if (normalized) {
            // Two all-zero vectors give 0 instead of dividing by zero.
            d = norm > 0 ? d / Math.sqrt(norm) : 0;
        }
        return (float) d;
    }

    private static float fuzzyDifference(float[] x, float[] y, float[] w, float asym, float fuzziness) {
        double diff = 0;
        double total = 0;
        for (int i = 0; i < x.length; i++) {
            double wi = w == null ? 1 : w[i];
            double max = Math.max(x[i], y[i]);
            // The tolerance scales with the larger value. With f = 0.2: x = 10, y = 8 gives 2 - 2
            // = 0; x = 10, y = 5 gives 5 - 2 = 3.
            double di = Math.max(0, Math.abs(x[i] - y[i]) - fuzziness * max);
            diff += (x[i] > y[i] ? asym : 1) * wi * di;
            total += wi * max;
        }
        // No total (all cells zero or weightless) counts as identical.
        return total > 0 ? (float) (diff / total) : 0;
    }
}
