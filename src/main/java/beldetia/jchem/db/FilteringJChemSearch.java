/*
 * Runs a search restricted by an optional SQL filter query and by caller-given ID lists.
 * filteredSearch may first swap a copied connection into the shared searcherCore. It then
 * initialises the filter through initFilter, which calls the subclass's fillFilter. Next it merges
 * the caller's sorted ID list with the filter's sorted vector and runs the core search unless the
 * filters already leave nothing. The raw hits pass through the subclass's postFilter. In its
 * finally block it closes the copied connection and puts the original handler back on the core.
 * Subclasses supply fillFilter, postFilter and the progressive-result-handler setters.
 */
package beldetia.jchem.db;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class to perform filtering.
 * 
 */
public abstract class FilteringJChemSearch {

    /**
     * Bundles what one filteredSearch call produced: the post-filtered core result, the filter
     * state built for that call, the core that ran the search and the search object itself, so a
     * caller can read any of them afterwards.
     */
    static public class FilteringJChemSearchResult {
        private final SearchCoreReturnedValue searchCoreResult;
        private final FilteringResults filteringResults;
        private final JChemSearchCore searcherCore;
        private final FilteringJChemSearch filteringJChemSearch;

        public FilteringJChemSearchResult(
                SearchCoreReturnedValue result,
                FilteringResults filteringResults,
                JChemSearchCore searcherCore,
                FilteringJChemSearch filteringJChemSearch) {
            this.searchCoreResult = result;
            this.filteringResults = filteringResults;
            this.searcherCore = searcherCore;
            this.filteringJChemSearch = filteringJChemSearch;
        }

        public SearchCoreReturnedValue getSearchCoreResult() {
            return searchCoreResult;
        }

        public FilteringResults getFilteringResults() {
            return filteringResults;
        }

        public JChemSearchCore getSearcherCore() {
            return searcherCore;
        }

        public FilteringJChemSearch getFilteringJChemSearch() {
            return filteringJChemSearch;
        }
    }

    /**
     * Shared by every call on this instance; when a connection copy is used, filteredSearch
     * replaces its handler for the duration of the call and restores it afterwards.
     */
    protected final JChemSearchCore searcherCore;
    private static final Logger LOGGER = Logger.getLogger(
            FilteringJChemSearch.class.getName());

    protected FilteringJChemSearch(JChemSearchCore searcherCore) {
        this.searcherCore = searcherCore;
    }


    /**
     * Fills the filter.
     * 
     * @param filteringResults
     *            the results
     * @param searchOptions
     *            search options
     * @param filteringDBParams
     *            database parameters
     * @param isStopRequested
     *            Input parameter indicating stop request.
     * @throws SQLException
     *             in case of SQL problems
     */
    protected abstract void fillFilter(
            FilteringResults filteringResults,
            JChemSearchOptions searchOptions,
            FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested) throws SQLException;

    /**
     * Initializes the filter.
     * 
     * @param filteringResults
     *            the results
     * @param searchOptions
     *            search options
     * @param filteringDBParams
     *            database parameters
     * @param isStopRequested
     *            Input parameter indicating stop request.
     * @param runMode
     *            run mode
     * @throws SQLException in case of SQL problems
     */
    private void initFilter(
            FilteringResults filteringResults,
            JChemSearchOptions searchOptions,
            FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested,
            int runMode) throws SQLException {
        // Keeps fillFilter from running more than once per FilteringResults; filteredSearch builds
        // a fresh FilteringResults on each call, so on that path this check never returns early.
        if (filteringResults.isFilterInitialized()) {
            return;
        }
        String filterQuery = searchOptions.getFilterQuery();
        // With no filter query nothing is filled, so the sorted filter vector stays null and
        // filteredSearch then treats the filter as unused rather than as an empty match.
        if (filterQuery == null || filterQuery.isEmpty()) {
            filteringResults.setFilterInitialized(true);
            return;
        }

        if (runMode == 2) {
            // Ordering of the filter query is ignored in run mode 2
            filteringResults.setOrderByFilterQuery(false);
        } else {
            // Outside run mode 2, the flag records whether the filter query has ORDER BY;
            // postFilter implementations receive this FilteringResults and can read the flag.
            filteringResults.setOrderByFilterQuery(DBUtil.isSqlContainsOrderBy(filterQuery));
        }

        fillFilter(filteringResults, searchOptions, filteringDBParams,
                isStopRequested);
    }

