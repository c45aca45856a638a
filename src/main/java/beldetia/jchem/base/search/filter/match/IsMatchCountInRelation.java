/*
 * Accepts a target when its number of query hits compares to a fixed limit under one of five
 * relations. Hits come from the caching matcher, but counting stops as soon as the count decides
 * the relation, so a target with many hits is not fully enumerated.
 */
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

public class IsMatchCountInRelation implements SearchFilter {

    private final String relation;
    private final int hitLimit;
    private final CachingStructureMatcher matcher;

    /**
     * 
     * @param matcher matcher used to find the hits of the query in the target.
     * @param relation one of "=", "<", "<=", ">", ">="; the number of hits is compared to
     *            hitLimit with it.
     * @param hitLimit the number of hits is checked against this value.
     */
    public IsMatchCountInRelation(
            CachingStructureMatcher matcher, 
            String relation, 
            int hitLimit) {
        this.matcher = matcher;
        this.relation = relation;
        this.hitLimit = hitLimit;
    }

    @Override
    public SearchFilterResult accept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        try {
            return SearchFilterResult.fromBoolean(doAccept(target.get()));
        } catch (SearchException e) {
            throw new FilterException(e);
        }
    }

    private boolean doAccept(ChemicalStructure target) throws SearchException {
        int foundHits = 0;
        int hitToCollect;

        // These relations must see one hit beyond the limit to tell equal from greater: with "<="
        // and limit 3, collecting 4 hits shows the count exceeds 3, and the test returns false.
        if (relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
            hitToCollect = hitLimit + 1;
        } else if (relation.equals("<") || relation.equals(">=")) {
            // Reaching the limit already decides these: with ">=" and limit 3 the third hit makes
            // the result true, and with "<" it makes it false.
            hitToCollect = hitLimit;
        } else {
            // An unknown relation is rejected before any matching starts.
            throw new SearchException("Illegal relation parameter\"" + relation + "\".");
        }

        Iterator<SearchHit> matches = matcher.match(target);
        while (matches.hasNext()) {
            matches.next();
            foundHits++;
            // The check follows the increment, so at least one hit is read whenever one exists;
            // with limit 0 and "<", a single hit already yields false.
            if (foundHits >= hitToCollect) {
                break;
            }
        }

        if (relation.equals("=")) {
            return foundHits == hitLimit;
        } else if (relation.equals("<")) {
            return foundHits < hitLimit;
        } else if (relation.equals("<=")) {
            return foundHits <= hitLimit;
        } else if (relation.equals(">")) {
            return foundHits > hitLimit;
        } else if (relation.equals(">=")) {
            return foundHits >= hitLimit;
        } else {
            throw new IllegalArgumentException("Illegal relation: " + relation);
        }
    }
}
