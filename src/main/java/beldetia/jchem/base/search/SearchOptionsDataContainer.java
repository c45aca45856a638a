/*
 * Builds the per-search settings for the pipeline search once, at construction: formula search
 * settings and a MolSearchOptions copy adjusted for the target collection. The stereo model and
 * implicit hydrogen matching mode are resolved first and passed into calcMolSearchOptions.
 * calcMolSearchOptions reads the absStereoMode field directly, so that field has to be set before
 * it runs. Building the options also clears the dirty flag on the given JChemSearchOptions.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.TautomerEqualityMode;

/**
 * Contains data for the pipeline search
 *
 */
public class SearchOptionsDataContainer {

    private final MolSearchOptions molSearchOptions;

    private final boolean formulaSearchEnabled;

    private final String formulaSearchQuery;

    private final Integer formulaSearchType;

    private final boolean absStereoMode;


    public SearchOptionsDataContainer(final TargetCollectionMetaData targetCollectionMetaData,
            final JChemSearchOptions searchOptions,
            final boolean markushTable,
            final MolSetSearchQueryEnumerator queryEnumerator) {
        formulaSearchEnabled = calcFormulaSearchEnabled(searchOptions);
        // The formula query and type are kept only when formula search is enabled; otherwise both
        // stay null.
        if (formulaSearchEnabled) {
            formulaSearchQuery = searchOptions.getFormulaSearchQuery();
            formulaSearchType = searchOptions.getFormulaSearchType();
        } else {
            formulaSearchQuery = null;
            formulaSearchType = null;
        }
        // This must come before calcMolSearchOptions, which copies this field into the query and
        // target absolute stereo settings.
        absStereoMode = calcAbsStereoMode(searchOptions, targetCollectionMetaData);
        final int selectedStereoModel = selectStereoModel(searchOptions, targetCollectionMetaData);
        final int hydrogenMatchingMode = initImplHMatching(searchOptions, targetCollectionMetaData);
        molSearchOptions = calcMolSearchOptions(searchOptions,
            targetCollectionMetaData,
            markushTable,
            queryEnumerator,
            selectedStereoModel,
            hydrogenMatchingMode);
    }

    private boolean calcFormulaSearchEnabled(final JChemSearchOptions searchOptions) {
        // Formula search is enabled only when the type is nonzero and the query is neither null
        // nor empty.
        return !(searchOptions.getFormulaSearchType() == 0 || searchOptions.getFormulaSearchQuery() == null
                || searchOptions.getFormulaSearchQuery().equals(""));
    }

    private boolean calcAbsStereoMode(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData) {
        final int absoluteStereo = searchOptions.getAbsoluteStereo();
        // A value of 2 forces absolute stereo on and 1 forces it off; any other value falls back
        // to the collection's setting.
        if (absoluteStereo == 2) {
            return true;
        } else if (absoluteStereo == 1) {
            return false;
        }
        return targetCollectionMetaData.isAbsoluteStereo();
    }

    private MolSearchOptions calcMolSearchOptions(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData,
            final boolean markushTable,
            final MolSetSearchQueryEnumerator queryEnumerator,
            final int selectedStereoModel,
            final int mode) {
        // The object starts as substructure options and then takes the caller's settings through
        // clonecopy; the checks below read the search type from this copy.
        final MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        searchOptions.clonecopy(mso);
        // The vague bond level is reset to 0 for every search type except superstructure.
        if (mso.getSearchType() != SearchConstants.SUPERSTRUCTURE) {
            mso.setVagueBondLevel(0);
        }

        // When the query enumerator has already produced tautomers, tautomer search is switched
        // off. Otherwise a value of 2 becomes 1 only for duplicate search on a collection with
        // tautomer duplicate filtering, and 0 in every other case.
        if (queryEnumerator.areTautomersEnumerated()) {
            mso.setTautomerSearch(0);
        } else if (mso.getTautomerSearch() == 2) {
            final boolean isTDF = targetCollectionMetaData.isTautomerDuplicateFilteringEnabled()
                    && mso.getSearchType() == SearchConstants.DUPLICATE;
            mso.setTautomerSearch(isTDF ? 1 : 0);
        }

        // Equality searches take the collection's tautomer equality mode; all other searches use
        // the default mode.
        if (SearchTypeUtils.isEqualitySearch(mso.getSearchType())) {
            mso.setTautomerEqualityMode(targetCollectionMetaData.getTautomerEqualityMode());
        } else {
            mso.setTautomerEqualityMode(TautomerEqualityMode.getDefault());
        }

        mso.setQueryAbsoluteStereo(absStereoMode);
        mso.setTargetAbsoluteStereo(absStereoMode);
        mso.setMarkushEnabled(markushTable);
        mso.setChemTermsFilterOption(ChemTermsFilterOption.NULL);
        mso.setStereoModel(selectedStereoModel);
        mso.setImplicitHMatching(mode);
        // The caller's options are marked not dirty once their values have been copied into the
        // new object.
        searchOptions.setDirty(false);
        return mso;
    }

    private int selectStereoModel(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData) {
        int selectedStereoModel = searchOptions.getStereoModel();
        // Stereo model 3 becomes 0 only for duplicate search on a query-type collection; every
        // other value is passed through unchanged.
        if (selectedStereoModel == 3 && targetCollectionMetaData.getCollectionType().isQuery()
                && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            selectedStereoModel = 0;
        }
        return selectedStereoModel;
    }

    private int initImplHMatching(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData) {
        int mode = searchOptions.getImplicitHMatching();
        // Mode 3 becomes 2 for duplicate search on a query collection. Mode 0 becomes 2 in that
        // same case and 1 otherwise, so mode 0 in a substructure search returns 1. Other modes are
        // returned as they are.
        if (mode == 3) {
            if (targetCollectionMetaData.getCollectionType().isQuery()
                    && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                mode = 2;
            }
        } else if (mode == 0) {
            if (targetCollectionMetaData.getCollectionType().isQuery()
                    && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                mode = 2;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    boolean isFormulaSearchEnabled() {
        return formulaSearchEnabled;
    }

    String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    /**
     * Call this only after isFormulaSearchEnabled returns true: when formula search is disabled
     * the Integer field is null, and unboxing it to int throws NullPointerException.
     */
    int getFormulaSearchType() {
        return formulaSearchType;
    }

    boolean getAbsStereoMode() {
        return absStereoMode;
    }

    MolSearchOptions getMolSearchOptions() {
        return molSearchOptions;
    }

}
