/*
 * Hands screened candidates to a pool of consumer threads through a bounded blocking queue of
 * index-entry batches. put sends the first packageSize entries one at a time so consumers start
 * early, then groups later entries into packs of packageSize. close flushes the last partial pack
 * and enqueues one poison entry per consumer thread. abort instead turns later puts into no-ops
 * and drains the queue. Every ID accepted by put is also recorded for ScreenedHandler.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class ScreenedQueueHandler {

    private static final Logger LOGGER = Logger.getLogger(ScreenedQueueHandler.class.getName());

    public static final int PACKET_COUNT_PER_THREAD = 20;

    private final LinkedBlockingQueue<Iterable<MolIndexEntry>> screenedQueue;

    private final int packageSize;
    private final int threadCount;

    private volatile boolean closed = false;

    private int packSizeCounter = 0;
    private boolean firstPhase = true;
    private Collection<MolIndexEntry> screenedPack;

    private final IntVector screenedIDs;

    private volatile boolean blackhole = false;

    public ScreenedQueueHandler(int threadCount,
            int packageSize) {
        this.threadCount = threadCount;
        this.packageSize = packageSize;
        int queueSize = threadCount * PACKET_COUNT_PER_THREAD;
        // Capacity is threadCount times 20, for example 80 batches for 4 threads, so put blocks
        // when the consumers fall behind.
        screenedQueue = new LinkedBlockingQueue<>(queueSize);
        screenedIDs = new IntVector(packageSize);
        screenedPack = createEmptyPackage();
    }

    public synchronized void put(SearchContext ctx) throws InterruptedException {
        if (blackhole) {
            return;
        }
        if (closed) {
            throw new IllegalStateException("Screened queue is already closed!");
        }
        Objects.requireNonNull(ctx);
        screenedIDs.add(ctx.getCdId());
        // With packageSize 3, entries 1 to 3 are queued as single-entry lists. Entries 4 to 6 are
        // packed and queued together when the sixth arrives. A leftover partial pack waits for
        // flush.
        if (firstPhase) {
            screenedQueue.put(List.of(ctx.getTargetIndexEntry()));  //screen write out faster..
        } else {
            screenedPack.add(ctx.getTargetIndexEntry());   //screen write pack candidate
        }
        packSizeCounter++;
        if (packSizeCounter == packageSize) {
            if (firstPhase) {
                firstPhase = false;
            } else {
                screenedQueue.put(screenedPack);
                screenedPack = createEmptyPackage();
            }
            packSizeCounter = 0;
        }
    }

    public void close() throws InterruptedException {
        if (!closed) {
            try {
                flush();
            } finally {
                // Poisoning sits in finally so consumers still get their stop signal when flush is
                // interrupted. closed is set last.
                poisonThreads();
                closed = true;
            }
        }
    }

    private void poisonThreads() {
        int threadInd = 0;
        while (threadInd < threadCount) {
            LOGGER.fine("About to poison " + threadInd);
            // An interrupt while the queue is full is swallowed and the put is retried, so each
            // consumer receives one poison entry from this call.
            for (;;) {
                try {
                    screenedQueue.put(List.of(ContextFactory.POISON));
                    LOGGER.fine("Poisoned " + threadInd);
                    break;
                } catch (InterruptedException e) { }
            }
            threadInd++;
        }
    }

    public void flush() throws InterruptedException {
        if (screenedPack != null && screenedPack.size() > 0) {
            screenedQueue.put(screenedPack);
            screenedPack = null;
        }
    }

    public int getScreenedCount() {
        return screenedIDs.size();
    }

    public IntVector getScreenedIDs() {
        return screenedIDs;
    }

    public BlockingQueue<Iterable<MolIndexEntry>> getScreenedQueue() {
        return screenedQueue;
    }

    private Collection<MolIndexEntry> createEmptyPackage() {
        return new ArrayList<>(packageSize);
    }

    public void abort() {
        // From here on, put returns without recording anything. The loop keeps discarding queued
        // batches and exits only once closed is set and a poll finds the queue empty.
        blackhole = true;
        // WARNING! a possable deadlock is on the way (or not ..would be better without)
        while (
                screenedQueue.poll() != null 
                || !closed
                ) {
            Thread.yield();
        }
        poisonThreads();
    }

    public boolean isActive() {
        return !(blackhole || closed);
    }
}
