package beldetia.sss.search.options;

/**
 * Search option: how aromaticity of Markush structures is handled in matching.
 */
public final class MarkushAromaticityHandlingOption implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Aromaticity as perceived on the Markush structure itself. */
    public static final MarkushAromaticityHandlingOption DEFAULT = new MarkushAromaticityHandlingOption("default");

    /** Kekule forms are matched, bonds with ambiguous aromaticity match either way. */
    public static final MarkushAromaticityHandlingOption KEKULE_MATCH_AMBIG =
            new MarkushAromaticityHandlingOption("kekule_match_ambig");

    private final String name;

    /**
     * Private, so the two constants are the only instances and can be compared with ==.
     */
    private MarkushAromaticityHandlingOption(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * An option read back (sent to a search node) is the constant of its name.
     */
    private Object readResolve() {
        // Any name other than "default" resolves to KEKULE_MATCH_AMBIG.
        if (DEFAULT.name.equals(name)) {
            return DEFAULT;
        }
        return KEKULE_MATCH_AMBIG;
    }
}
