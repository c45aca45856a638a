package beldetia.sss.search;

import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.search.options.TautomerEqualityMode;

import java.io.File;

/**
 * Options of the in-memory structure search ({@link MolSearch}).
 */
public class MolSearchOptions extends SearchOptions {

    private boolean verbose = false;

    /**
     * @param searchType the search type, see {@link beldetia.sss.SearchConstants}
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Copies every option of this set, the search type included, into the other set.
     *
     * @param other the set to overwrite
     */
    public void clonecopy(JChemSearchOptions other) {
        copyInto(other, true);
        // Marks the target set dirty after overwriting it. verbose is a field, not a named value,
        // so copyInto leaves it out here.
        other.setDirty(true);
    }

    /**
     * Copies the options of this set, except the search type, into the other set.
     *
     * @param other the set to overwrite
     */
    public void clonecopyOptions(MolSearchOptions other) {
        copyInto(other, false);
        // verbose lives outside the named values and copyInto skips it, so it is copied by hand.
        other.verbose = verbose;
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return (TautomerEqualityMode) get(TAUTOMER_EQUALITY_MODE);
    }

    /**
     * A null mode stores the default mode, so this option is never left null by the setter.
     */
    public void setTautomerEqualityMode(TautomerEqualityMode mode) {
        set(TAUTOMER_EQUALITY_MODE, mode == null ? TautomerEqualityMode.getDefault() : mode);
    }

    public void setTautomerSearch(int mode) {
        set(TAUTOMER_SEARCH, mode);
    }

    public void setImplicitHMatching(int mode) {
        set(IMPLICIT_H_MATCHING, mode);
    }

    public void setStereoModel(int model) {
        set(STEREO_MODEL, model);
    }

    public void setVagueBondLevel(int level) {
        set(VAGUE_BOND_LEVEL, level);
    }

    public void setExactQueryAtomMatching(boolean exact) {
        set(EXACT_QUERY_ATOM_MATCHING, exact);
    }

    public void setExactBondMatching(boolean exact) {
        set(EXACT_BOND_MATCHING, exact);
    }

    public void setQueryAbsoluteStereo(boolean absolute) {
        set(QUERY_ABSOLUTE_STEREO, absolute);
    }

    public void setTargetAbsoluteStereo(boolean absolute) {
        set(TARGET_ABSOLUTE_STEREO, absolute);
    }

    public void setMarkushEnabled(boolean enabled) {
        set(MARKUSH_ENABLED, enabled);
    }

    public void setMarkushAromHandling(MarkushAromaticityHandlingOption handling) {
        set(MARKUSH_AROM_HANDLING, handling);
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption translation) {
        set(HOMOLOGY_BROAD, translation);
    }

    /**
     * @param expression the Chemical Terms expression that hits must satisfy, or null
     */
    public void setChemTermsFilter(String expression) {
        set(CHEM_TERMS_FILTER, expression);
    }

    /**
     * @param config the Chemical Terms configuration file, or null
     */
    public void setChemTermsFilterConfig(File config) {
        set(CHEM_TERMS_FILTER_CONFIG, config == null ? null : config.getPath());
    }

    /**
     * @param option the Chemical Terms filter, {@link ChemTermsFilterOption#NULL} for none
     */
    public void setChemTermsFilterOption(ChemTermsFilterOption option) {
        set(CHEM_TERMS_FILTER, option.getChemTermsFilter());
        set(CHEM_TERMS_FILTER_CONFIG, option.getChemTermsFilterConfig());
        set(IGNORE_CT_EXCEPTIONS, option.isIgnoreCTExceptions());
    }

    /**
     * @param verbose true to log the steps of the search
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Package-private: only classes of this package read the flag.
     */
    boolean isVerbose() {
        return verbose;
    }
}
