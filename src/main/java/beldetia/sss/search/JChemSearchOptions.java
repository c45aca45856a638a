package beldetia.sss.search;

import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.sss.search.options.converter.MarkushScreeningOptionsConverter;

import java.util.EnumSet;
import java.util.Set;

/**
 * Options of the database search: the matching options of {@link SearchOptions} and the options
 * of the search run (result limits, filters, similarity, screening, error handling).
 * <p>
 * Every setter marks the set dirty, so a searcher rebuilds its prepared state for it; the
 * searcher clears the flag with {@link #setDirty(boolean)}.
 */
public class JChemSearchOptions extends SearchOptions {

    /**
     * These are the names passed to set and get. MatchEngine reads DISSIMILARITY_THRESHOLD by this
     * name, so renaming a value changes what is looked up.
     */
    static final String ABSOLUTE_STEREO = "absoluteStereo";
    static final String MAX_RESULT_COUNT = "maxResultCount";
    static final String TIMEOUT = "totalSearchTimeoutLimitMilliseconds";
    static final String RETURNS_NON_HITS = "returnsNonHits";
    static final String FILTER_QUERY = "filterQuery";
    static final String DISSIMILARITY_THRESHOLD = "dissimilarityThreshold";
    static final String DISSIMILARITY_THRESHOLD_EXCLUDED = "dissimilarityThresholdExcluded";
    static final String DISSIMILARITY_METRIC = "dissimilarityMetric";
    static final String DISSIMILARITY_METRIC_PARAMETERS = "dissimilarityMetricParameters";
    static final String DESCRIPTOR_NAME = "descriptorName";
    static final String DESCRIPTOR_CONFIG = "descriptorConfig";
    static final String FORMULA_SEARCH_TYPE = "formulaSearchType";
    static final String FORMULA_SEARCH_QUERY = "formulaSearchQuery";
    static final String HALT_ON_ERROR = "haltOnError";
    static final String CACHE_REGISTRATION_NEEDED = "cacheRegistrationNeeded";
    static final String OPTIMIZE_QUERIES = "optimizeQueries";
    static final String MARKUSH_SCREENING_TYPES = "markushScreeningTypes";

    /** The dissimilarity threshold used when none is set. */
    public static final float DEFAULT_DISSIMILARITY_THRESHOLD = 0.5f;

    /**
     * The flag starts true, so a new set is always prepared the first time it is used.
     */
    private boolean dirty = true;

    /**
     * @param searchType the search type, see {@link beldetia.sss.SearchConstants}
     */
    public JChemSearchOptions(int searchType) {
        // The defaults are 0 for no result limit and no formula search, -1 for no time limit, and
        // all Markush screening types.
        super(searchType);
        set(ABSOLUTE_STEREO, 0);
        set(MAX_RESULT_COUNT, 0);
        set(TIMEOUT, -1L);
        set(RETURNS_NON_HITS, false);
        set(DISSIMILARITY_THRESHOLD, DEFAULT_DISSIMILARITY_THRESHOLD);
        set(DISSIMILARITY_THRESHOLD_EXCLUDED, false);
        set(DISSIMILARITY_METRIC, "tanimoto");
        set(FORMULA_SEARCH_TYPE, 0);
        set(HALT_ON_ERROR, HaltOnErrorOption.DEFAULT);
        set(CACHE_REGISTRATION_NEEDED, true);
        set(OPTIMIZE_QUERIES, true);
        set(MARKUSH_SCREENING_TYPES, EnumSet.allOf(MarkushScreeningType.class));
    }

    /**
     * Because set is overridden, every change that goes through set, whether made here or in
     * SearchOptions, marks this set dirty.
     */
    @Override
    void set(String name, Object value) {
        super.set(name, value);
        dirty = true;
    }

    /**
     * Copies every option of this set, the search type included, into the other set.
     *
     * @param other the set to overwrite
     */
    public void clonecopy(JChemSearchOptions other) {
        // The target set is marked dirty whatever copyInto changed, so its searcher rebuilds its
        // prepared state.
        copyInto(other, true);
        other.dirty = true;
    }

    /**
     * Copies the matching options of this set, the search type included, into an in-memory
     * search option set.
     *
     * @param other the set to overwrite
     */
    public void clonecopy(MolSearchOptions other) {
        copyInto(other, true);
    }

