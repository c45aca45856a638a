/*
 * Runs the screening stage of a search on its own thread. It pulls candidate search contexts from
 * an iterator and lets a screener either filter them with a screen comparator or pass all of them.
 * Survivors go into a ScreenedQueueHandler for the consumer threads. All stopping goes through
 * stop(boolean), which runs at most once, closes the queue so consumers receive poison entries,
 * and reports the screened IDs to the ScreenedHandler. Errors are reported to the worker event
 * handler rather than escaping run.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.ScreenComparatorFactory;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.filter.screen.ScreenerFactory;
import beldetia.jchem.base.search.worker.ISearchWorker;
import beldetia.jchem.base.search.worker.IWorkerEventHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScreenWorker implements ISearchWorker {

    private static final Logger LOG = Logger.getLogger(ScreenWorker.class.getName());

    private final CloseableExIterator<SearchContext, PersistenceException> contexts;
    private final IWorkerEventHandler eventHandler;
    private final ScreenedQueueHandler screenedQueueHandler;
    private final int[] tautomerFragmentWiseHash;
    private final int[] fingerprint;
    private final int[] fingerprintWithoutRings;
    /**
     * When this is true, run also bypasses the comparator and accepts every candidate.
     */
    private final boolean forFullSearch; //enables screen comparator to use full screen
    private final Screener screener;
    
    /**
     * Guards stop(boolean) so the shutdown sequence happens only once, even if the finally in run
     * and an external stop race.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Monitor screenMonitor;
    private final TargetCollectionMetaData metaData;
    private final JChemSearchOptions searchOptions;
    private final ScreenedHandler screenedHandler;
    private final Molecule queryMol;
    private final boolean haltOnError;

    ScreenWorker(CloseableExIterator<SearchContext, PersistenceException> contexts,
            MolSetSearchQueryData queryData, //query mol, screen collections encapsulated
            ScreenedQueueHandler screenedQueueHandler, //for putting screened candidates
            ScreenedHandler screenedHandler,
            Monitor screenMonitor,
            TargetCollection targetCollection, //for metadata and fetching data needed for screening
            JChemSearchOptions searchOptions, //for retrieving specific options
            ConfigurationContext configContext,
            MolSetSearchInitializedData initializedData,
            ResultContainer resultContainer,
            IWorkerEventHandler eventHandler
    ) throws DatabaseSearchException {
        this.eventHandler = eventHandler;
        this.contexts = contexts;
        this.queryMol = queryData.getQueryMol();
        try {
            // Screening data is fetched through a cache built from the target collection. A
            // storage failure here aborts construction as a DatabaseSearchException.
            this.screener = ScreenerFactory.createCache(targetCollection);
        } catch (PersistenceException e) {
            throw new DatabaseSearchException(e);
        }
        this.screenedQueueHandler = screenedQueueHandler;
        tautomerFragmentWiseHash = configContext.getTautomerFragmentWiseHash();
        fingerprint = configContext.getFingerprintInInts();
        fingerprintWithoutRings = configContext.getFingerprintNoRings();
        forFullSearch = queryData.isHashCodeScreeningForFull();
        this.screenMonitor = screenMonitor;
        metaData = targetCollection.getMetaData();
        this.searchOptions = searchOptions;
        this.screenedHandler = screenedHandler;
        this.haltOnError = initializedData.isHaltOnError();
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        // The thread is renamed for the duration of the run, and the previous name is restored in
        // the outer finally whatever the outcome.
        Thread.currentThread().setName("screen thread");
        try {
            screenMonitor.start();
            try {

                boolean isMarkush = (metaData.getCollectionType()
                        == StructureCollectionType.MARKUSH_LIBRARIES);
                // Markush collections are screened even when the context iterator is empty at the
                // start. For other collections an empty iterator goes straight to shutdown.
                if (contexts.hasNext() || isMarkush) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "Table found, launching screen:");
                        LOG.log(Level.FINER, isMarkush ? "Markush screen" : "Structure screen");
                    }
                    ScreenComparator<? super FullScreenDataDescriptor> comparator = ScreenComparatorFactory.fromScreenParameters(
                            metaData,
                            searchOptions,
                            tautomerFragmentWiseHash,
                            fingerprint,
                            fingerprintWithoutRings,
                            forFullSearch);
                    
                    // These searches get no structural screening and forward every candidate
                    // unchanged: similarity, full search with hash code screening, duplicate, and
                    // superstructure with a vague bond level other than 0 or 5. The comparator
                    // built above is then unused.
                    if (   searchOptions.getSearchType() == SearchConstants.SIMILARITY
                            || forFullSearch
                            || searchOptions.getSearchType() == SearchConstants.DUPLICATE
                            || skipScreenForSuperstructureSearch()
                            ) {
                        screener.acceptAllScreenCandidates(screenedQueueHandler, contexts);
                    } else {
                        screener.putScreenedToQueue(queryMol, searchOptions, screenedQueueHandler, contexts, comparator);
                    }
                }
            } catch (PersistenceException dbse) {
                eventHandler.handleUnexpectedError(dbse);
                if (haltOnError) {
                    // Rethrowing here still runs stop(true) below, and the outer catch reports the
                    // error a second time through exceptionThrown.
                    throw dbse;
                }
            } finally {
                // Graceful stop keeps queued work: the queue is flushed and closed, so consumer
                // threads finish what was screened and then receive poison.
                stop(true);
            }
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "End of screening: " + eventHandler.getElapsedSearchTime());
            }
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Screen completed");
            }
        } catch (Throwable e) {
            eventHandler.exceptionThrown(e, "screen");
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * For example, a superstructure search with vague bond level 2 returns true. Level 0 or 5, or
     * any other search type, returns false.
     */
    private boolean skipScreenForSuperstructureSearch() {
        return searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE
                && searchOptions.getVagueBondLevel() != 0
                && searchOptions.getVagueBondLevel() != 5;
    }

    @Override
    public void stop() {
        stop(false);
    }
    
    /**
     * A non-graceful stop first aborts the queue, discarding pending batches, and then stops the
     * screener. The finally block runs in both cases, so the monitor is stopped, the queue is
     * closed and the screened IDs are merged into the ScreenedHandler even if stopping the
     * screener throws.
     */
    public void stop(boolean gracefull){
        if (!stopped.getAndSet(true)) {
            try {
                if (!gracefull) {
                    screenedQueueHandler.abort();
                }
                screener.stop();
            } finally {
                screenMonitor.stop();
                try {
                    screenedQueueHandler.close();
                } catch (InterruptedException e) {
                    // An interrupt during close is logged and swallowed, so the screened IDs are
                    // still recorded.
                    LOG.log(Level.FINER, "InterruptedException has been caught.", e);
                }
                screenedHandler.addUniqueScreened(screenedQueueHandler.getScreenedIDs());
            }
        }
    }

    @Override
    public String getName() {
        return "JCS/Screen";
    }

}
