package beldetia.descriptors;

/**
 * The dissimilarity metrics of chemical hashed fingerprints. Each metric has a parameter
 * description of six fields separated by <code>:</code>: the number of parameters, their names,
 * their ranges, their defaults (each list separated by <code>;</code>), the default dissimilarity
 * threshold and a help text. The last type marks an unknown metric name and is not offered.
 */
public enum MetricsType {
    /** 1 - common bits / bits of either. */
    TANIMOTO("Tanimoto", "0::::0.5:1 - common bits / bits set in either fingerprint"),
    /** 1 - c / (c + alpha * query-only bits + beta * target-only bits). */
    TVERSKY("Tversky", "2:alpha;beta:[0,1];[0,1]:0.5;0.5:0.5:1 - common / (common + alpha * query-only bits + beta * target-only bits)"),
    /** Square root of the number of differing bits. */
    EUCLIDEAN("Euclidean", "0::::2.0:square root of the number of differing bits"),
    /** Euclidean distance divided by the square root of the fingerprint length. */
    NORMALIZED_EUCLIDEAN("Normalized_euclidean", "0::::0.2:Euclidean distance divided by the square root of the fingerprint length"),
    /** 1 - 2 * common bits / (query bits + target bits). */
    DICE("Dice", "0::::0.4:1 - 2 * common bits / (query bits + target bits)"),
    /** 1 - common bits / square root of (query bits * target bits). */
    COSINE("Cosine", "0::::0.4:1 - common bits / square root of (query bits * target bits)"),
    /** Marks an unknown metric name. */
    UNKNOWN("Unknown", "0:::::unknown metric");

    /**
     * The six fields of paramString are split on ':'. For TVERSKY: 2 parameters, names
     * "alpha;beta", ranges "[0,1];[0,1]", defaults "0.5;0.5", threshold 0.5, then the help text.
     * Metrics without parameters leave the middle three fields empty, so help texts must contain
     * no ':'.
     */
    private final String name;
    private final String paramString;

    MetricsType(String name, String paramString) {
        this.name = name;
        this.paramString = paramString;
    }

    /**
     * @return the parameter description: count, names, ranges, defaults, default threshold, help
     */
    public String getSimpleParamString() {
        return paramString;
    }

    /**
     * @return the name of the metric
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * @param name a metric name, compared ignoring case
     * @return the metric type, or {@link #UNKNOWN}
     */
    static MetricsType forName(String name) {
        for (MetricsType t : values()) {
            // Only the argument is trimmed, not the stored names, and a null name throws
            // NullPointerException. UNKNOWN is skipped here, yet the name "Unknown" still ends at
            // UNKNOWN below.
            if (t != UNKNOWN && t.name.equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
