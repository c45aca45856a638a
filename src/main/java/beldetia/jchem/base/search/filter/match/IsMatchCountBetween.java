package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * Hits when the hit count lies in a range whose bounds can each be inclusive or exclusive.
 */
public class IsMatchCountBetween implements SearchFilter {

    private int hitLimitLow;
    private final boolean isLowerLimitIncluded;
    private int hitLimitHigh;
    private final boolean isHigherLimitIncluded;
    private final CachingStructureMatcher matcher;

    /**
     * 
     * @param matcher matcher used to find the hits of the query in the target.
     * @param hitLimitLow lower bound of the interval.
     * @param isLowerLimitIncluded indicates whether the lower bound should be included in the interval.
     * @param hitLimitHigh higher bound of the interval.
     * @param isHigherLimitIncluded indicates whether the higher bound should be included in the interval.
     */
    public IsMatchCountBetween(
            CachingStructureMatcher matcher, 
            int hitLimitLow, 
            boolean isLowerLimitIncluded, 
            int hitLimitHigh, 
            boolean isHigherLimitIncluded) {
        this.matcher = matcher;
        this.hitLimitLow = hitLimitLow;
        this.isLowerLimitIncluded = isLowerLimitIncluded;
        this.hitLimitHigh = hitLimitHigh;
        this.isHigherLimitIncluded = isHigherLimitIncluded;
    }

    @Override
    public SearchFilterResult accept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        try {
            return SearchFilterResult.fromBoolean(doAccept(cdId, target,  targetMolIndexEntry));
        } catch (SearchException e) {
            throw new FilterException(e);
        }
    }

    private boolean doAccept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry) throws FilterException, SearchException {
        int foundHits = 0;
        // the limits are adjusted per call, the configured values must stay unchanged
        int hitLimitLow = this.hitLimitLow;
        int hitLimitHigh = this.hitLimitHigh;

        // Exclusive bounds are turned into inclusive ones. For example, exclusive 2 to 5 becomes 3
        // to 4. Integer.MAX_VALUE means no upper bound and is left as it is.
        if (!isLowerLimitIncluded) {
            hitLimitLow++;
        }

        if (!isHigherLimitIncluded && hitLimitHigh != Integer.MAX_VALUE) {
            hitLimitHigh--;
        }

        // An empty range, such as exclusive 3 to 4, rejects every target without searching.
        if (hitLimitLow > hitLimitHigh) {
            return false;
        }

        // if no upper limit was set, we use same approach as with just a lower limit set.
        if (hitLimitHigh == Integer.MAX_VALUE) {
            // With no upper bound, only the lower limit matters.
            return new IsMatchCountInRelation(matcher, ">=", hitLimitLow).accept(cdId, target, targetMolIndexEntry, false).isHit();
        } else {
            // Counting one hit beyond the upper bound is enough to show that it was exceeded. For
            // example, an upper bound of 4 stops after 5 hits.
            int hitToCollect = hitLimitHigh + 1;
            Iterator<SearchHit> matches = matcher.match(target.get());

            while (matches.hasNext() && foundHits < hitToCollect) {
                matches.next();
                foundHits++;
            }

            return hitLimitLow <= foundHits && foundHits <= hitLimitHigh;
        }
    }
}
