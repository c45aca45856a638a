package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

/**
 * Matches a query structure against target structures for the search filters: tells whether
 * the query matches and lists its hits one by one.
 */
public abstract class StructureMatcher {

    /**
     * @param query the query structure
     * @param excludedAtoms indexes of query atoms left out of matching
     */
    public abstract void setQuery(Molecule query, int[] excludedAtoms);

    /**
     * @param target the target structure
     * @param excludedAtoms indexes of target atoms no query atom may match
     */
    public abstract void setTarget(ChemicalStructure target, int[] excludedAtoms);

    /**
     * @param mayBeMarkush true if the original target may be a Markush structure
     */
    public abstract void setOrigTargetMayBeMarkush(boolean mayBeMarkush);

    /**
     * @return true if the query matches the current target
     * @throws SearchException if the structures cannot be compared
     */
    public abstract boolean isMatching() throws SearchException;

    /**
     * @return the first hit in the current target, or null if there is none
     * @throws SearchException if the structures cannot be compared
     */
    public abstract SearchHit findFirstHit() throws SearchException;

    /**
     * @return the next hit after the one returned last, or null if there are no more
     * @throws SearchException if the structures cannot be compared
     */
    public abstract SearchHit findNextHit() throws SearchException;
}
