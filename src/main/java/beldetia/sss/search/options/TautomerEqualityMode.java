package beldetia.sss.search.options;

/**
 * Which tautomers count as equal in duplicate and full structure search.
 */
public final class TautomerEqualityMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Structures are equal when their generic tautomers are equal. */
    public static final TautomerEqualityMode GENERIC =
            new TautomerEqualityMode("generic", TautomerTransformationMode.GENERIC);

    /** Structures are equal when their canonical tautomers are equal. */
    public static final TautomerEqualityMode CANONICAL =
            new TautomerEqualityMode("canonical", TautomerTransformationMode.CANONICAL);

    /** Structures are equal when their normal canonical tautomers are equal. */
    public static final TautomerEqualityMode NORMAL_CANONICAL =
            new TautomerEqualityMode("normal_canonical", TautomerTransformationMode.NORMAL_CANONICAL);

    /**
     * Declared after the constants so that static initialization fills it with their instances,
     * not with nulls. getType finds only the modes listed here.
     */
    private static final TautomerEqualityMode[] ALL = {GENERIC, CANONICAL, NORMAL_CANONICAL};

    private final String optionString;
    private final TautomerTransformationMode transformationMode;

    /**
     * Private, so only the listed constants exist and can be compared with ==.
     */
    private TautomerEqualityMode(String optionString, TautomerTransformationMode transformationMode) {
        this.optionString = optionString;
        this.transformationMode = transformationMode;
    }

    /**
     * @return the mode used when none is set: {@link #GENERIC}
     */
    public static TautomerEqualityMode getDefault() {
        return GENERIC;
    }

    /**
     * @param optionString the option string of a mode (case-insensitive); null or empty gives the
     *        default
     * @return the mode
     * @throws IllegalArgumentException if no mode has that option string
     */
    public static TautomerEqualityMode getType(String optionString) {
        if (optionString == null || optionString.trim().isEmpty()) {
            return getDefault();
        }
        for (TautomerEqualityMode mode : ALL) {
            // Matching is trimmed and case-insensitive. Example: " Canonical " gives CANONICAL.
            if (mode.optionString.equalsIgnoreCase(optionString.trim())) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown tautomer equality mode: " + optionString);
    }

    /**
     * @return the string stored for this mode in table settings
     */
    public String getOptionString() {
        return optionString;
    }

    /**
     * @return how the tautomer compared in this mode is generated
     */
    public TautomerTransformationMode getTautomerTransformationMode() {
        return transformationMode;
    }

    @Override
    public String toString() {
        return optionString;
    }

    /**
     * A mode read back (sent to a search node) is the constant of its option string.
     */
    private Object readResolve() {
        // Resolves to the shared constant so == still works after deserialization. An unknown
        // string throws IllegalArgumentException while reading.
        return getType(optionString);
    }
}
