package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.search.worker.ISearchWorker;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.util.TimeoutChecker;
import beldetia.sss.search.UnsupportedQueryException;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Matching thread of a search: takes packages of candidate entries from its queue, runs each
 * through the filter line of its thread data and adds the hits (and, when asked, the non-hits) to
 * the result container. It ends at the poison entry, at a stop request, when the time limit or the
 * maximal result count is reached, or at an error.
 */
class ABASWorker implements ISearchWorker {

    private static final Logger LOG = Logger.getLogger(ABASWorker.class.getName());

    private final ThreadData threadData;
    private final int priority;
    private final BlockingQueue<Iterable<MolIndexEntry>> queue;
    private final ResultContainer resultContainer;
    private final boolean isABASNotNeeded;
    private final MolSetSearch search;
    private final MolSetSearchTimeRelated timeRelated;
    private final boolean haltOnError;

    /**
     * This is volatile because stop() is called from another thread while run() reads it.
     */
    private volatile boolean stopped = false;

    /**
     * @param threadData the per-thread search state (filter line, standardizer, options)
     * @param priority the thread priority to run with
     * @param queue the source of candidate packages; a package holding
     *            {@link ContextFactory#POISON} ends the worker
     * @param resultContainer where hits go
     * @param isABASNotNeeded true if every candidate is a hit without matching
     * @param search the search, notified of errors and of reached limits
     */
    ABASWorker(ThreadData threadData, int priority, BlockingQueue<Iterable<MolIndexEntry>> queue,
            ResultContainer resultContainer, boolean isABASNotNeeded, MolSetSearch search) {
        this.threadData = threadData;
        this.priority = priority;
        this.queue = queue;
        this.resultContainer = resultContainer;
        this.isABASNotNeeded = isABASNotNeeded;
        this.search = search;
        this.timeRelated = threadData.getTimeRelated();
        this.haltOnError = threadData.getInitializedData().isHaltOnError();
    }

    @Override
    public void run() {
        // Pooled threads are reused, so name and priority are restored at the end.
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        int oldPriority = thread.getPriority();
        // The thread id in the name tells the workers of one search apart in thread dumps and
        // logs.
        thread.setName("ABAS thread " + threadData.getThreadId());
        thread.setPriority(priority);
        try {
            // stopped is checked between packages and before each entry. A worker blocked in
            // take() stays blocked until a package arrives or the thread is interrupted.
            while (!stopped) {
                Iterable<MolIndexEntry> entries = queue.take();
                for (MolIndexEntry entry : entries) {
                    // POISON is compared by identity. Entries after it in the same package are
                    // never processed.
                    if (entry == ContextFactory.POISON || stopped) {
                        return;
                    }
                    // The time limit is checked before every entry. A reached limit ends the
                    // worker through the catch below.
                    timeRelated.checkTimeoutOnce();
                    // This is checked before matching, so no entry is matched once the result
                    // limit is reached.
                    if (timeRelated.isMaxResultCountReached()) {
                        search.maxResultCountReached();
                        return;
                    }
                    process(entry);
                }
            }
        } catch (TimeoutChecker.TimeoutReachedException e) {
            LOG.log(Level.FINER, "Time limit reached", e);
            search.maxTimeReached();
        } catch (InterruptedException e) {
            // Interrupted by a stop: the search ends with the hits found so far.
            LOG.log(Level.FINER, "ABAS thread interrupted", e);
        } catch (Throwable e) {
            // Errors rethrown from process, such as UnsupportedQueryException or any error when
            // halting on errors, end up here and are reported to the search.
            search.exceptionThrown(e, "ABAS");
        } finally {
            thread.setName(oldName);
            thread.setPriority(oldPriority);
        }
    }

    /**
     * Matches one candidate. An error on a single target ends the search only when halting on
     * errors; otherwise it is logged and the target counts as a non-hit.
     */
    private void process(MolIndexEntry entry) throws Exception {
        // This is read once so the matching call and the non-hit branch below use the same
        // setting.
        boolean nonHitCollected = resultContainer.isNonHitCollected();
        SearchFilterResult result;
        if (isABASNotNeeded) {
            // Every candidate counts as a hit, so matching is skipped entirely.
            result = SearchFilterResult.HIT;
        } else {
            try {
                MolSetSearchInitializedData initializedData = threadData.getInitializedData();
                result = MolSetSearch.isMatching(threadData.getTargetCollection(),
                        entry,
                        threadData.getQtStandardizer(),
                        initializedData.getMolSearchOptions(),
                        initializedData.isFormulaSearchEnabled(),
                        threadData.getFormulaSearch(),
                        threadData.getTheFilter(),
                        threadData.getConfigContext(),
                        nonHitCollected);
            } catch (Exception e) {
                // An UnsupportedQueryException is rethrown even when not halting on errors, so it
                // always ends the search.
                if (haltOnError || e instanceof UnsupportedQueryException) {
                    throw e;
                }
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "Error at target with cd_id " + entry.getCdId() + ", skipped.", e);
                }
                // Nothing is added to the result container for this target, and the worker goes on
                // with the next entry.
                return;
            }
        }
        ResultContext context = ContextFactory.createResultContext(
                entry.getCdId(), result.getDissimilarity(), entry.getExtraInformation());
        if (result.isHit()) {
            MolSetSearch.addHit(context, resultContainer, timeRelated);
        } else if (nonHitCollected) {
            try {
                resultContainer.addNonHit(context);
            } catch (ResultContainer.MaxResultCountReachedException e) {
                // A full container reached while adding a non-hit is recorded in timeRelated
                // rather than thrown out of process.
                timeRelated.maxResultCountReached();
            }
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public String getName() {
        return "JCS/ABAS";
    }
}
