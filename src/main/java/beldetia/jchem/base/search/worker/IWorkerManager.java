package beldetia.jchem.base.search.worker;

/**
 * Runs the workers of one search run: workers are added, started together, and waited for.
 */
public interface IWorkerManager {

    /**
     * Add every worker before start, because start submits only the workers added so far.
     */
    void add(ISearchWorker worker);

    /**
     * Starts every added worker.
     */
    void start();

    /**
     * Asks every worker to stop. May be called from any thread, also from a worker.
     */
    void stop();

    /**
     * Waits until every started worker has ended.
     */
    void waitThreads();
}
