package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.List;

/**
 * Collects the hits (and, on request, the non-hits) of one search run. Workers add to it from
 * several threads.
 */
interface ResultContainer {

    /**
     * Thrown by add when the container already holds the maximal number of results.
     */
    static class MaxResultCountReachedException extends Exception {

        /**
         * Checked, so every caller of add has to handle reaching the limit.
         */
        private static final long serialVersionUID = 1L;

        MaxResultCountReachedException() {
            super("Maximal result count reached");
        }
    }

    /**
     * Declares InterruptedException, so an implementation may block while adding. Throws once the
     * limit set by setMaxResultCount is reached.
     */
    void add(ResultContext ctx) throws MaxResultCountReachedException, InterruptedException;

    /**
     * Non-hits are bound by the same limit as hits.
     */
    void addNonHit(ResultContext ctx) throws MaxResultCountReachedException, InterruptedException;

    List<ResultContext> getResults();

    List<ResultContext> getNonHits();

    /**
     * @return true if a hit with the given cd_id was added
     */
    boolean isAdded(int cdId);

    boolean isNonHitCollected();

    void setNonHitCollected(boolean isCollected);

    /**
     * Records an error raised while the run goes on.
     */
    void setError(Throwable e);

    /**
     * @param maxResultCount the maximal number of hits; 0 or less means no limit
     */
    void setMaxResultCount(int maxResultCount);

    /**
     * Replaces the hits with the given list.
     */
    void totalRefresh(List<ResultContext> contextList);

    /**
     * Ends the run normally: hits added so far are kept.
     */
    void stop();

    /**
     * Ends the run at once, for example when the search is cancelled.
     */
    void stopAbruptly();
}
