package beldetia.jchem.base.search.worker;

/**
 * Receives the events of the workers of a search.
 */
public interface IWorkerEventHandler {

    /**
     * A worker failed; the search must stop and report the error.
     *
     * @param e the error
     * @param workerName the kind of worker that failed, for the message
     */
    void exceptionThrown(Throwable e, String workerName);

    /**
     * An error a worker met and may go on after. The handler may rethrow it.
     */
    <T extends Exception> void handleUnexpectedError(T e) throws T;

    /**
     * The maximal number of results has been reached; the workers can stop.
     */
    void maxResultCountReached();

    /**
     * The time limit of the search has been reached; the workers can stop.
     */
    void maxTimeReached();

    /**
     * @return the time elapsed since the search started, in milliseconds
     */
    long getElapsedSearchTime();
}
