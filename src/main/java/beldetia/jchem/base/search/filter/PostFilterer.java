package beldetia.jchem.base.search.filter;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.sql.QueryResultCollector;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Filters search results after the search with the filter query: an SQL query whose first column
 * gives the cd_ids that may stay in the result.
 */
public class PostFilterer {

    private PostFilterer() {
    }

    /**
     * Adds to filtered those results whose cd_id the filter query returns, in their original
     * order. Without a filter query every result is kept. A null input adds nothing.
     *
     * @param results the results to filter
     * @param filtered receives the results that pass
     * @param filterQuery the filter query, or null
     * @param isStopRequested set by another thread to stop reading the filter query's rows
     * @param dbParams the connection the filter query runs on
     * @param filterQueryIds if not null, receives the cd_ids the filter query returned
     * @throws SQLException if the filter query fails
     */
    public static void doPostFilter(List<ResultContext> results, List<ResultContext> filtered,
            String filterQuery, AtomicBoolean isStopRequested, FilteringDBParams dbParams,
            IntVector filterQueryIds) throws SQLException {
        // Returns before the filter query runs, so filterQueryIds stays untouched for null or
        // empty results.
        if (results == null || results.isEmpty()) {
            return;
        }
        // A null or blank filter query keeps every result in its order.
        if (filterQuery == null || filterQuery.trim().isEmpty()) {
            filtered.addAll(results);
            return;
        }
        // Results are collected into the caller's vector when one is given. Otherwise the number
        // of results is used as the initial capacity.
        IntVector ids = filterQueryIds != null ? filterQueryIds : new IntVector(results.size());
        // Stops reading rows once isStopRequested is set. Results whose id was not read by then
        // are dropped.
        QueryResultCollector.collectSQLQueryIntResults(ids, filterQuery, isStopRequested, dbParams);
        // The set gives constant-time lookups, and ids the query returns twice are counted once.
        Set<Integer> allowed = new HashSet<>();
        for (int i = 0; i < ids.size(); i++) {
            allowed.add(ids.get(i));
        }
        for (ResultContext result : results) {
            // Goes through the results, not the ids, so the original order is kept. A result
            // listed twice stays twice.
            if (allowed.contains(result.getCdId())) {
                filtered.add(result);
            }
        }
    }
}
