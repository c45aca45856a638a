/*
 * Buffers incoming results into batches and hands them through a bounded queue to a background
 * task, which post-filters each batch and forwards the survivors to a wrapped result handler.
 * Batches move when they reach the batch size, and stop flushes whatever is left. A shared
 * sentinel list ends the task's loop, and a count-down latch lets stopping threads wait a bounded
 * time for it to finish. The fields set by setParameters are read by the task for every batch. All
 * hit retrieval is passed straight to the delegate.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.search.filter.PostFilterer;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.InterruptSQLHandler;
import beldetia.util.BlockingMolIndexEntryIDQueue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

public class FilteringProgressiveResultHandler implements GeneralProgressiveResultHandler {

    private static final Logger logger = Logger.getLogger(FilteringProgressiveResultHandler.class.getName()); //NOI18N

    /**
     * A batch is handed to the filtering task once it holds this many entries, e.g. the 350th add
     * triggers the hand-over.
     */
    private static final int FILTERING_BATCH_SIZE = 350;

    /**
     * Sentinel batch: the filtering loop compares by reference, so only this exact instance ends
     * it, and no entries are ever added to it because the collector list is replaced right after
     * each hand-over.
     */
    private static final List<ResultContext> POISON_LIST = new LinkedList<ResultContext>();


    private FilteringDBParams filteringDBParams;

    private String filterQueryString = null;

    /**
     * Shared with the caller through setParameters and passed to the post filter; setting it makes
     * both the filter and the filtering loop stop early.
     */
    private AtomicBoolean isStopRequested = new AtomicBoolean(false);
    // this should be initialized, because it will be checked
    // even before filtering started
    private CountDownLatch filteringDoneSignal = new CountDownLatch(0);

    /**
     * Written by the filtering task's finally block and read by callers' threads, hence volatile.
     */
    private volatile boolean isFilteringThreadRunning;

    @GuardedBy("this")
    private List<ResultContext> collectorList = new LinkedList<ResultContext>();
    /**
     * Holds up to 1000 pending batches; a full queue makes the producer wait in offer.
     */
    private final BlockingQueue<List<ResultContext>> filterFeederQueue = new ArrayBlockingQueue<List<ResultContext>>(1000);

    /**
     * The constructor replaces this default with the handler passed in.
     */
    private GeneralProgressiveResultHandler delegate = new ProgressiveResultHandler();

    private Future<?> filterer;

    /**
     * Replaces the stop flag, so a caller holding the same AtomicBoolean can stop filtering. The
     * assertion requires a live connection whenever a filter query is given.
     */
    public void setParameters(String filterQueryString, AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
        this.filterQueryString = filterQueryString;
        this.isStopRequested = isStopRequested;
        this.filteringDBParams = filteringDBParams;
        assert filterQueryString == null
                || filteringDBParams.connectionHandler.getConnection() != null;
    }

    public FilteringProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        this.delegate = progressiveResultHandler;
    }

    @Override
    public void setError(Throwable error) {
        delegate.setError(error);
        stopAbruptly();
    }

    @Override
    public void stopAbruptly() {

        logger.finer("stop received at result handler");
        try {
            // poison waiters in case of shutdown executor service
            if (filterer != null && !filterer.isDone() && isFilteringThreadRunning) {
                try {

                    // The sentinel lets a task blocked in poll exit even if the cancel interrupt
                    // is not delivered.
                    putPoisonToFilterFeeder();

                    filterer.cancel(true);
                    timedOutWait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalArgumentException(e);
                } finally {
                    delegate.stop();
                    isFilteringThreadRunning = false;
                }
            }
        } finally {
            // Runs even when no task was active, so later loops and filters see the stop request.
            isStopRequested.set(true);
        }

    }

    /**
     * Waits up to 30 seconds for the task to count down; on timeout it drains the latch to zero so
     * that later waiters, such as safelyCreateCountDownLatch, do not block on a task that is still
     * running.
     */
    private void timedOutWait() throws InterruptedException {
        boolean finnishedBeforeTimeout = filteringDoneSignal.await(15 * 2, TimeUnit.SECONDS);
        if (!finnishedBeforeTimeout) {
            logger.fine("signal everbody to stop waiting");
            while (filteringDoneSignal.getCount() > 0) {
                filteringDoneSignal.countDown();
            }
        }
    }

    /**
     * When the delegate is already inactive, only the delegate is stopped and nothing is flushed.
     */
    @Override
    public synchronized void stop() {
        if (!delegate.isActive()) {
            delegate.stop();
            return;
        }
        try {
            // Threshold 1 sends any non-empty remainder: 710 adds leave 10 entries that go here,
            // while 700 adds leave an empty list that is not sent.
            putCollectorListToFilteringFeeder(1); // very eager flush
            if (isFilteringThreadRunning) {
                putPoisonToFilterFeeder();
                timedOutWait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(e);
        } finally {
            delegate.stop();
            isFilteringThreadRunning = false;
        }

    }

    /**
     * Threshold 0 guarantees the sentinel is offered whatever its size; the method then gives
     * collectorList a fresh list.
     */
    private synchronized void putPoisonToFilterFeeder() throws InterruptedException {
        collectorList = POISON_LIST;
        putCollectorListToFilteringFeeder(0);
    }

    /**
     * Appends under the lock and sends the batch once it reaches the batch size.
     */
    @Override
    public synchronized void add(ResultContext entry) throws InterruptedException {
        collectorList.add(entry);
        putCollectorListToFilteringFeeder(FILTERING_BATCH_SIZE);
    }

    /**
     * Starts a filtering task lazily on the first batch after the previous task has ended, so a
     * handler can run several tasks in sequence.
     */
    private synchronized void putCollectorListToFilteringFeeder(int filteringBatchSize) throws InterruptedException {
        if (collectorList.size() >= filteringBatchSize) {
            if (!isFilteringThreadRunning) {
                // TODO: poison/reset the thread at stop, not create a new one
                // do not process previously filtered results
                safelyCreateCountDownLatch();
                filterer = createFilteringThread();
                isFilteringThreadRunning = true;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("queue size: " + filterFeederQueue.size());
            }

            // Waits up to ten minutes for space in the queue.
            filterFeederQueue.offer(collectorList, 10, TimeUnit.MINUTES);

            // The offered list now belongs to the queue, so later adds need a new one.
            collectorList = new LinkedList<ResultContext>();
        }
    }

    /**
     * If the previous task's latch is still open, waits up to ten minutes for its future
     * (cancelling it on timeout), then for the latch. This way a new task starts only once the old
     * one has ended or been given up on. A new latch with count 1 is then made for the new task.
     */
    private synchronized void safelyCreateCountDownLatch() throws InterruptedException {
        if (filteringDoneSignal.getCount() > 0) {
            if(filterer != null) {
                try {
                    filterer.get(10, TimeUnit.MINUTES);
                } catch (TimeoutException toe) {
                    filterer.cancel(true);
                    logger.log(Level.FINE, "Previous filter did not finnish in time", toe);
                } catch (ExecutionException e) {
                    logger.log(Level.FINE, "Previous filter did not finnish cleanly", e);
                }
            }
            timedOutWait();
        }
        filteringDoneSignal = new CountDownLatch(1);
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    /**
     * Wraps the id and extra bytes in a result context and goes through the normal batching path.
     */
    @Override
    public synchronized void add(int cdId, byte[] extraInformation) throws InterruptedException {
        add(BlockingMolIndexEntryIDQueue.createResultContext(cdId, extraInformation));
    }

    @Override
    public void start() {
        delegate.start();
    }

    /**
     * Runs on the shared search executor; the returned future is what stopAbruptly cancels.
     */
    public Future<?> createFilteringThread() {
        Runnable filteringRunnable = createFilteringRunnable();
        Future<?> filterer = MolSetSearch.ABAS_EXECUTOR.submit(filteringRunnable);
        return filterer;
    }

    public Runnable createFilteringRunnable() {
        Runnable filteringRunnable = () -> {
            logger.finer("filtering thread started");
            Callable<Void> callable = () -> {
                List<ResultContext> currentList;
                // A poll timeout yields null rather than the sentinel, so the loop goes on.
                while((currentList = filterFeederQueue.poll(10, TimeUnit.MINUTES)) != POISON_LIST) {
                    List<ResultContext> filteredList = new ArrayList<ResultContext>();
                    // Surviving entries are collected into filteredList and then added to the
                    // delegate one by one, in order.
                    PostFilterer.doPostFilter(currentList, filteredList, filterQueryString, isStopRequested, filteringDBParams, null);
                    for (ResultContext entry : filteredList) {
                        delegate.add(entry);
                    }
                    if (isStopRequested.get()) {
                        break;
                    }
                }
                return null;};
            try {
                // The call is wrapped by the interrupt handler before it runs.
                InterruptSQLHandler.INSTANCE.addInterruptHandling(callable, "filtering thread").call();
            } catch (Exception e) {
                // Any failure is recorded on the delegate and triggers the abrupt stop.
                setError(e);
            } finally {
                // Every exit path stops the delegate, releases latch waiters and marks the task as
                // ended, so the next batch starts a new task.
                delegate.stop();
                filteringDoneSignal.countDown();
                isFilteringThreadRunning = false;
                // make sure that unprocessed items will be garbage collected
                filterFeederQueue.clear();
            }
        };
        return filteringRunnable;
    }

    /**
     * All hit retrieval reads from the delegate, which only receives entries that passed the
     * filter.
     */
    @Override
    public int getNextHit() throws InterruptedException {
        return delegate.getNextHit();
    }

    @Override
    public boolean hasMoreHits() throws InterruptedException {
        return delegate.hasMoreHits();
    }

    @Override
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        return delegate.getAvailableNewHits(arraySize);
    }

    @Override
    public List<byte[]> getAvailableNewExtraInformationArray(int arraySize) throws DatabaseSearchException, InterruptedException {
        return delegate.getAvailableNewExtraInformationArray(arraySize);
    }

    @Override
    public List<ResultContext> getAllResults() {
        return delegate.getAllResults();
    }
}
