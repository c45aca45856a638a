package beldetia.jchem.base.search.worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs each worker as a task of an executor service. An error escaping a worker is reported to
 * the event handler.
 */
public class ExecutorBasedWorkerManager implements IWorkerManager {

    private static final Logger LOG = Logger.getLogger(ExecutorBasedWorkerManager.class.getName());

    private final ExecutorService executor;
    private final IWorkerEventHandler eventHandler;
    /**
     * Both lists are guarded by this object's lock. stop and waitThreads work on copies taken
     * under it.
     */
    private final List<ISearchWorker> workers = new ArrayList<>();
    private final List<Future<?>> futures = new ArrayList<>();

    /**
     * @param executor runs the workers; it must give each worker its own thread, since workers wait
     *            for each other through queues
     * @param eventHandler receives the errors escaping the workers
     */
    public ExecutorBasedWorkerManager(ExecutorService executor, IWorkerEventHandler eventHandler) {
        this.executor = executor;
        this.eventHandler = eventHandler;
    }

    @Override
    public synchronized void add(ISearchWorker worker) {
        workers.add(worker);
    }

    @Override
    public synchronized void start() {
        // Each call submits every added worker again and keeps adding futures, so call it once per
        // run.
        for (final ISearchWorker worker : workers) {
            futures.add(executor.submit(() -> {
                try {
                    worker.run();
                } catch (Throwable e) {
                    eventHandler.exceptionThrown(e, worker.getName());
                }
            }));
        }
    }

    /**
     * Stops the workers in the reverse order of adding, so the consumers added after their producer
     * stop first. Done outside the lock: stopping a producer may wait until it has closed its queue.
     */
    @Override
    public void stop() {
        List<ISearchWorker> toStop;
        synchronized (this) {
            // The copy lets add run while workers are stopped, without a
            // ConcurrentModificationException.
            toStop = new ArrayList<>(workers);
        }
        Collections.reverse(toStop);
        for (ISearchWorker worker : toStop) {
            try {
                // A failing stop is logged and skipped so the remaining workers are still stopped.
                worker.stop();
            } catch (RuntimeException e) {
                LOG.log(Level.FINE, "Stopping " + worker.getName() + " failed", e);
            }
        }
    }

    /**
     * An interrupt while waiting stops the workers, and the interrupt flag is kept.
     */
    @Override
    public void waitThreads() {
        List<Future<?>> toWait;
        synchronized (this) {
            // Futures from a start call made after this copy are not waited for.
            toWait = new ArrayList<>(futures);
        }
        for (Future<?> future : toWait) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the flag, so it is set again for the
                // caller. The remaining futures are not waited for.
                Thread.currentThread().interrupt();
                stop();
                return;
            } catch (ExecutionException e) {
                // The task itself catches everything, so this is not expected.
                LOG.log(Level.FINE, "Worker task failed", e);
            }
        }
    }
}
