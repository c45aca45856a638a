package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.sql.QueryResultCollector;
import beldetia.sss.search.JChemSearchOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Filtering that runs the filter query first: the structure search then looks only at the
 * rows the filter query returned.
 */
public class PreFilteringJChemSearch extends FilteringJChemSearch {

    public PreFilteringJChemSearch(JChemSearchCore searcherCore) {
        super(searcherCore);
    }

    /**
     * Runs the filter query and keeps the cd_id values it returns, in its order and sorted.
     */
    @Override
    protected void fillFilter(FilteringResults filteringResults, JChemSearchOptions searchOptions,
            FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested) throws SQLException {
        long start = System.currentTimeMillis();
        IntVector ids = new IntVector();
        // Fills ids with the cd_id values in the order the filter query returns them.
        QueryResultCollector.collectSQLQueryIntResults(ids, searchOptions.getFilterQuery(),
                isStopRequested, filteringDBParams);
        // Cloned before sorting, so the filter vector keeps the query order that orderBy relies
        // on. The sorted copy is stored beside it.
        IntVector sorted = ids.clone();
        sorted.sort();
        filteringResults.setFilterVector(ids);
        filteringResults.setSortedFilterVector(sorted);
        filteringResults.setFilterQueryTime(System.currentTimeMillis() - start);
        // Set only after both vectors are in place. An exception from the query leaves the filter
        // uninitialized.
        filteringResults.setFilterInitialized(true);
    }

    /**
     * The hits are already restricted to the filter; if the filter query orders its rows, the
     * hits are put in that order.
     */
    @Override
    protected List<ResultContext> postFilter(List<ResultContext> result,
            FilteringResults filteringResults, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested, JChemSearchOptions searchOptions, int runMode) {
        // Without ordering, or without a filter vector, the hits are returned as the search gave
        // them.
        if (!filteringResults.isOrderByFilterQuery() || filteringResults.getFilterVector() == null) {
            return result;
        }
        return orderBy(result, filteringResults.getFilterVector());
    }

    /**
     * Orders the hits as their cd_id values follow each other in the given order; hits whose
     * id is not in it come last, in their own order.
     */
    static List<ResultContext> orderBy(List<ResultContext> result, IntVector order) {
        // If the query returns an id twice, its first position counts.
        Map<Integer, Integer> position = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            position.putIfAbsent(order.get(i), i);
        }
        // A copy, so the caller's list is not reordered.
        List<ResultContext> sorted = new ArrayList<>(result);
        // List.sort is stable, so hits missing from the order (all at MAX_VALUE) keep their own
        // order. For example, order [7, 3] and hit ids 3, 9, 7 give 7, 3, 9.
        sorted.sort((a, b) -> Integer.compare(
                position.getOrDefault(a.getCdId(), Integer.MAX_VALUE),
                position.getOrDefault(b.getCdId(), Integer.MAX_VALUE)));
        return sorted;
    }

    /**
     * The hits need no filtering when they arrive: nothing to set.
     */
    @Override
    protected void setProgressiveResultHandlerParameters(String filterQuery,
            AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
    }

    @Override
    protected void setProgressiveResultHandler(GeneralProgressiveResultHandler resultHandler,
            int runMode) {
        // The targets are already restricted, so hits go to the handler unwrapped.
        searcherCore.setProgressiveResultHandler(resultHandler);
    }
}
