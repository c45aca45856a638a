/*
 * Rejects targets with zero nodes for every search type except similarity, where every target is
 * passed on as a hit.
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

class NonEmptyQueryEmptyTarget implements SearchFilter {
    private final int searchType;

    NonEmptyQueryEmptyTarget(final JChemSearchOptions searchOptions) {
        this.searchType = searchOptions.getSearchType();
    }

    @Override
    public SearchFilterResult accept(final int cdId,
                                     final Supplier<ChemicalStructure> target,
                                     final MolIndexEntry targetMolIndexEntry, final boolean isNonHitCollected) throws FilterException {

        // For similarity searches the supplier is never called, so no structure is fetched; for
        // other types a target whose node count is 0 yields NOT_HIT.
        if (searchType != SearchConstants.SIMILARITY) {
            final boolean isTargetEmpty = target.get().getNodeCount() == 0;

            if (isTargetEmpty) {
                return SearchFilterResult.NOT_HIT;
            }
        }

        return SearchFilterResult.HIT;
    }
}