    /**
     * Copies the options of this set, except the search type, into the other set.
     *
     * @param other the set to overwrite
     */
    public void clonecopyOptions(JChemSearchOptions other) {
        // Passing false leaves the search type of the other set as it was.
        copyInto(other, false);
        other.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * @return 0 to use the absolute stereo flag of the table, 1 never absolute, 2 always absolute
     */
    public int getAbsoluteStereo() {
        return getInt(ABSOLUTE_STEREO);
    }

    public void setAbsoluteStereo(int absoluteStereo) {
        set(ABSOLUTE_STEREO, absoluteStereo);
    }

    public int getImplicitHMatching() {
        return getInt(IMPLICIT_H_MATCHING);
    }

    public int getStereoModel() {
        return getInt(STEREO_MODEL);
    }

    public int getVagueBondLevel() {
        return getInt(VAGUE_BOND_LEVEL);
    }

    /**
     * @return true if vague bond level 2 also checks the hybridisation of the atoms
     */
    public boolean getCheckSpHyb() {
        return getBoolean(CHECK_SP_HYB);
    }

    public boolean isExactBondMatching() {
        return getBoolean(EXACT_BOND_MATCHING);
    }

    public boolean isExactQueryAtomMatching() {
        return getBoolean(EXACT_QUERY_ATOM_MATCHING);
    }

    public void setTautomerSearch(int mode) {
        set(TAUTOMER_SEARCH, mode);
    }

    /**
     * @return true if an undefined R-atom of the query matches a group of atoms (the option
     *         values g, gh and ghe), false if it matches a single atom or an undefined R-atom
     */
    public boolean isUndefinedRAtomMatchingGroup() {
        // String.valueOf turns an unset option into "null". That does not start with "g", so an
        // unset option reads as not matching a group.
        return String.valueOf(get(UNDEFINED_R_ATOM)).startsWith("g");
    }

    public HomologyTranslationOption getHomologyBroadTranslation() {
        return (HomologyTranslationOption) get(HOMOLOGY_BROAD);
    }

    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return (HomologyTranslationOption) get(HOMOLOGY_NARROW);
    }

    /**
     * @return the Chemical Terms expression that hits must satisfy, or null
     */
    public String getChemTermsFilter() {
        return (String) get(CHEM_TERMS_FILTER);
    }

    public void setChemTermsFilter(String expression) {
        set(CHEM_TERMS_FILTER, expression);
    }

    /**
     * @param config the Chemical Terms configuration (file name or XML), or null
     */
    public void setChemTermsFilterConfig(String config) {
        set(CHEM_TERMS_FILTER_CONFIG, config);
    }

    /**
     * @return the Chemical Terms filter: expression, configuration, error handling
     */
    public ChemTermsFilterOption getChemTermsFilterOption() {
        return chemTermsFilterOption();
    }

    /**
     * @return the largest number of hits, 0 for no limit
     */
    public int getMaxResultCount() {
        return getInt(MAX_RESULT_COUNT);
    }

    public void setMaxResultCount(int maxResultCount) {
        set(MAX_RESULT_COUNT, maxResultCount);
    }

    /**
     * @return the time limit of a search in milliseconds, negative for no limit
     */
    public long getTotalSearchTimeoutLimitMilliseconds() {
        // The value is read through Number, so a stored Integer works as well as the Long set by
        // the constructor.
        return ((Number) get(TIMEOUT)).longValue();
    }

    /**
     * @return true if the search returns the targets that do not match instead of the hits
     */
    public boolean isReturnsNonHits() {
        return getBoolean(RETURNS_NON_HITS);
    }

    public void setReturnsNonHits(boolean returnsNonHits) {
        set(RETURNS_NON_HITS, returnsNonHits);
    }

    /**
     * @return the SQL query whose cd_id values restrict the search, or null
     */
    public String getFilterQuery() {
        return (String) get(FILTER_QUERY);
    }

    public void setFilterQuery(String filterQuery) {
        set(FILTER_QUERY, filterQuery);
    }

    /**
     * @return the largest dissimilarity of a similarity hit
     */
    public float getDissimilarityThreshold() {
        // The threshold is stored as a float. For example, 0.1 is kept as 0.1f, which is about
        // 0.10000000149 when MatchEngine compares it as a double.
        return ((Number) get(DISSIMILARITY_THRESHOLD)).floatValue();
    }

