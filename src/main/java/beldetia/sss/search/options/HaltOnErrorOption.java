package beldetia.sss.search.options;

/**
 * Search option: whether a search stops at a recoverable error of a target, or logs it and goes on.
 * {@link #DEFAULT} stops for normal structure searches and goes on for Markush targets.
 */
public final class HaltOnErrorOption implements java.io.Serializable {

    /**
     * Fixed so that options sent to search nodes deserialize while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** Stop at the first error. */
    public static final HaltOnErrorOption YES = new HaltOnErrorOption("y");

    /** Log the error and continue. */
    public static final HaltOnErrorOption NO = new HaltOnErrorOption("n");

    /** Stop for normal structure searches, continue for Markush targets. */
    public static final HaltOnErrorOption DEFAULT = new HaltOnErrorOption("default");

    private final String name;

    /**
     * Private, so YES, NO and DEFAULT are the only instances and can be compared with ==.
     */
    private HaltOnErrorOption(String name) {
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
        // Keeps == comparisons valid after deserialization. A name that is neither "y" nor "n"
        // becomes DEFAULT.
        if (YES.name.equals(name)) {
            return YES;
        }
        if (NO.name.equals(name)) {
            return NO;
        }
        return DEFAULT;
    }
}
