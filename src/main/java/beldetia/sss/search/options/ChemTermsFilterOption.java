package beldetia.sss.search.options;

/**
 * Search option holding a Chemical Terms filter: the expression, its configuration and whether
 * evaluation errors drop the target silently.
 */
public final class ChemTermsFilterOption implements java.io.Serializable {

    /**
     * Fixed so that options sent to search nodes stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** No filter. */
    public static final ChemTermsFilterOption NULL = new ChemTermsFilterOption(null, null, false);

    /**
     * All fields are final, so an option cannot change after it is created.
     */
    private final String chemTermsFilter;
    private final String chemTermsFilterConfig;
    private final boolean ignoreCTExceptions;

    /**
     * @param chemTermsFilter the expression, or null for no filter
     * @param chemTermsFilterConfig the configuration (file name or XML), or null
     * @param ignoreCTExceptions true if targets failing evaluation are dropped instead of
     *        stopping the search
     */
    public ChemTermsFilterOption(String chemTermsFilter, String chemTermsFilterConfig,
            boolean ignoreCTExceptions) {
        this.chemTermsFilter = chemTermsFilter;
        this.chemTermsFilterConfig = chemTermsFilterConfig;
        this.ignoreCTExceptions = ignoreCTExceptions;
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }
}