    public void setDissimilarityThreshold(double threshold) {
        set(DISSIMILARITY_THRESHOLD, (float) threshold);
    }

    /**
     * @return true if a target exactly at the threshold is not a hit
     */
    public boolean isDissimilarityThresholdExcluded() {
        return getBoolean(DISSIMILARITY_THRESHOLD_EXCLUDED);
    }

    /**
     * @return the name of the dissimilarity metric of similarity search
     */
    public String getDissimilarityMetric() {
        return (String) get(DISSIMILARITY_METRIC);
    }

    /**
     * @return the parameters of the dissimilarity metric, or null
     */
    public String getDissimilarityMetricParameters() {
        return (String) get(DISSIMILARITY_METRIC_PARAMETERS);
    }

    /**
     * @return the name of the molecular descriptor used for similarity search, or null for the
     *         chemical fingerprint of the table
     */
    public String getDescriptorName() {
        return (String) get(DESCRIPTOR_NAME);
    }

    /**
     * @return the configuration of the descriptor of similarity search, or null
     */
    public String getDescriptorConfig() {
        return (String) get(DESCRIPTOR_CONFIG);
    }

    /**
     * @return the formula search type, 0 for no formula search
     */
    public Integer getFormulaSearchType() {
        return getInt(FORMULA_SEARCH_TYPE);
    }

    /**
     * @return the molecular formula query, or null
     */
    public String getFormulaSearchQuery() {
        return (String) get(FORMULA_SEARCH_QUERY);
    }

    public HaltOnErrorOption getHaltOnError() {
        return (HaltOnErrorOption) get(HALT_ON_ERROR);
    }

    /**
     * null is stored as DEFAULT, so a value set through this setter is never null.
     */
    public void setHaltOnError(HaltOnErrorOption haltOnError) {
        set(HALT_ON_ERROR, haltOnError == null ? HaltOnErrorOption.DEFAULT : haltOnError);
    }

    /**
     * @return true if the cache built for the search is registered in the database
     */
    public boolean isCacheRegistrationNeeded() {
        return getBoolean(CACHE_REGISTRATION_NEEDED);
    }

    public void setCacheRegistrationNeeded(boolean needed) {
        set(CACHE_REGISTRATION_NEEDED, needed);
    }

    /**
     * @return true if queries are optimised (enumerated) before searching
     */
    public boolean isOptimizeQueries() {
        return getBoolean(OPTIMIZE_QUERIES);
    }

    public void setOptimizeQueries(boolean optimize) {
        set(OPTIMIZE_QUERIES, optimize);
    }

    /**
     * @return true if Markush targets are screened before atom-by-atom search
     */
    public boolean isMarkushScreeningEnabled() {
        // Screening is enabled when at least one type is selected, and an empty set disables it.
        return !markushScreeningTypes().isEmpty();
    }

    /**
     * This replaces any earlier subset: true selects every type, not the types chosen before.
     */
    public void setMarkushScreeningEnabled(boolean enabled) {
        set(MARKUSH_SCREENING_TYPES, enabled
                ? EnumSet.allOf(MarkushScreeningType.class)
                : EnumSet.noneOf(MarkushScreeningType.class));
    }

    /**
     * @param types comma separated Markush screening types (e.g. "atomstat,fingerprint"); null or
     *        empty for all types
     */
    public void setMarkushScreeningTypes(String types) {
        // With no types given, the form is "y" alone. Otherwise the list is prefixed, so
        // "atomstat,fingerprint" becomes "y:atomstat,fingerprint". The current selection is handed
        // to the converter with it.
        String form = (types == null || types.trim().isEmpty()) ? "y" : "y:" + types;
        set(MARKUSH_SCREENING_TYPES, new MarkushScreeningOptionsConverter()
                .fromString(markushScreeningTypes(), form));
    }

    /**
     * @param type a Markush screening type
     * @return true if that screening is used
     */
    public boolean getMarkushScreeningType(MarkushScreeningType type) {
        return markushScreeningTypes().contains(type);
    }

    @SuppressWarnings("unchecked")
    private Set<MarkushScreeningType> markushScreeningTypes() {
        // The setters of this class store only an EnumSet of these types or the converter's
        // result.
        return (Set<MarkushScreeningType>) get(MARKUSH_SCREENING_TYPES);
    }
}
