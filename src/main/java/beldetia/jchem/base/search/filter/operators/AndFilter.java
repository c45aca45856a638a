/*
 * Combines child filters with logical AND, asking each in its given order and stopping early once
 * a target is rejected. When non-hits are not being collected, the first child result that is not
 * a hit ends the loop. Otherwise the results are merged one by one with SearchFilterResult.and, so
 * an empty filter list yields HIT.
 */
package beldetia.jchem.base.search.filter.operators;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;

import java.util.List;
import java.util.function.Supplier;

public class AndFilter implements SearchFilter {
    /**
     * Fixed at construction by List.of, which makes an unmodifiable list and throws on a null
     * element.
     */
    private final List<SearchFilter> filters;

    public AndFilter(SearchFilter... filters) {
        this.filters = List.of(filters);
    }

    @Override
    public SearchFilterResult accept(final int cdId,
                                     final Supplier<ChemicalStructure> target,
                                     final MolIndexEntry targetMolIndexEntry,
                                     final boolean isNonHitCollected) throws FilterException {
        SearchFilterResult cumulated = SearchFilterResult.HIT;

        for (SearchFilter each : this.filters) {
            final SearchFilterResult res = each.accept(cdId, target, targetMolIndexEntry, isNonHitCollected);
            if (!isNonHitCollected && !res.isHit()) {
                return SearchFilterResult.NOT_HIT;
            }
            if (res == SearchFilterResult.NOT_HIT && cumulated == SearchFilterResult.HIT) {
                return SearchFilterResult.NOT_HIT;
            }
            cumulated = cumulated.and(res);
        }

        return cumulated;
    }
}
