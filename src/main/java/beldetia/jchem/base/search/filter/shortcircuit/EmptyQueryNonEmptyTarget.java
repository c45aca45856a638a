/*
 * Rejects targets that have any nodes, for every search type except substructure, full fragment
 * and similarity, and passes every target for those three types.
 */
package beldetia.jchem.base.search.filter.shortcircuit;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.model.ChemicalStructure;

import java.util.function.Supplier;

class EmptyQueryNonEmptyTarget implements SearchFilter {
    private final int searchType;

    EmptyQueryNonEmptyTarget(final JChemSearchOptions searchOptions) {
        this.searchType = searchOptions.getSearchType();
    }

    @Override
    public SearchFilterResult accept(final int cdId,
                                     final Supplier<ChemicalStructure> target,
                                     final MolIndexEntry targetMolIndexEntry, final boolean isNonHitCollected) throws FilterException {
        // Checking the type first means the target supplier is only invoked, and the structure
        // only fetched, when the rule applies.
        if (isFilterUsed(searchType)) {
            final boolean isTargetEmpty = target.get().getNodeCount() == 0;

            if (!isTargetEmpty) {
                return SearchFilterResult.NOT_HIT;
            }
        }

        return SearchFilterResult.HIT;
    }

    /**
     * Static, so a caller can check whether the rule applies to a search type without building the
     * filter; a similarity search, for example, returns false.
     */
    public static boolean isFilterUsed(final int searchType) {
        return searchType != SearchConstants.SUBSTRUCTURE && searchType != SearchConstants.FULL_FRAGMENT
                && searchType != SearchConstants.SIMILARITY;
    }
}
