package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.FilteringProgressiveResultHandler;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.search.filter.PostFilterer;
import beldetia.sss.search.JChemSearchOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Filtering that runs the structure search on the whole table and keeps the hits the filter
 * query returns.
 */
public class PostFilteringJChemSearch extends FilteringJChemSearch {

    /** Filters progressive hits as they arrive; null unless a handler was set. */
    private FilteringProgressiveResultHandler filteringHandler;

    public PostFilteringJChemSearch(JChemSearchCore searcherCore) {
        super(searcherCore);
    }

    /**
     * The search is not restricted beforehand: only marks the filter ready.
     */
    @Override
    protected void fillFilter(FilteringResults filteringResults, JChemSearchOptions searchOptions,
            FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested) {
        // Nothing is restricted beforehand: the whole table is searched and the filter query is
        // applied in postFilter.
        filteringResults.setFilterInitialized(true);
    }

    /**
     * Keeps the hits whose cd_id the filter query returns; if the query orders its rows, the
     * hits are put in that order.
     */
    @Override
    protected List<ResultContext> postFilter(List<ResultContext> result,
            FilteringResults filteringResults, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested, JChemSearchOptions searchOptions, int runMode)
            throws SQLException {
        // The measured time covers only the filter query step, not the structure search.
        long start = System.currentTimeMillis();
        List<ResultContext> filtered = new ArrayList<>();
        IntVector ids = new IntVector();
        // The kept hits go into filtered. ids is handed over and then used for the ordering below.
        PostFilterer.doPostFilter(result, filtered, searchOptions.getFilterQuery(),
                isStopRequested, filteringDBParams, ids);
        filteringResults.setFilterQueryTime(System.currentTimeMillis() - start);
        // An empty ids leaves filtered in the order the post filter gave.
        if (filteringResults.isOrderByFilterQuery() && !ids.isEmpty()) {
            return PreFilteringJChemSearch.orderBy(filtered, ids);
        }
        return filtered;
    }

    @Override
    protected void setProgressiveResultHandlerParameters(String filterQuery,
            AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
        // Null until setProgressiveResultHandler has run, so a call before that sets nothing.
        if (filteringHandler != null) {
            filteringHandler.setParameters(filterQuery, isStopRequested, filteringDBParams);
        }
    }

    /**
     * The hits reach the given handler through a filter that passes only those the filter
     * query returns.
     */
    @Override
    protected void setProgressiveResultHandler(GeneralProgressiveResultHandler resultHandler,
            int runMode) {
        // The core receives the wrapper, so progressive hits are filtered as they arrive, not only
        // at the end.
        filteringHandler = new FilteringProgressiveResultHandler(resultHandler);
        searcherCore.setProgressiveResultHandler(filteringHandler);
    }
}