    /**
     * Performs the post filtering.
     * 
     * @param result
     *            search result
     * @param filteringResults
     *            the results
     * @param filteringDBParams
     *            database parameters
     * @param isStopRequested
     *            Input parameter indicating stop request
     * @param searchOptions
     *            search options
     * @param runMode
     *            run mode
     * @return the result post filtered result
     * @throws SQLException
     *             in case of SQL problems
     */
    protected abstract List<ResultContext> postFilter(
            List<ResultContext> result,
            FilteringResults filteringResults,
            FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested,
            JChemSearchOptions searchOptions,
            int runMode) throws SQLException;

    /**
     * Runs the search restricted by the filter query and the given ID lists,
     * then post filters the result.
     */
    public FilteringJChemSearchResult filteredSearch(
            FilteringDBParams oldFilteringDBParams,
            AtomicBoolean isStopRequested,
            int runMode,
            IntVector sortedFilterIDList,
            IntVector sortedFilterIDNotList,
            DistributedSearchParameters searchParameters) throws SQLException,
            PersistenceException, DatabaseSearchException, 
            IOException, InterruptedException, ClassNotFoundException {

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(getClass().getSimpleName() + ".filteredSearch() started.");
        }
        JChemSearchOptions searchOptions = searchParameters.getJChemSearchOptions();
        FilteringResults filteringResults = new FilteringResults();

        FilteringDBParams filteringDBParams = oldFilteringDBParams;

        // A copy is made only when it is requested, a handler exists and that handler reports it
        // can be copied; in every other case the caller's params and connection are used
        // unchanged.
        boolean isConnectionCopied = filteringDBParams.isConnectionCopyNeeded 
                && filteringDBParams.connectionHandler != null
                && filteringDBParams.connectionHandler.isCopyable();
        // Saved before filteringDBParams is replaced, because the finally block needs the original
        // handler to restore it on searcherCore.
        ConnectionHandler oldConnectionHandler = filteringDBParams.connectionHandler;
        if (isConnectionCopied) {
            // The copy opens its own database connection and is installed on the core, so the
            // search runs on it; the finally block closes it.
            filteringDBParams = getFilteringParamsWithConnectionCopy(filteringDBParams);
            // Stays 0 unless FINEST logging is on; the elapsed time is computed and logged only
            // under the same check, so the 0 never reaches the log.
            long startTime = 0;
            if (LOGGER.isLoggable(Level.FINEST)) {
                startTime = System.currentTimeMillis();
            }
            filteringDBParams.connectionHandler.connectToDatabase();
            if (LOGGER.isLoggable(Level.FINEST)) {
                long endTime = System.currentTimeMillis();
                LOGGER.finest("Connection copy ended in " + (endTime - startTime) + " ms");
            }
            searcherCore.setConnectionHandler(filteringDBParams.connectionHandler);
        }

