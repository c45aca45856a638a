/*
 * Accepts a target exactly when the caching matcher reports that the query matches it, so only
 * whether a match exists is tested, not how many hits there are.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Objects;
import java.util.function.Supplier;

public class IsMatching implements SearchFilter {

    private final CachingStructureMatcher matcher;

    public IsMatching(CachingStructureMatcher matcher) {
        Objects.requireNonNull(matcher);
        this.matcher = matcher;
    }

    @Override
    public SearchFilterResult accept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        try {
            // Any exception, including a runtime one from the supplier or the matcher, is wrapped
            // in FilterException, so callers see one failure type.
            return SearchFilterResult.fromBoolean(matcher.isMatching(target.get()));
        } catch (Exception e) {
            throw new FilterException(e);
        }
    }

}
