package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.search.options.TautomerEqualityMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the search option sets: the search type and the matching options shared by the
 * in-memory search ({@link MolSearchOptions}) and the database search
 * ({@link JChemSearchOptions}).
 * <p>
 * The values are kept by name, so option sets can be copied into each other
 * ({@code a.clonecopy(b)} copies {@code a} into {@code b}) and compared.
 * <p>
 * Integer options and their values:
 * <ul>
 * <li>search type: see {@link SearchConstants}</li>
 * <li>tautomer search: 0 off, 1 on, 2 on for duplicate search of tables with tautomer duplicate
 * filtering, 3 on with the generic tautomer</li>
 * <li>implicit H matching: 0 default of the table, 1 enabled, 2 disabled (query implicit H counts
 * are exact), 3 ignored</li>
 * <li>stereo model: 0 default, 1 global, 2 local, 3 global for duplicate search</li>
 * <li>vague bond level: 0 strict bond matching, 1 single/aromatic, 2 any order with
 * hybridisation check, 3 any order</li>
 * </ul>
 */
public class SearchOptions implements Cloneable, java.io.Serializable {

    static final String SEARCH_TYPE = "searchType";
    static final String TAUTOMER_SEARCH = "tautomerSearch";
    static final String TAUTOMER_EQUALITY_MODE = "tautomerEqualityMode";
    static final String IMPLICIT_H_MATCHING = "implicitHMatching";
    static final String STEREO_MODEL = "stereoModel";
    static final String VAGUE_BOND_LEVEL = "vagueBondLevel";
    static final String EXACT_QUERY_ATOM_MATCHING = "exactQueryAtomMatching";
    static final String EXACT_BOND_MATCHING = "exactBondMatching";
    static final String QUERY_ABSOLUTE_STEREO = "queryAbsoluteStereo";
    static final String TARGET_ABSOLUTE_STEREO = "targetAbsoluteStereo";
    static final String MARKUSH_ENABLED = "markushEnabled";
    static final String MARKUSH_AROM_HANDLING = "markushAromHandling";
    static final String HOMOLOGY_BROAD = "homologyBroadTranslation";
    static final String HOMOLOGY_NARROW = "homologyNarrowTranslation";
    static final String CHEM_TERMS_FILTER = "chemTermsFilter";
    static final String CHEM_TERMS_FILTER_CONFIG = "chemTermsFilterConfig";
    static final String IGNORE_CT_EXCEPTIONS = "ignoreCTExceptions";
    static final String UNDEFINED_R_ATOM = "undefinedRAtom";
    static final String BRIDGING_R_ALLOWED = "bridgingRAllowed";
    static final String R_LIGAND_EQUALITY_CHECK = "RLigandEqualityCheck";
    static final String CHECK_SP_HYB = "checkSpHyb";

    /** Undefined R-atom matching values, in the order of their option letters. */
    static final String[] UNDEFINED_R_ATOM_VALUES = {"g", "gh", "ghe", "a", "u"};

    /**
     * A TreeMap keeps names sorted, so toList lists them in name order and two sets can be
     * compared item by item.
     */
    private Map<String, Object> values = new TreeMap<>();

    /**
     * @param searchType the search type, see {@link SearchConstants}
     */
    protected SearchOptions(int searchType) {
        set(SEARCH_TYPE, searchType);
        set(TAUTOMER_SEARCH, 0);
        set(TAUTOMER_EQUALITY_MODE, TautomerEqualityMode.getDefault());
        set(IMPLICIT_H_MATCHING, 0);
        set(STEREO_MODEL, 0);
        set(VAGUE_BOND_LEVEL, 0);
        set(EXACT_QUERY_ATOM_MATCHING, false);
        set(EXACT_BOND_MATCHING, false);
        set(QUERY_ABSOLUTE_STEREO, false);
        set(TARGET_ABSOLUTE_STEREO, false);
        set(MARKUSH_ENABLED, false);
        set(MARKUSH_AROM_HANDLING, MarkushAromaticityHandlingOption.DEFAULT);
        set(HOMOLOGY_BROAD, HomologyTranslationOption.NONE);
        set(HOMOLOGY_NARROW, HomologyTranslationOption.NONE);
        set(IGNORE_CT_EXCEPTIONS, false);
        set(UNDEFINED_R_ATOM, "g");
        set(BRIDGING_R_ALLOWED, false);
        set(R_LIGAND_EQUALITY_CHECK, true);
        set(CHECK_SP_HYB, true);
    }

    /** Sets an option value. */
    void set(String name, Object value) {
        values.put(name, value);
    }

    /** @return an option value, or null if unset */
    Object get(String name) {
        return values.get(name);
    }

    int getInt(String name) {
        Object v = values.get(name);
        // An unset option reads as 0. A value that is not a Number throws ClassCastException.
        return v == null ? 0 : ((Number) v).intValue();
    }

    boolean getBoolean(String name) {
        // An unset or non-Boolean value reads as false.
        return Boolean.TRUE.equals(values.get(name));
    }

    /**
     * Copies every option of this set into the other.
     *
     * @param other the set to overwrite
     * @param withSearchType false to keep the search type of the other set
     */
    void copyInto(SearchOptions other, boolean withSearchType) {
        // The other set's type is saved before putAll overwrites it.
        Object otherType = other.values.get(SEARCH_TYPE);
        // Keys found only in the other set survive. The value objects are shared between the two
        // sets, not copied.
        other.values.putAll(values);
        if (!withSearchType) {
            // If the other set had no type, null is put back and getSearchType then returns 0.
            other.values.put(SEARCH_TYPE, otherType);
        }
    }

    /**
     * @return the search type, see {@link SearchConstants}
     */
    public int getSearchType() {
        return getInt(SEARCH_TYPE);
    }

    /**
     * @return the tautomer search mode (0 off, 1 on, 2 table dependent, 3 generic)
     */
    public int getTautomerSearch() {
        return getInt(TAUTOMER_SEARCH);
    }

    /**
     * @return the option values as "name=value" items, in name order, for comparison of sets
     */
    public List<String> toList() {
        List<String> list = new ArrayList<>(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            list.add(e.getKey() + "=" + e.getValue());
        }
        return list;
    }

    /**
     * @return a copy of this option set, of the same class
     * @throws CloneNotSupportedException never
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchOptions copy = (SearchOptions) super.clone();
        // super.clone shares the map, so the copy gets its own map. The value objects are still
        // shared.
        copy.values = new TreeMap<>(values);
        return copy;
    }

    /**
     * The Chemical Terms filter held by the options.
     */
    ChemTermsFilterOption chemTermsFilterOption() {
        // Both values are cast to String, so the configuration must be stored as a path string, as
        // setChemTermsFilterConfig does.
        return new ChemTermsFilterOption((String) get(CHEM_TERMS_FILTER),
                (String) get(CHEM_TERMS_FILTER_CONFIG), getBoolean(IGNORE_CT_EXCEPTIONS));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toList();
    }
}
