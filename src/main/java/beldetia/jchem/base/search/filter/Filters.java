/*
 * Combines search filters with logical AND while dropping the shared no-op filter: the helper
 * keeps every argument that is not the very NullSearchFilter.INSTANCE object, and and() picks its
 * return value from how many remain.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.base.search.filter.operators.AndFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filters {
    
    public static SearchFilter and(SearchFilter... filters) {
        List<SearchFilter> nonNullFilters = getNonNullSearchFilters(Arrays.asList(filters));
        
        // When no arguments were given, or all were the no-op instance, that instance itself is
        // returned, so the combination accepts every target.
        if (nonNullFilters.isEmpty()) {
            return NullSearchFilter.INSTANCE;
        }
        
        if (nonNullFilters.size() == 1) {
            return nonNullFilters.get(0);
        } else {
            return new AndFilter(filters);
        }
    }
    
    /**
     * Filters are compared by reference, so only the shared INSTANCE is dropped; argument order is
     * kept.
     */
    private static List<SearchFilter> getNonNullSearchFilters(List<SearchFilter> allFilters) {
        ArrayList<SearchFilter> meaningFulFilters = new ArrayList<>();
        for (SearchFilter filter : allFilters) {
            if (filter != NullSearchFilter.INSTANCE) {
                meaningFulFilters.add(filter);
            }
        }
        return meaningFulFilters;
    }
    
}
