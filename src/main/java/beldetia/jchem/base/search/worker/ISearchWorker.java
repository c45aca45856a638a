package beldetia.jchem.base.search.worker;

/**
 * A thread task of a search, run by an {@link IWorkerManager}.
 */
public interface ISearchWorker extends Runnable {

    /**
     * Does the work; errors are reported to the worker's event handler, not thrown.
     */
    @Override
    void run();

    /**
     * Asks the worker to end as soon as possible.
     */
    void stop();

    /**
     * @return the name of the worker, for messages
     */
    String getName();
}
