/*
 * Keeps the hits of a running search in a blocking queue so that consumers can read them while the
 * search is still adding them. The constructor calls start, so a new handler is active at once.
 * Stopping clears the active flag and stops the queue. setError keeps the first error and stops
 * the handler, and batch reads then report that error.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingMolIndexEntryIDQueue;

import java.util.List;

/**
 * Keeps the hits in a blocking queue that consumers read while the search runs. The handler is
 * active from its creation until it is stopped; start makes a stopped handler active again with an
 * empty queue.
 */
public class ProgressiveResultHandler implements GeneralProgressiveResultHandler {

    private final BlockingMolIndexEntryIDQueue queue = new BlockingMolIndexEntryIDQueue();
    private volatile boolean active;
    /**
     * Volatile so that readers see an error set by the search thread without taking the lock.
     */
    private volatile Throwable error;

    /**
     * start is overridable and runs here before any subclass field is assigned, so an override
     * must cope with its own fields still being null.
     */
    public ProgressiveResultHandler() {
        start();
    }

    @Override
    public synchronized void start() {
        error = null;
        queue.start();
        active = true;
    }

    @Override
    public void add(ResultContext resultContext) throws InterruptedException {
        queue.add(resultContext);
    }

    @Override
    public void add(int cdId, byte[] extraInformation) throws InterruptedException {
        queue.add(cdId, extraInformation);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public synchronized void stop() {
        active = false;
        queue.stop();
    }

    @Override
    public void stopAbruptly() {
        // There is no separate abrupt path: it ends the same way as a normal stop.
        stop();
    }

    @Override
    public void setError(Throwable error) {
        // The first error is kept; later ones are usually consequences of it.
        if (this.error == null) {
            this.error = error;
        }
        stop();
    }

    @Override
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        int[] hits = queue.getAvailableNewHits(arraySize);
        // The error is checked only after the queue read returns, so the exception takes the place
        // of any hits read in this call.
        checkError();
        return hits;
    }

    @Override
    public List<byte[]> getAvailableNewExtraInformationArray(int arraySize)
            throws DatabaseSearchException, InterruptedException {
        List<byte[]> extraInformation = queue.getAvailableNewExtraInformationArray(arraySize);
        checkError();
        return extraInformation;
    }

    private void checkError() throws DatabaseSearchException {
        Throwable e = error;
        if (e != null) {
            throw new DatabaseSearchException(e);
        }
    }

    @Override
    public boolean hasMoreHits() throws InterruptedException {
        // Unlike the batch reads, these single-hit reads never check the recorded error.
        return queue.hasMoreHits();
    }

    @Override
    public int getNextHit() throws InterruptedException {
        return queue.getNextHit();
    }

    @Override
    public List<ResultContext> getAllResults() {
        return queue.getAllResults();
    }
}
