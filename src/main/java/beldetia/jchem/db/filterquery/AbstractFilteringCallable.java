/*
 * Wraps one filtered search as a Callable so it can be handed to an executor. All arguments are
 * stored at construction, and call() passes them on to filteringJChemSearch.filteredSearch. The
 * same AtomicBoolean instance is handed over, so any thread holding it shares its value with the
 * running search.
 */
package beldetia.jchem.db.filterquery;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.FilteringJChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractFilteringCallable implements Callable<FilteringJChemSearch.FilteringJChemSearchResult> {
    private final IntVector sortedFilterIDList;
    private final IntVector sortedFilterIDNotList;
    private final FilteringJChemSearch filteringJChemSearch;
    private final FilteringDBParams filteringDBParams;
    private final AtomicBoolean isStopRequested;
    private final int runMode;
    private final DistributedSearchParameters searchParameters;

    protected AbstractFilteringCallable(IntVector sortedFilterIDList,
            IntVector sortedFilterIDNotList, FilteringJChemSearch filteringJChemSearch,
            FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested,
            int runMode, DistributedSearchParameters searchParameters) {
        super();
        this.sortedFilterIDList = sortedFilterIDList;
        this.sortedFilterIDNotList = sortedFilterIDNotList;
        this.filteringJChemSearch = filteringJChemSearch;
        this.filteringDBParams = filteringDBParams;
        this.isStopRequested = isStopRequested;
        this.runMode = runMode;
        this.searchParameters = searchParameters;
    }
    
    @Override
    public FilteringJChemSearch.FilteringJChemSearchResult call() throws Exception {
        // Each call passes clones of the two sorted ID vectors rather than the stored ones, so the
        // stored vectors are never the objects filteredSearch works on. A null list stays null and
        // is passed through as null.
        IntVector idListClone = sortedFilterIDList == null ? null : sortedFilterIDList.clone();
        IntVector idNotListClone = sortedFilterIDNotList == null ? null : sortedFilterIDNotList.clone();
        return filteringJChemSearch.filteredSearch(filteringDBParams, isStopRequested, runMode, 
                idListClone, idNotListClone, searchParameters);
    }
}
