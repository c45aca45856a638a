/*
 * Buffers search hits between a producer thread that calls add and consumer threads that wait for
 * them, with every public method except getAllResults synchronized on the queue itself. start
 * resets the buffers and marks the search running, and stop ends it and wakes every waiter.
 * Consumers either drain all pending hits once a minimum count is reached, or take them one at a
 * time through hasMoreHits and getNextHit or getLastAvailableHit. The notification threshold in
 * nextNotifArraySize, set by whichever consumer waits, decides which adds wake the waiting
 * threads.
 */
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntryID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockingMolIndexEntryIDQueue {
    private static final Logger logger = Logger.getLogger(BlockingMolIndexEntryIDQueue.class.getName());

    /**
     * A value of -1 makes every add notify; any other value is the pending count a consumer in
     * ensureResultCount is waiting for.
     */
    private int nextNotifArraySize = -1;
    /**
     * Holds hits not yet handed to a consumer; the bulk getters replace it with a new empty list
     * after reading it.
     */
    private List<MolIndexEntryID> hitList = new ArrayList<>();
    /**
     * Keeps every hit added since start, because the getters never remove anything from it.
     */
    private final List<ResultContext> allHitsList = new ArrayList<>();
    private boolean running;

    public synchronized void start() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting");
        }
        // Resetting both lists and the threshold lets one queue be reused for a further search.
        hitList.clear();
        allHitsList.clear();
        nextNotifArraySize = -1;
        running = true;
    }

    public synchronized void add(int cdId, final byte[] extraInformation) {
        ResultContext resultContext = createResultContext(cdId, extraInformation);
        add(resultContext);
    }

    public synchronized void add(ResultContext resultContext) {
        hitList.add(resultContext);
        allHitsList.add(resultContext);
        // Adds arrive one at a time, so the count hits the threshold exactly: with a threshold of
        // 3, the first two adds notify nobody and the third wakes the waiting consumer.
        if (nextNotifArraySize == -1 || hitList.size() == nextNotifArraySize) {
            notifyAll();
        }
    }

    /**
     * The returned context always reports a dissimilarity of 0 and returns the same array
     * reference it was given.
     */
    public static ResultContext createResultContext(int cdId, final byte[] extraInformation) {
        return new ResultContext() {

            @Override
            public float getDissimiliraty() {
                return 0.0f;
            }

            @Override
            public byte[] getExtraInformation() {
                return extraInformation;
            }

            @Override
            public int getCdId() {
                return cdId;
            }

            @Override
            public String toString() {
                return "cd id: " + cdId + ", extra information: " + Arrays.toString(extraInformation);
            }
        };
    }

    public synchronized int[] getAvailableNewHits(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        return getAvailableNewHitArray(minimalHitCount).toArray();
    }

    public synchronized IntVector getAvailableNewHitArray(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        ensureResultCount(minimalHitCount);
        IntVector old = new IntVector(hitList.size());
        for (MolIndexEntryID entry : hitList) {
            old.add(entry.getCdId());
        }
        // Only the pending list is replaced, so a later call sees only hits added after this one.
        hitList = new ArrayList<>();
        return old;
    }

    public synchronized List<byte[]> getAvailableNewExtraInformationArray(int minimalHitCount) throws DatabaseSearchException, InterruptedException {
        ensureResultCount(minimalHitCount);
        List<byte[]> old = new ArrayList<>();
        for (MolIndexEntryID entry : hitList) {
            old.add(entry.getExtraInformation());
        }
        hitList = new ArrayList<>();
        return old;
    }

    /**
     * Returns once arraySize hits are pending or the search has stopped, so the caller may get
     * fewer hits than requested, even none. wait releases the lock, which lets add run meanwhile.
     */
    private void ensureResultCount(int arraySize) throws InterruptedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("arraySize=" + arraySize);
        }
        nextNotifArraySize = arraySize;
        while (running && hitList.size() < arraySize) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("hitlist size:" + hitList.size() + " required:" + arraySize);
            }
            wait();
        }
        if (logger.isLoggable(Level.FINER)) {
            if (!running) {
                logger.finer("search is stopped");
            }
            logger.finer("hitList.size=" + hitList.size() + " required:" + arraySize);
        }
    }

    public synchronized boolean hasMoreHits() throws InterruptedException {
        // Resetting to -1 makes every add wake this waiter, because a single hit is enough.
        nextNotifArraySize = -1;
        boolean hasMore = true;
        // Returns true as soon as one hit is pending, even after stop, and false only when the
        // queue is empty and stopped.
        while (hitList.isEmpty()) {
            if (logger.isLoggable(Level.FINER)) {
                if (!running) {
                    logger.finer("search is stopped");
                }
                logger.finer("hitArray.size=" + hitList.size());
            }
            if (!running) {
                hasMore = false;
                break;
            }
            wait();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + hasMore + "...");
        }
        return hasMore;
    }

    public synchronized int getNextHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        }
        // Takes the oldest pending hit, whereas getLastAvailableHit takes the newest.
        return hitList.remove(0).getCdId();
    }

    public synchronized int getLastAvailableHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new NoSuchElementException();
        }
        return hitList.remove(hitList.size() - 1).getCdId();
    }

    /**
     * Only stop clears running and calls notifyAll, so this returns only after stop.
     */
    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    public synchronized void stop() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Stopping");
        }
        running = false;
        // Wakes threads waiting in ensureResultCount, hasMoreHits and waitUntilSearchComplete so
        // they can see running is false and return.
        notifyAll();
    }

    /**
     * NOTE: not necessarily threadsafe, could be used only when stop was already called
     *
     * @return results collected until stop was called including those that are already hidden by getAvailableNewHitArray
     */
    public List<ResultContext> getAllResults() {
        return allHitsList;
    }
}
