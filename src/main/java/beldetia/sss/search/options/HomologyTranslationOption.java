package beldetia.sss.search.options;

/**
 * Search option: how homology groups (Markush generic groups) are translated for matching.
 */
public final class HomologyTranslationOption implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** No translation: homology groups match only homology groups. */
    public static final HomologyTranslationOption NONE = new HomologyTranslationOption("none");

    /** Every homology group is translated to the structures it stands for. */
    public static final HomologyTranslationOption ALL = new HomologyTranslationOption("all");

    private final String name;

    /**
     * Private, so NONE and ALL are the only instances and can be compared with ==.
     */
    private HomologyTranslationOption(String name) {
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
        // Any name other than "none" resolves to ALL.
        if (NONE.name.equals(name)) {
            return NONE;
        }
        return ALL;
    }
}
