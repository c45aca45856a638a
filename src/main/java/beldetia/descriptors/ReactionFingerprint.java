package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Hashed fingerprint of the structures of a reaction table: the linear paths of the structure are
 * hashed as by {@link ChemicalFingerprint}, with the sizes of {@link RFParameters}. The stored
 * form ({@link #toData()}) is the fingerprint as big-endian 32-bit integers.
 * <p>
 * Metrics, compared from this fingerprint (the query) to another (the target): Tanimoto, Tversky
 * with the weights of the query-only and the target-only bits (given after the name, e.g.
 * <code>Tversky;0.3;0.7</code>) and Euclidean, the square root of the differing bits over the
 * bits of either.
 */
public class ReactionFingerprint {

    private static final String[] METRICS = { "Tanimoto", "Tversky", "Euclidean" };
    /**
     * The PARAM_* and THRESHOLDS arrays are indexed like METRICS and like the switch in
     * getDissimilarity. Keep all of their orders in step.
     */
    private static final int[] PARAM_NUM = { 0, 2, 0 };
    private static final String[] PARAM_NAMES = { "", "alpha;beta", "" };
    private static final String[] PARAM_RANGES = { "", "[0,1];[0,1]", "" };
    private static final String[] PARAM_DEFAULT = { "", "0.5;0.5", "" };
    private static final String[] PARAM_HELP = {
        "1 - common bits / bits set in either fingerprint",
        "1 - common / (common + alpha * query-only bits + beta * target-only bits)",
        "square root of the differing bits / bits set in either fingerprint"
    };
    private static final float[] THRESHOLDS = { 0.5f, 0.5f, 0.6f };

    private RFParameters params;
    private int[] fp;
    private float tverskyAlpha = 0.5f;
    private float tverskyBeta = 0.5f;

    /**
     * Creates a fingerprint with the default parameters.
     */
    public ReactionFingerprint() {
        this(new RFParameters());
    }

    /**
     * Creates an empty fingerprint.
     *
     * @param params the parameters
     */
    public ReactionFingerprint(RFParameters params) {
        setParameters(params);
    }

    /**
     * Folds a chemical hashed fingerprint into the given number of integers (bits of integer
     * <i>i</i> go to integer <i>i</i> modulo the length).
     *
     * @param cfp the chemical hashed fingerprint
     * @param length the number of integers of the result
     * @return the folded fingerprint
     */
    public static int[] getChemicalHashedFingerprint(int[] cfp, int length) {
        int[] result = new int[length];
        // Returns early because i % 0 would throw ArithmeticException.
        if (length == 0) {
            return result;
        }
        for (int i = 0; i < cfp.length; i++) {
            // Folding ORs integers together: with 8 input integers and length 4, integers 0 and 4
            // both go into result[0].
            result[i % length] |= cfp[i];
        }
        return result;
    }

    /**
     * @return the parameters
     */
    public RFParameters getParameters() {
        return params;
    }

    /**
     * Sets the parameters; the fingerprint is cleared.
     *
     * @param params the parameters
     */
    public void setParameters(RFParameters params) {
        this.params = params;
        // For example, 512 bits become 16 integers; any earlier fingerprint is discarded.
        this.fp = new int[params.getLength() / 32];
    }

    /**
     * @return the name of the descriptor
     */
    public String getName() {
        return "Reaction fingerprint";
    }

    /**
     * Generates the fingerprint of a structure.
     *
     * @param m the structure
     * @throws MDGeneratorException if the structure cannot be fingerprinted
     */
    public void generate(Molecule m) throws MDGeneratorException {
        // The same array is reused for every structure, so the previous structure's bits are
        // cleared first.
        Arrays.fill(fp, 0);
        try {
            ChemicalFingerprint.hashPaths(m, params.getBondCount(), params.getBitCount(), fp,
                    params.isEnableStandardization());
        } catch (RuntimeException e) {
            // Runtime failures during hashing are turned into the checked MDGeneratorException for
            // callers.
            throw new MDGeneratorException("Cannot generate reaction fingerprint: " + e.getMessage(), e);
        }
    }

    /**
     * Atom maps are not read from the structures, so no mapping is reported incomplete.
     *
     * @return false
     */
    public boolean isReactionMappingIncomplete() {
        return false;
    }

    /**
     * @return the fingerprint as big-endian 32-bit integers
     */
    public byte[] toData() {
        return ChemicalFingerprint.toData(fp);
    }

    /**
     * Sets the fingerprint from its stored form.
     *
     * @param data big-endian 32-bit integers; missing ones are 0
     */
    public void fromData(byte[] data) {
        ChemicalFingerprint.fromData(data, fp);
    }

    /**
     * @return the metric names
     */
    public String[] getDissimilarityMetrics() {
        return METRICS.clone();
    }

    /**
     * @return the index of the default metric, Tanimoto
     */
    public int getDefaultMetricIndex() {
        return 0;
    }

    /**
     * @return the default dissimilarity threshold of each metric
     */
    public float[] getDefaultDissimilarityMetricThresholds() {
        return THRESHOLDS.clone();
    }

    /**
     * @return the number of parameters of each metric
     */
    public int[] getDissimilarityMetricsParamNum() {
        return PARAM_NUM.clone();
    }

    /**
     * @return the parameter names of each metric, separated by <code>;</code>
     */
    public String[] getDissimilarityMetricsParamNames() {
        return PARAM_NAMES.clone();
    }

    /**
     * @return the parameter ranges of each metric, separated by <code>;</code>
     */
    public String[] getDissimilarityMetricsParamRanges() {
        return PARAM_RANGES.clone();
    }

    /**
     * @return the parameter defaults of each metric, separated by <code>;</code>
     */
    public String[] getDissimilarityMetricsParamDefault() {
        return PARAM_DEFAULT.clone();
    }

    /**
     * @return the help text of each metric
     */
    public String[] getDissimilarityMetricsParamHelp() {
        return PARAM_HELP.clone();
    }

    /**
     * Finds a metric by name; Tversky parameters given after the name (<code>Tversky;0.3;0.7</code>)
     * are taken.
     *
     * @param metric the metric name, compared ignoring case
     * @return its index
     * @throws IllegalArgumentException for an unknown metric or invalid parameters
     */
    public int getMetricIndex(String metric) {
        String[] parts = metric.split(";");
        for (int i = 0; i < METRICS.length; i++) {
            if (METRICS[i].equalsIgnoreCase(parts[0].trim())) {
                // Tversky weights are stored on this instance and used by later getDissimilarity
                // calls. They change only when both values are given; otherwise the previous
                // weights stay.
                if (i == 1 && parts.length >= 3) {
                    try {
                        tverskyAlpha = Float.parseFloat(parts[1].trim());
                        tverskyBeta = Float.parseFloat(parts[2].trim());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid Tversky parameters: " + metric, e);
                    }
                }
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown reaction fingerprint metric: " + metric);
    }

    /**
     * The dissimilarity of another fingerprint (the target) to this one (the query).
     *
     * @param other the other fingerprint
     * @param metricIndex index of the metric
     * @return the dissimilarity
     */
    public float getDissimilarity(ReactionFingerprint other, int metricIndex) {
        int q = 0;
        int t = 0;
        int c = 0;
        // Only the shorter fingerprint's length is compared; extra integers of either fingerprint
        // are ignored.
        int n = Math.min(fp.length, other.fp.length);
        for (int i = 0; i < n; i++) {
            q += Integer.bitCount(fp[i]);
            t += Integer.bitCount(other.fp[i]);
            c += Integer.bitCount(fp[i] & other.fp[i]);
        }
        int union = q + t - c;
        switch (metricIndex) {
            case 0:
                // For q = 10, t = 8 and c = 6, the union is 12 and the dissimilarity is 0.5. Two
                // empty fingerprints are 0 apart.
                return union == 0 ? 0 : 1 - (float) c / union;
            case 1: {
                // With alpha = beta = 0.5 this equals the Dice dissimilarity 1 - 2c / (q + t).
                float denom = c + tverskyAlpha * (q - c) + tverskyBeta * (t - c);
                return denom == 0 ? 0 : 1 - c / denom;
            }
            case 2:
                // The same example gives sqrt(6 / 12) ≈ 0.71; the result stays within 0..1.
                return union == 0 ? 0 : (float) Math.sqrt((double) (union - c) / union);
            default:
                throw new IllegalArgumentException("No reaction fingerprint metric with index " + metricIndex);
        }
    }
}