        try {
            initFilter(filteringResults, searchOptions, filteringDBParams,
                    isStopRequested, runMode);

            // Chooses the ID restriction from the two sources. With only one source, that list is
            // cloned. With both, their sorted intersection is used, e.g. caller [2,5,9] and filter
            // [5,7,9] give [5,9]. With neither, the restriction stays null, which means no ID
            // restriction at all.
            boolean filterIdListIsUsed = sortedFilterIDList != null;
            boolean filterVectorIsUsed = filteringResults.getSortedFilterVector() != null;
            IntVector unifiedFilterIdList = null;
            if (filterIdListIsUsed && !filterVectorIsUsed) {
                unifiedFilterIdList = sortedFilterIDList.clone();
            } else if (!filterIdListIsUsed && filterVectorIsUsed) {
                unifiedFilterIdList = filteringResults.getSortedFilterVector().clone();
            } else if (filterIdListIsUsed && filterVectorIsUsed) {
                int[] intersection =
                        ArrayTools.sortedIntersection(
                                sortedFilterIDList.toArray(),
                                filteringResults.getSortedFilterVector().toArray());
                unifiedFilterIdList = new IntVector(intersection);
            }
            // True only when some restriction exists and it is empty, e.g. caller [1,2] and filter
            // [3,4] intersect to []; a null restriction means unfiltered and never counts as
            // empty.
            boolean resultIsEmptyDueToFilters =
                    unifiedFilterIdList != null && unifiedFilterIdList.isEmpty();

            searchParameters.setFilterIdList(unifiedFilterIdList);
            searchParameters.setFilterIdNotList(sortedFilterIDNotList);
            // The byte-array row IDs from the filter are passed through as they stand, alongside
            // the int ID lists.
            searchParameters.setFilterRowIdList(filteringResults.getSortedFilterVectorRowId());

            // Called before the search runs, so the subclass's progressive handler already knows
            // the filter query, the stop flag and the active connection params.
            setProgressiveResultHandlerParameters(searchOptions.getFilterQuery(),
                    isStopRequested, filteringDBParams);

            SearchCoreReturnedValue result;
            // When the filters exclude everything, the core search is skipped, but the core is
            // told through searchIsEmpty and the empty list still goes through postFilter below.
            if (resultIsEmptyDueToFilters) {
                List<ResultContext> emptyList = Collections.emptyList();
                result = new SearchCoreReturnedValue(emptyList, null);
                searcherCore.searchIsEmpty();
            } else {
                result = searchCore(searchParameters, isStopRequested);
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("searchCore result: " + result);
            }
            // Post-filtering applies on every branch: empty-by-filter, stopped and normal. Any
            // exception carried by the core result is kept in the new wrapper.
            result = new SearchCoreReturnedValue(postFilter(result
                    .getResults(), filteringResults, filteringDBParams,
                    isStopRequested, searchOptions, runMode), result.getException());
            return new FilteringJChemSearchResult(result, filteringResults,
                    searcherCore, this);
        } finally {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(getClass().getSimpleName() + ".filteredSearch() finished.");
            }
            // Runs even if the search throws. The nested finally puts the original handler back on
            // the core even when closing the copied connection fails.
            if (isConnectionCopied) {
                try {
                    filteringDBParams.connectionHandler.close();
                } finally {
                    searcherCore.setConnectionHandler(oldConnectionHandler);
                }
            }
        }
    }

    private FilteringDBParams getFilteringParamsWithConnectionCopy(
            FilteringDBParams filteringDBParams) {
        // The new params differ from the old ones only in a new ConnectionHandler built from the
        // old handler; every other field is reused as it is.
        filteringDBParams =
                new FilteringDBParams(
                        filteringDBParams.cartridgeMode,
                        new ConnectionHandler(
                                filteringDBParams.connectionHandler),
                        filteringDBParams.structureTableName,
                        filteringDBParams.rdbmsType,
                        filteringDBParams.isConnectionCopyNeeded);
        return filteringDBParams;
    }

    /**
     * Set the progressive result handler parameters of a specialized JChemSearchCore.
     * 
     * @param filterQuery 
     *        filter query
     * @param isStopRequested
     *        Input parameter indicating stop request
     * @param filteringDBParams
     *        database parameters
     */
    protected abstract void setProgressiveResultHandlerParameters(
            String filterQuery,
            AtomicBoolean isStopRequested,
            FilteringDBParams filteringDBParams);
    
    private SearchCoreReturnedValue searchCore(
            DistributedSearchParameters searchParameters,
            AtomicBoolean isStopRequested)
            throws PersistenceException, SQLException,
            DatabaseSearchException, IOException, InterruptedException {

        // The stop flag is checked only once, before the search starts. If it is set, an empty
        // result with no exception is returned, so postFilter receives an empty list.
        if (!isStopRequested.get()) {
            return searcherCore.searchCore(searchParameters);
        } else {
            return new SearchCoreReturnedValue(Collections.<ResultContext>emptyList(),
                    null);
        }
    }

    /**
     * Sets the progressive result handler.
     * 
     * @param resultHandler
     *        the result handler
     * @param runMode
     *        run mode
     */
    protected abstract void setProgressiveResultHandler(
            GeneralProgressiveResultHandler resultHandler,
            int runMode);
}
