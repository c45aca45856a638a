package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;

import java.util.List;

/**
 * Hands the hits of a running search to a consumer while the search goes on. The search adds hits
 * and stops the handler at the end; the consumer reads the hits one by one or in batches.
 */
public interface GeneralProgressiveResultHandler {

    /**
     * Prepares the handler for a new search run.
     */
    void start();

    /**
     * This adds a hit with its result context. It is declared to throw InterruptedException, so an
     * implementation may wait here.
     */
    void add(ResultContext resultContext) throws InterruptedException;

    /**
     * This adds a hit given only by its cd_id and extra information.
     */
    void add(int cdId, byte[] extraInformation) throws InterruptedException;

    /**
     * @return false once the handler is stopped
     */
    boolean isActive();

    /**
     * Marks the end of the search: waiting readers get the remaining hits and then return.
     */
    void stop();

    /**
     * Stops the search at once.
     */
    void stopAbruptly();

    /**
     * Records an error of the search and stops the handler; batch readers get it as a
     * DatabaseSearchException.
     */
    void setError(Throwable error);

    /**
     * Waits until at least arraySize new hits are available or the search has stopped.
     *
     * @return the cd_ids of the hits not read yet
     */
    int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException;

    /**
     * Like {@link #getAvailableNewHits(int)}, but returns the extra information of the hits.
     */
    List<byte[]> getAvailableNewExtraInformationArray(int arraySize)
            throws DatabaseSearchException, InterruptedException;

    /**
     * Waits until a hit not read yet is available or the search has stopped.
     */
    boolean hasMoreHits() throws InterruptedException;

    /**
     * Waits for the next hit not read yet and returns its cd_id.
     */
    int getNextHit() throws InterruptedException;

    /**
     * @return every hit added since start, including those already read
     */
    List<ResultContext> getAllResults();
}
