package beldetia.jchem.base.search.filter.shortcircuit;

import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Creates the filter that settles empty queries and empty targets before any matching.
 */
public class ShortCircuitFilters {

    private ShortCircuitFilters() {
    }

    /**
     * @param emptyQuery true if the query is empty
     * @return for an empty query the filter rejecting non-empty targets, otherwise the filter
     *         rejecting empty targets
     */
    public static SearchFilter create(boolean emptyQuery, JChemSearchOptions searchOptions) {
        // The two cases exclude each other, so exactly one rule filter is made per query.
        return emptyQuery
                ? new EmptyQueryNonEmptyTarget(searchOptions)
                : new NonEmptyQueryEmptyTarget(searchOptions);
    }
}
