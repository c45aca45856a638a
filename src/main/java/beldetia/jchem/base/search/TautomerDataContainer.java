/*
 * Decides at construction whether tautomer handling applies to a search, and keeps the
 * collection's tautomer equality mode for later use.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.struc.Molecule;

/**
 * Contains data for tautomer search
 * 
 */
public class TautomerDataContainer {

    private final boolean isTautomerSearch;

    private final TautomerEqualityMode tautomerEqualityMode;

    public TautomerDataContainer(final TargetCollectionMetaData targetCollectionMetaData,
            final JChemSearchOptions searchOptions,
            final Molecule queryMol) {
        this.isTautomerSearch = calcTautomerSearch(searchOptions.getSearchType(),
            searchOptions.getTautomerSearch(),
            targetCollectionMetaData.isTautomerDuplicateFilteringEnabled(),
            MolSetSearch.hashCodeApplicable(queryMol));
        this.tautomerEqualityMode = targetCollectionMetaData.getTautomerEqualityMode();
    }

    private boolean calcTautomerSearch(final int searchType,
            final int tautomerSearch,
            final boolean tdfEnabled,
            final boolean hashCodeApplicable) {
        // Tautomer search needs a tautomer setting that asks for it and a suitable search type.
        // Duplicate search always qualifies; full and full-fragment search qualify only when hash
        // codes apply to the query. For example, setting 1 with a substructure search gives false.
        final boolean isTautomerSearch = isTautomerNeeded(searchType, tautomerSearch, tdfEnabled)
                && (searchType == SearchConstants.DUPLICATE || ((searchType == SearchConstants.FULL || searchType == SearchConstants.FULL_FRAGMENT)
                        && hashCodeApplicable));
        return isTautomerSearch;
    }

    private boolean isTautomerNeeded(final int searchType, final int tautomerSearch, final boolean isTDF) {
        // Settings 1 and 3 always request tautomers; setting 2 does so only for duplicate search
        // with tautomer duplicate filtering enabled; any other value never does.
        if (tautomerSearch == 1 || tautomerSearch == 3) {
            return true;
        } else if (tautomerSearch == 2 && isTDF && searchType == SearchConstants.DUPLICATE) {
            return true;
        }
        return false;
    }

    public boolean isTautomerSearch() {
        return isTautomerSearch;
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
}
