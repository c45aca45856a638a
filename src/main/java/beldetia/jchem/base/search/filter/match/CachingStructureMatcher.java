/*
 * Lets several filters read the hits of one query on the same target without searching twice. The
 * query is set once at construction. match and isMatching switch the matcher to a target only when
 * handed a different object, which also resets the hit cache. Iterators read hits through get,
 * which serves cached hits or fetches the next one, and an iterator fails once the target has
 * changed.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.enumeration.MarkushChecker;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.util.EmptyArrays;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper of beldetia.sss.matcher.StructureMatcher which caches the hits of the current target,
 * so it can be used by many filters simultaneously.
 */
public class CachingStructureMatcher {

    private final StructureMatcher matcher;
    private final boolean isTautomerSearchUsingGeneric;
    private ChemicalStructure currentTarget;
    /**
     * Hits found so far for currentTarget, in the order the matcher returned them; every iterator
     * over that target reads from this list.
     */
    private List<SearchHit> elementCache = new ArrayList<>();
    /**
     * Set once the matcher has reported no further hit, so later reads past the cache return null
     * without asking it again.
     */
    private boolean nullReached;

    public CachingStructureMatcher(
            Molecule query, 
            StructureMatcher searcher, 
            boolean isTautomerSearchUsingGeneric) {
        this.matcher = searcher;
        this.matcher.setQuery(query, EmptyArrays.INT);
        this.isTautomerSearchUsingGeneric = isTautomerSearchUsingGeneric;
    }

    public Iterator<SearchHit> match(ChemicalStructure target) {
        setTarget(target);
        return new MatchIterator();
    }

    private void setTarget(ChemicalStructure target) {
        // Compared by reference, not equals, so an equal but distinct structure object still
        // resets the matcher and the cache.
        if (currentTarget != target) {
            if (isTautomerSearchUsingGeneric) {
                matcher.setOrigTargetMayBeMarkush(MarkushChecker.isMarkushMolecule(target.asMolecule()));
            }
            matcher.setTarget(target, EmptyArrays.INT);
            this.currentTarget = target;
            this.elementCache = new ArrayList<>();
            this.nullReached = false;
        }
    }

    public boolean isMatching(ChemicalStructure target) throws SearchException {
        setTarget(target);
        return matcher.isMatching();
    }

    /**
     * @param index the index of requested element.
     * @return null if index >= size of the iteration (number of hit).
     * @throws SearchException 
     */
    private SearchHit get(int index) throws SearchException {

        if (index < elementCache.size()) {
            return elementCache.get(index);
        }

        if (nullReached) {
            return null;
        }

        SearchHit nextElement;
        // Each iterator requests indexes 0, 1, 2 in order, so a read past the cache is always for
        // exactly the next hit; the first one uses findFirstHit and later ones findNextHit.
        if (elementCache.isEmpty()) {
            nextElement = matcher.findFirstHit();
        } else {
            nextElement = matcher.findNextHit();
        }

        if (nextElement != null) {
            elementCache.add(nextElement);
        } else {
            nullReached = true;
        }

        return nextElement;
    }

    private class MatchIterator extends AbstractIterator<SearchHit> {
        private int state = 0;
        private final ChemicalStructure myTarget;

        MatchIterator() {
            this.myTarget = currentTarget;
        }

        @Override
        protected SearchHit computeNext() {
            checkState();
            try {
                SearchHit next = get(state);
                state++;
                if (next == null) {
                    // Marks the end for the Guava iterator, which ignores the null returned with
                    // it; a second iterator over the same target ends at the same index.
                    endOfData();
                }
                return next;
            } catch (SearchException e) {
                // SearchException is checked and computeNext cannot declare it, so it escapes
                // unchecked from hasNext or next.
                throw new RuntimeException(e);
            }
        }

        private void checkState() {
            if (myTarget != currentTarget) {
                throw new IllegalStateException("The target has been changed since this iterator was created.");
            }
        }

    }
    
}
