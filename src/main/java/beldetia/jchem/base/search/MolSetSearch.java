/*
 * Runs one chemical structure search at a time against a TargetCollection and keeps its results,
 * timings, progress text and error. A run goes from run through search, readQuery and init (both
 * cached between runs) to search1, which calls searchCore once, or once per enumerated query
 * through enumeratedSearch. searchCore builds a ConfigurationContext and gets candidate search
 * contexts, then either adds them all as hits or hands them to a screening worker and ABAS workers
 * on a shared static thread pool. Hits enter the ResultContainer through addHit, bounded by the
 * result limit and time limit. cleanResults must precede each run, and worker failures arrive
 * through the IWorkerEventHandler callbacks.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.common.util.StringTools;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.MarkushChecker;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.ScreenComparatorFactory;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.context.comparator.ContextSimilarityComparator;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.search.filter.screen.ScreenerFactory;
import beldetia.jchem.base.search.filter.similarity.DescriptorSimilarityFilter;
import beldetia.jchem.base.search.util.HashCodeUtil;
import beldetia.jchem.base.search.util.LicenseThreadFactory;
import beldetia.jchem.base.search.worker.ExecutorBasedWorkerManager;
import beldetia.jchem.base.search.worker.IWorkerEventHandler;
import beldetia.jchem.base.search.worker.IWorkerManager;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.impl.sql.search.MixedTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.CloseableExIterators;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IndexComparator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.util.TimeoutChecker;
import beldetia.license.HasSpecialLicenseRule;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;
import beldetia.util.SupplierException;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SupergraphWrapper;
import com.beldetia.version.VersionInfo;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances keep mutable per-search state (query, options, cached initialization, result
 * container, worker manager), so one instance serves one search at a time. The executor, the
 * semaphore and the Markush handler cache are static and shared by every instance in the JVM.
 */
@HasSpecialLicenseRule
public class MolSetSearch implements Licensable, IWorkerEventHandler {
    /**
     * Package size given to ScreenedQueueHandler for ordinary tables. startABASThreads uses
     * MARKUSH_PACKAGE_SIZE for Markush tables and overrides both with 1000 for similarity search.
     */
    private static final int GENERAL_PACKAGE_SIZE = 25;

    private static final int MARKUSH_PACKAGE_SIZE = 1;

    /**
     * Keep-alive time of idle threads in ABAS_EXECUTOR. A thread with no task for this many
     * seconds ends, so the pool shrinks to zero threads between searches.
     */
    private static final int THREAD_IDLE_TIMEOUT_SEC = 10;
    
    private static final Logger LOG = Logger.getLogger(MolSetSearch.class.getName());

    /**
     * Always at least 2. It is the starting value of threadCount and the value
     * setNumberOfProcessingThreads falls back to for a non-positive request.
     */
    private static final int DEFAULT_THREAD_COUNT;
    
    // @formatter:off
    public static final ExecutorService ABAS_EXECUTOR;
    /** Semaphore with three permits per available processor. */
    public static final Semaphore RUN_COUNT_LIMITER;
    // @formatter:on

    static {
        // The fallback of 16 survives only when availableProcessors is missing at runtime and the
        // NoSuchMethodError below is caught.
        int defaultThreadCount = 16;
        try {
            defaultThreadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
            LOG.log(Level.SEVERE, "At getting threads count: ", e);
        }
        // A single-processor JVM is raised to 2 threads; 8 processors give 8.
        DEFAULT_THREAD_COUNT = defaultThreadCount <= 1 ? 2 : defaultThreadCount;
        
        // Built once per class load, so all searches in the JVM share this pool of worker threads.
        ABAS_EXECUTOR = createExecutor();
        
        // This uses the raw processor count, not DEFAULT_THREAD_COUNT, so one processor yields 3
        // permits while the default thread count is 2.
        RUN_COUNT_LIMITER = new Semaphore(Runtime.getRuntime().availableProcessors() * 3);
    }

    private final Logger infoLogger;
    private String licenseEnvironment = "";

    /**
     * Set by setQueryFingerprint. While true, initSearchOptions rejects every search type except
     * similarity, and a change of search type does not force readQuery to rebuild the query, since
     * there is no structure to rebuild it from.
     */
    private boolean querySetAsFingerprint;

    /**
     * Replaced on every cleanResults and handed to the ScreenWorker, which fills in the unique and
     * total screened counts that the getScreened methods report.
     */
    private ScreenedHandler screenedHandler;
    
    /**
     * Last status text, written by setProgressMessage at each stage of a run and by stop and
     * exceptionThrown.
     */
    private String progressMessage = "";
    
    /** Stores data, which relates to the time restrictions and results of the search. */
    private MolSetSearchTimeRelated timeRelated;
    
    /**
     * Supplies the handler for run mode 2 containers made by createNewResultContainer;
     * setProgressiveResultHandler can install a different one.
     */
    private static GeneralProgressiveResultHandler createDefaultProgressiveResultHandler() {
        return new DuplicateFilteringProgressiveResultHandler();
    }

    /**
     * Replaced by cleanResults, setRunMode and setProgressiveResultHandler. run copies the
     * reference first, so a replacement during a run does not change which container that run
     * fills and stops.
     */
    private ResultContainer resultContainer = new ResultContainerList();
    
    /**
     * Receives the text summary written in search1 when infoToStdError is set or FINE/FINER
     * logging is on; setInfoToErrBuf can swap in another Appendable.
     */
    private Appendable infoToErrBuf = new StringBuffer();

    /**
     * Times the screening phase: started and stopped around candidate creation and intersection
     * screening, reset by cleanResults and by an empty duplicate search.
     */
    private Monitor screenMonitor;

    /**
     * Elapsed time of the last finished search. getSearchTime returns it only before the first
     * run, when timeRelated is still null.
     */
    private long searchTime = 0;
    /**
     * False means readQuery must rebuild queryData at the next run. The query setters clear it,
     * and initSearchOptions clears it when the search type or tautomer setting changes.
     */
    private boolean queryInitialized = false;
    /** search options set by the client */
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    /** these search options should be used! */
    private final JChemSearchOptions lastSearchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    /**
     * Number of ABAS workers per search, except duplicate search, which always uses one worker.
     */
    private int threadCount = DEFAULT_THREAD_COUNT;

    /**
     * Latest non-null error of the current run, set by run or by the exceptionThrown callback and
     * cleared by cleanResults. It is volatile because the callback may write it from a worker
     * thread while run reads it.
     */
    private volatile Throwable exception;
    
    /**
     * Set by cleanResults and cleared when run starts, so a second run or isScreenEffective
     * without an intervening cleanResults throws DatabaseSearchException.
     */
    private boolean resultsCleaned = false;

    /**
     * A fresh manager is made in every startABASThreads. stop and the callbacks act on the most
     * recent one and stay null-guarded only in stop.
     */
    private IWorkerManager workerManager;

    /** Source string containing one query molecule. */
    private String inputQueryString = null;
    
    /** Query molecule */
    private Molecule inputQueryMol = createEmptyMolecule();

    // collection-independent query data:
    private MolSetSearchQueryData queryData = null;

    private boolean infoToStdError = false;

    /**
     * When true, initQuery skips standardizing the query molecule.
     */
    private boolean standardizationDisabled = false;
    /**
     * One-shot value: getHashCode returns it once and then clears it. While it is set,
     * getFingerprint returns null, so no fingerprint is put into the context.
     */
    private Integer preCalculatedHashCode;
    /**
     * Bytes of a caller-supplied search structure. initQuery uses them for duplicate search in
     * place of persisting the query while preCalculatedSmilesSet is true.
     */
    private byte[] preCalculatedSmiles = null;
    private boolean preCalculatedSmilesSet;

    // collection-dependent initialized data:
    private boolean targetCollectionInitialized;
    /**
     * Initialization tied to a target collection, options and query. initCollection reuses it
     * until isObsolete reports a change or setTargetCollection resets targetCollectionInitialized.
     */
    private MolSetSearchInitializedData initializedData;
    
    /** Target collection set by the user of this class. */
    private TargetCollection setTargetCollection;
    
    /**
     * Passed into a new MolSetSearchTimeRelated at the start of each run, so a timer set during a
     * run only affects later runs.
     */
    private TimeoutChecker timer;
    
    /**
     * One cache for all instances and threads, built with synchronized thread safety and
     * cache-first behaviour; it parses Markush sources in getMolecule and getHitsAsMolecules.
     */
    private static final CDMarkushHandlerCache markushHandlerCache = 
            new CDMarkushHandlerCache(
                    CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED, 
                    CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);
    
    /**
     * Run mode 2 selects a progressive-handler result container in createNewResultContainer; any
     * other value selects ResultContainerList.
     */
    private int runMode;
    
    /**
     * One instance is shared by every searchCore call of a single enumerated search. getCandidates
     * reads and clears the flag, so only the first enumerate receives the full
     * intersection-screened candidate list.
     */
    public static class FirstEnumerateHolder {
        public boolean isFirstEnumerate = true;
    }
    
    /**
     * A null argument leaves the stored error alone, so a null never erases an earlier failure; a
     * later non-null error replaces an earlier one.
     */
    private void setError(Throwable e) {
        if (e != null) {
            exception = e;
        }
    }
    
    private void clearError(){
        exception = null;
    }

    /**
     * Used when no query is given. readQuery builds query data from it, which gives the
     * empty-query path (id collection, or no hits for duplicate search).
     */
    private static Molecule createEmptyMolecule() {
        return new Molecule();
    }

    /**
     * Constructor.
     * @param infoLogger logger for search information
     */
    public MolSetSearch(final Logger infoLogger) {
        // The environment dump (system properties, memory, versions) is built only when FINER is
        // enabled, because string assembly of all properties is costly.
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "\n=================== Java System Properties =====================\n"
                    + System.getProperties().toString()
                    + "\nAvailable processors for JVM: "
                    + Runtime.getRuntime().availableProcessors()
                    + "\nFree memory: "
                    + Runtime.getRuntime().freeMemory()
                    + "\nMax memory: "
                    + Runtime.getRuntime().maxMemory()
                    + "\nTotal memory: "
                    + Runtime.getRuntime().totalMemory()
                    + "\n================ JChem version information ======================\nJChem version: "
                    + VersionInfo.getVersion() + "\nJChem internal version: "
                    + VersionInfo.getInternalVersionId());
        }
        this.infoLogger = infoLogger;
        // Calling cleanResults here creates the monitor, screened handler and container and sets
        // resultsCleaned, so the first run passes its check without an explicit cleanResults.
        cleanResults();
    }
        

    // Molecule search methods

    /**
     * Returns the query string set by {@link #setQueryStructure(String)}, or null if the query was set otherwise.
     * @return query molecule CXSMILES. 
     */
    public String getQueryStructure() {
        return inputQueryString;
    }

    public Molecule getQueryMolecule() {
        return inputQueryMol;
    }
    
    /**
     * Returns null until readQuery or setQueryFingerprint has built query data.
     */
    public int[] getQueryFingerprint() {
        if (queryData == null) {
            return null;
        }
        return queryData.getQueryFp();
    }

    /**
     * Sets the query molecule.
     * @param queryStructure CXSMILES string
     */
    public void setQueryStructure(final String queryStructure) {
        // Nulling the molecule lets readQuery pick the string. An empty string becomes null, so
        // readQuery falls back to an empty molecule; for example setQueryStructure("") leads to an
        // empty-query search.
        inputQueryMol = null;
        inputQueryString = queryStructure;
        if ("".equals(inputQueryString)) {
            inputQueryString = null;
        }
        // Both flags reset so the next run rereads the query as a structure, undoing an earlier
        // setQueryFingerprint.
        queryInitialized = false;
        querySetAsFingerprint = false;
    }
    
    public void setQueryStructure(final Molecule queryMol) {
        // A null argument is turned into an empty molecule, so inputQueryMol is never null after
        // this overload.
        inputQueryMol = queryMol != null ? queryMol : createEmptyMolecule();
        inputQueryString = null;
        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * Marks the query as already read, so readQuery returns these query data without touching the
     * structure fields. initSearchOptions then allows only similarity search.
     */
    public void setQueryFingerprint(int[] queryFp) {
        querySetAsFingerprint = true;
        queryData = new MolSetSearchQueryData(queryFp);
        queryInitialized = true;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Returns the metric names used for scoring the hit.
     *
     * @see beldetia.jchem.db.JChemSearch.DissimilarityMetrics
     * @param collectionType The type of the target collection.
     * @return The names of the metrics.
     */
    public static JChemSearch.DissimilarityMetrics getDissimilarityMetrics(StructureCollectionType collectionType) {
        // Reaction collections take every field from a ReactionFingerprint instance, including its
        // own default metric index and thresholds.
        JChemSearch.DissimilarityMetrics result = new JChemSearch.DissimilarityMetrics();
        switch (collectionType) {
            case REACTIONS:
                ReactionFingerprint rfp = new ReactionFingerprint();
                result.metricNames = rfp.getDissimilarityMetrics();
                result.defaultMetricIndex = rfp.getDefaultMetricIndex();
                result.defaultDissimilarityMetricThresholds = rfp.getDefaultDissimilarityMetricThresholds();
                result.name = rfp.getName();
                result.numOfParam = rfp.getDissimilarityMetricsParamNum();
                result.paramNames = rfp.getDissimilarityMetricsParamNames();
                result.paramRanges = rfp.getDissimilarityMetricsParamRanges();
                result.paramDefault = rfp.getDissimilarityMetricsParamDefault();
                result.paramHelp = rfp.getDissimilarityMetricsParamHelp();
                break;
            case MOLECULES:
            case ANY_STRUCTURES:
                // Molecule and any-structure collections share the hashed-fingerprint metric table
                // built from MetricsType.
                result = getMetricsFromMetricsType();
                break;
            default:
                // Every other collection type returns null instead of a metrics object.
                return null;
        }
        return result;
    }

    private static JChemSearch.DissimilarityMetrics getMetricsFromMetricsType() {
        // The arrays are sized one shorter than MetricsType.values(), so the last enum value never
        // appears; with 5 values, entries 0 to 3 are filled.
        MetricsType[] metrics = MetricsType.values();
        // the last metrics type is left out:
        int metricNum = metrics.length - 1;
        String[] metricNames = new String[metricNum];
        int[] numOfParams = new int[metricNum];
        String[] paramNames = new String[metricNum];
        String[] paramRanges = new String[metricNum];
        String[] paramDefault = new String[metricNum];
        float[] defaultDissimilarityMetricThresholds = new float[metricNum];
        String[] paramHelp = new String[metricNum];

        for (int i = metricNum - 1; i >= 0; i--) {
            MetricsType mt = metrics[i];
            metricNames[i] = mt.toString();
            String paramStr = mt.getSimpleParamString();
            // Each description must split on ":" into exactly six fields: parameter count, names,
            // ranges, defaults, default threshold and help. For example
            // "1:name:range:def:0.5:help" gives numOfParams 1 and threshold 0.5. Another field
            // count, or a non-numeric count or threshold, throws IllegalArgumentException.
            String[] paramStrV = paramStr.split(":");
            if (paramStrV.length != 6) {
                throw new IllegalArgumentException("Bad number of parameter description entries for metric:"
                        + metricNames[i]);
            }
            try {
                numOfParams[i] = Integer.parseInt(paramStrV[0]);
                defaultDissimilarityMetricThresholds[i] = Float.parseFloat(paramStrV[4]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number format in the parameter description of metric: "
                        + metricNames[i], e);
            }
            paramNames[i] = paramStrV[1];
            paramRanges[i] = paramStrV[2];
            paramDefault[i] = paramStrV[3];
            paramHelp[i] = paramStrV[5];
        }

        JChemSearch.DissimilarityMetrics result = new JChemSearch.DissimilarityMetrics();
        result.name = "Chemical Hashed Fingerprint";
        // The first metric in MetricsType order is always the default here.
        result.defaultMetricIndex = 0;
        result.metricNames = metricNames;
        result.numOfParam = numOfParams;
        result.paramNames = paramNames;
        result.paramRanges = paramRanges;
        result.paramDefault = paramDefault;
        result.defaultDissimilarityMetricThresholds = defaultDissimilarityMetricThresholds;
        result.paramHelp = paramHelp;
        return result;
    }

    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    /**
     * Set the search options. If this method is not called,
     * then the default options are assumed.
     *
     * @param options The search options.
     */
    public void setSearchOptions(JChemSearchOptions options) {
        // A new options object is filled by options.clonecopy, so the stored reference is never
        // the caller's object; a null argument throws NullPointerException.
        publicSearchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        options.clonecopy(publicSearchOptions);
    }

    /**
     * Get the search options. This operation is useful if we have set a
     * default set of the options and we should like to change only some
     * of the default values.
     *
     * @return The search options currently used in the object.
     */
    public JChemSearchOptions getSearchOptions() {
        // Returns the live stored object. Changes made to it take effect at the next run, because
        // initSearchOptions copies it into lastSearchOptions when a run starts.
        return publicSearchOptions;
    }

    /**
     * Sets the number of processing threads to use during the search. It is to be used if
     * multiple cores are available on the hardware.
     *
     * @param threadNum Number of threads to be used during the search process.
     */
    public void setNumberOfProcessingThreads(int threadNum) {
        // Zero or a negative request falls back to DEFAULT_THREAD_COUNT; for example 0 on an
        // 8-processor JVM gives 8 threads, while 3 gives 3.
        int newThreadCount = DEFAULT_THREAD_COUNT;
        if (threadNum > 0) {
            newThreadCount = threadNum;
        }
        if (newThreadCount != threadCount) {
            threadCount = newThreadCount;
        }
    }

    private static ExecutorService createExecutor() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("JCS Worker %d").setThreadFactory(new LicenseThreadFactory())
                .build();
        // Core size 0, an unbounded maximum and a SynchronousQueue mean each submitted task runs
        // at once on an idle thread or a new one, never waiting in a queue, and idle threads end
        // after THREAD_IDLE_TIMEOUT_SEC.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, THREAD_IDLE_TIMEOUT_SEC, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), threadFactory);
    }
    /**
     * Returns with the thread count used during screening
     * molecules. The screening method can be multithreaded.
     * Default is <code>{@link MolSetSearch#DEFAULT_THREAD_COUNT}</code>
     *
     * @return The number of threads used.
     */
    public int getNumberOfProcessingThreads() {
        return threadCount;
    }

    // Results access methods

    public void cleanResults() {
        // The monitor is reset rather than replaced once it exists, so holders of the same Monitor
        // object keep seeing this instance's timings.
        if (screenMonitor == null) {
            screenMonitor = new Monitor();
        } else {
            screenMonitor.reset();
        }
        // The order matters: the screened counts, error and container are all fresh before
        // resultsCleaned lets the next run start. The container is rebuilt from the current
        // runMode.
        screenedHandler = new ScreenedHandler();
        clearError();
        createNewResultContainer(runMode);
        resultsCleaned = true;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public int getResultCount() {
        // Counts the results of the current container, which cleanResults, setRunMode and
        // setProgressiveResultHandler replace with an empty one.
        return resultContainer.getResults().size();
    }

    /**
     * False before the first run, when no time-related state exists.
     */
    public boolean isMaxResultCountReached() {
        if (timeRelated == null) {
            return false;
        }
        return timeRelated.isMaxResultCountReached();
    }

    /**
     * False before the first run, when no time-related state exists.
     */
    public boolean isMaxTimeReached() {
        if (timeRelated == null) {
            return false;
        }
        return timeRelated.isMaxTimeReached();
    }

    /**
     * Input target structure collection to perform search on.
     */
    public void setTargetCollection(TargetCollection targetCollection) {
        this.setTargetCollection = targetCollection;
        // Forces initCollection to build new initialized data at the next run, even if the same
        // collection is set again.
        targetCollectionInitialized = false;
    }

    public int getScreenedCount() {
        return getScreenedCountTotal();
    }

    public int getScreenedCountUnique() {
        // Unique screened count comes from the ScreenedHandler replaced on each cleanResults.
        return screenedHandler.getUniqueScreenedCount();
    }
    public int getScreenedCountTotal() {
        return screenedHandler.getTotalScreenedCount();
    }

    public int[] getScreenedResults() {
        return screenedHandler.getUniqueScreened();
    }

    public long getScreeningTime() {
        return screenMonitor.getTotalTime();
    }

    public long getFirstHitTime() {
        if (timeRelated == null) {
            return 0;
        }
        return timeRelated.getFirstHitTime();
    }

    public void setStandardizationDisabled(boolean standardizationDisabled) {
        this.standardizationDisabled = standardizationDisabled;
    }

    public void setPreCalculatedHashCode(int hashCode) {
        this.preCalculatedHashCode = hashCode;
    }

    public void setPreCalculatedSmiles(String smi) {
        // Converted to bytes once here; initQuery uses the bytes directly as the duplicate search
        // structure.
        this.preCalculatedSmiles = ByteArrayConverterUtil.convertToByteArray(smi);
        preCalculatedSmilesSet = true;
    }

    public long getSearchTime() {
        if (timeRelated == null) {
            return searchTime;
        }
        // Before the first run this is the stored searchTime (0); afterwards it is the clock of
        // the current or last run.
        return (getElapsedSearchTime());
    }

    public boolean isTargetMarkush() {
        // Needs a target collection to be set; with none, the dereference throws
        // NullPointerException.
        return setTargetCollection.getMetaData().getCollectionType().isMarkush();
    }

    /** Returns number of enumerated query molecules. */
    public int getEnumerationCount() {
        try {
            // Zero before the first initialization of collection data.
            if (initializedData == null) {
                return 0;
            }
            return initializedData.getQueryEnumerator().getEnumerationCount(timeRelated);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Enumeration error", e);
            
            // Any exception while counting is logged at INFO and reported as 1 enumerated query.
            return 1;
        }
    }

    private JChemSearchOptions initSearchOptions() {
        // A query given as a fingerprint has no structure, so every non-similarity search type is
        // rejected here.
        if (querySetAsFingerprint && publicSearchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            throw new IllegalArgumentException(
                "With the query is set as fingerprint, only similarity search is accepted");
        }
        // The comparison with lastSearchOptions must run before the copy below overwrites it. A
        // changed search type forces rereading the query, unless the query is a fingerprint, whose
        // query data stay valid.
        if (publicSearchOptions.getSearchType() != lastSearchOptions.getSearchType()) {
            queryInitialized = querySetAsFingerprint;
        }
        // A changed tautomer setting always forces readQuery to rebuild the query data.
        if (publicSearchOptions.getTautomerSearch() != lastSearchOptions.getTautomerSearch()) {
            queryInitialized = false;
        }
        
        // lastSearchOptions is the copy the run actually uses; later changes to
        // publicSearchOptions do not reach a running search.
        publicSearchOptions.clonecopy(lastSearchOptions);
        return lastSearchOptions;
    }
    
    /**
     * This method runs the given search operation.
     *
     * @exception DatabaseSearchException
     * @throws IOException 
     */
    public void run() throws IOException, DatabaseSearchException, PersistenceException {
        
        // Held in a local so this run adds to and stops one container, even if another method
        // swaps the field meanwhile.
        final ResultContainer currentResultContainer = resultContainer;
        // Reset before the run; searchCore sets it again only for similarity search that returns
        // non-hits.
        resultContainer.setNonHitCollected(false);
        try {
            // Results of a previous run must be cleared with cleanResults first; the thrown
            // exception passes through the catch below, so it is also logged and recorded.
            if (!resultsCleaned) {
                throw new DatabaseSearchException("Old results must be cleared before starting new search");
            }
            resultsCleaned = false;
            // Fresh time-related state per run, built from the timer set before the run.
            timeRelated = new MolSetSearchTimeRelated(timer);
            search(currentResultContainer, timeRelated, setTargetCollection);
            // Worker failures arrive through exceptionThrown and do not surface as exceptions from
            // search, so they are checked here. License and format errors are rethrown as their
            // own types; any other error is wrapped.
            if (exception != null) {
                if (exception instanceof LicenseException) {
                    throw (LicenseException) exception;
                }
                if (exception instanceof MolFormatException) {
                    throw (MolFormatException) exception;
                }
                throw new DatabaseSearchException(exception);
            }
        } catch (final Throwable e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            setError(e);
            currentResultContainer.setError(e);
            setProgressMessage("An error occurred during search");
            DBUtil.propagateNonWrappedExceptions(e);
            throw new DatabaseSearchException(e);
        } finally {
            // The container is stopped under its own lock even when the search fails.
            synchronized (currentResultContainer) {
                currentResultContainer.stop();
            }
        }
    }
    
    private void search(
            ResultContainer resultContainer,
            MolSetSearchTimeRelated timeRelated,
            TargetCollection targetCollection) throws IOException, DatabaseSearchException, PersistenceException {
        // Options are settled first because readQuery and the result limit both depend on
        // lastSearchOptions.
        JChemSearchOptions searchOptions = initSearchOptions();
        setMaxResultCount(resultContainer, searchOptions);
        // The query is read against the target's collection type, then collection data are
        // initialized and validated before the actual search.
        MolSetSearchQueryData queryData = readQuery(targetCollection.getMetaData().getCollectionType());
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "After readQuery(): " + getElapsedSearchTime());
        }
        MolSetSearchInitializedData initializedData = init(targetCollection.getMetaData(), searchOptions, queryData);
        search1(targetCollection, initializedData, timeRelated, resultContainer, queryData);
    }

    /**
     * Similarity search and searches returning non-hits get no limit in the container; for example
     * similarity with a maximum of 100 stores 0. search1 still trims to the option's maximum
     * afterwards.
     */
    private static void setMaxResultCount(ResultContainer resultContainer, JChemSearchOptions searchOptions) {
        int maxResultCount = searchOptions.getMaxResultCount();
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY 
                || searchOptions.isReturnsNonHits()) {
            maxResultCount = 0;
        }
        resultContainer.setMaxResultCount(maxResultCount);
    }

    private void search1(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            MolSetSearchQueryData queryData) throws DatabaseSearchException, PersistenceException, IOException {
        
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // The license is checked before any screening work starts.
        checkLicense(searchType, initializedData);

        // The summary goes into infoToErrBuf; the "MD " prefix marks similarity search by a
        // molecular descriptor.
        if (infoToStdError || infoLogger.isLoggable(Level.FINE) || LOG.isLoggable(Level.FINER)) {
            infoToErrBuf.append("\n").append(String.valueOf(new Date())).append("\n");
            String searchTypeName = searchType == SearchConstants.SIMILARITY
                    && searchOptions.getDescriptorName() != null ? "MD " : "";
            searchTypeName += SearchConstants.SEARCH_TYPE_NAMES[searchType];
            infoToErrBuf.append("Search mode: ").append(searchTypeName).append("\n");
            infoToErrBuf.append("Structure table: ").append(
                    initializedData.getTargetCollectionMetaData().getQualifiedCollectionName()).append("\n");
            String queryCxsmarts = queryData.getQueryCxsmarts();
            if (queryCxsmarts != null && queryCxsmarts.length() > 0) {
                infoToErrBuf.append("Query: ").append(queryCxsmarts).append("\n");
            }
            infoToErrBuf.append("Standardizer config: ").append(
                    initializedData.getTargetCollectionMetaData().getStandardizerConfig()).append("\n");
        }

        // An empty query in duplicate search finishes at once with no hits, its time recorded and
        // the screening time reset.
        if (queryData.isEmptyQuery() && searchType == SearchConstants.DUPLICATE) {
            searchTime = getElapsedSearchTime();
            screenMonitor.reset();
            return;
        }
        if (queryData.isEmptyQuery()) {
            setProgressMessage("Collecting id numbers");
        } else {
            setProgressMessage("Collecting fingerprints");
        }

        try {
            // The query enumerator decides between one plain searchCore call and one call per
            // enumerated query.
            if (!initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated)) {
                searchCore(targetCollection, initializedData, timeRelated, resultContainer, Collections.<SearchContext> emptyList(), null,
                        queryData);
            } else {
                enumeratedSearch(targetCollection, initializedData, timeRelated, resultContainer, queryData);
            }
            // With non-hits requested, the container contents are replaced by the list from
            // calculateNonHitResults.
            if (searchOptions.isReturnsNonHits()) {
                resultContainer.totalRefresh(calculateNonHitResults(targetCollection, resultContainer, searchType));
            }
            List<ResultContext> results = resultContainer.getResults();
            timeRelated.checkTimeoutOnce();
            int maxResultCount = searchOptions.getMaxResultCount();
            // A full result list marks the limit as reached even if no add failed; for example a
            // maximum of 10 with 10 results sets the flag.
            if (maxResultCount != 0 && results.size() >= maxResultCount) {
                timeRelated.maxResultCountReached();
            }
            if (timeRelated.isMaxResultCountReached()) {
                // Similarity results are sorted before trimming, so the kept entries are the first
                // ones in ContextSimilarityComparator order.
                if (searchType == SearchConstants.SIMILARITY) {
                    sortSimilarityResults(results);
                }
                // Trimming removes everything past the maximum; for example a maximum of 10 with
                // 12 results clears entries 10 and 11.
                if (results.size() > maxResultCount) {
                    results.subList(maxResultCount, results.size()).clear();
                }
                assert results.size() <= maxResultCount;
            }
        } catch (TimeoutChecker.TimeoutReachedException e) {
            // the exception is only for interrupting the calculation, we may now continue processing the result of the calculation
        } finally {
            // Runs even after a timeout or error. For similarity search the whole search time is
            // reported as screening time.
            searchTime = timeRelated.getElapsedSearchTime();
            if (searchType == SearchConstants.SIMILARITY) {
                screenMonitor.setTotalTime(searchTime);
            }
            setProgressMessage("Searching finished");
        }
    }

    private List<ResultContext> calculateNonHitResults(
            TargetCollection targetCollection, ResultContainer resultContainer, int searchType) throws PersistenceException {
        // Reuses the non-hits the container already collected during similarity search instead of
        // scanning all ids.
        if (resultContainer.isNonHitCollected()) {
            return resultContainer.getNonHits();
        }
        IntVector allIds = TargetCollectionHelper.INSTANCE.getAllIDsAsVector(targetCollection);
        // Capacity is all ids minus hits; for example ids 1 to 4 with hits 2 and 4 give non-hits
        // for 1 and 3.
        int expectedSize = allIds.size() - resultContainer.getResults().size();
        List<ResultContext> nonHits = new ArrayList<>(expectedSize);
        for (int i = 0; i < allIds.size(); i++) {
            int cdId = allIds.get(i);
            if (resultContainer.isAdded(cdId)) {
                continue;
            }
            byte[] extraInformation = targetCollection.getExtraInformation(cdId);
            // Each non-hit gets dissimilarity 0 and the collection's extra information for its id.
            nonHits.add(ContextFactory.createResultContext(cdId, 0f, extraInformation));
        }
        return nonHits;
    }

    public static void sortSimilarityResults(List<ResultContext> contexts) {
        Collections.sort(contexts, new ContextSimilarityComparator());
    }
    
    private void searchCore(TargetCollection targetCollection,
                            MolSetSearchInitializedData initializedData,
                            MolSetSearchTimeRelated timeRelated,
                            ResultContainer resultContainer,
                            List<SearchContext> enumerationCandidates,
                            FirstEnumerateHolder firstEnumerate,
                            MolSetSearchQueryData queryData) throws PersistenceException,
            DatabaseSearchException {
        
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Start of searchCore(): " + getElapsedSearchTime());
        }

        // The configuration context carries the query fingerprints, hashes and index entry that
        // candidate creation and filtering use.
        ConfigurationContext configContext = initQuery(initializedData, timeRelated, queryData);
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "After initQuery(): " + getElapsedSearchTime());
        }

        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // For similarity search getCandidates returns null, and workers then read entries from
        // per-thread or descriptor queues.
        boolean isSimilarityCheckingFromCache = (searchType == SearchConstants.SIMILARITY);
        CloseableExIterator<SearchContext, PersistenceException> candidates = getCandidates(targetCollection, initializedData, timeRelated, resultContainer,
                enumerationCandidates, configContext, isSimilarityCheckingFromCache, firstEnumerate, queryData);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "After getCandidates(): " + getElapsedSearchTime());
        }
        try {
            // When the collection returns every entry without screening and no Chemical Terms or
            // formula filter applies, each candidate is a hit and no worker thread starts.
            if (initializedData.isNoScreenReturnAll()
                    && StringTools.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter())
                    && !initializedData.isFormulaSearchEnabled()) {
                while (candidates != null && candidates.hasNext()) {
                    SearchContext ctx = candidates.next();
                    try {
                        addHit(ctx, resultContainer, timeRelated);
                    } catch (InterruptedException e) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, "Adding hit is interrupted, context: " + ctx, e);
                        }    
                    }
                }
            } else {
                if (searchType == SearchConstants.SIMILARITY) {
                    setProgressMessage("Similarity search");
                } else {
                    setProgressMessage("Comprehensive search");
                }

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Before searchInCache(): " + getElapsedSearchTime());
                }

                // Workers start only for similarity (null candidates) or when at least one
                // candidate exists; an empty iterator skips thread startup.
                if (candidates == null || candidates.hasNext()) {
                    // Non-hits are collected during the search only for similarity search with
                    // non-hits requested; search1 later reuses them.
                    resultContainer.setNonHitCollected(searchOptions.isReturnsNonHits() 
                            && searchOptions.getSearchType() == SearchConstants.SIMILARITY);
                    searchInCache(targetCollection, initializedData, timeRelated, resultContainer, candidates, queryData, configContext);
                }
                
                
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "After searchInCache(): " + getElapsedSearchTime());
                }
            }
        } finally {
            // The iterator is closed even when adding hits or the worker run fails.
            if (candidates != null) {
                candidates.close();
            }
        }
    }
    
    
    public void setProgressMessage(String message) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, message);
        }
        progressMessage = message;              
    }

    // Molecule access  (selected molecules)

    /**
     * Returns with R-Group decomposition results on hits based on the current
     * hit list.
     *
     * @param hits The ids of the target molecules in the collection.
     * @param attachmentType the attachment type of the decomposition
     */
    public RgDecompResults getHitsAsRgDecomp(TargetCollection targetCollection, int[] hits, int attachmentType) throws SearchException, MolFormatException, PersistenceException {
        // Relies on queryData and lastSearchOptions from an earlier run. Hits are parsed without
        // Markush flags, so every source is read as a plain molecule.
        Molecule[] targets = fetchHitsAsMolecules(targetCollection, hits, null, null, null, false);
        RgDecompResults rgDecompResults = new RgDecompResults(queryData.getOriginalQuery(),
                                                              targets, lastSearchOptions, attachmentType, hits);
        rgDecompResults.run();
        return rgDecompResults;
    }

    public Molecule[] getHitsAsMolecules(
            TargetCollection targetCollection, int[] idList, HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws IOException, SearchException, SupergraphException, PersistenceException {

        // Filled in idList order by getHitsAsHitDisplayTool; a null molecule marks an id whose
        // source was missing.
        List<Molecule> molecules = new ArrayList<Molecule>(idList.length);
        List<byte[]> sources = new ArrayList<byte[]>(idList.length);
        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(targetCollection, idList, options, dataFieldNames, dataFieldValues, molecules, sources);

        List<Molecule> hitsTmp = new ArrayList<Molecule>(idList.length);
        int n = molecules.size();
        for (int x = 0; x < n; x++) {
            if (molecules.get(x) == null) {
                hitsTmp.add(null);
                continue;
            }
            CDMarkushFromDB markushFromDB = markushHandlerCache.parseWithCompatibleHandler(sources.get(x));
            Supergraph supergraph;
            // A supergraph is passed for coloring only when the parsed Markush reports it is
            // searchable.
            if (markushFromDB.isSearchable()) {
                supergraph = markushFromDB.getSupergraph();
            } else {
                supergraph = null;
            }
            colorUtil.setMoleculeAndMarkushTarget(molecules.get(x), supergraph);
            // Keeps the first display hit for each target, or null when none is produced.
            Molecule[] currentHits = colorUtil.getHits(-1);
            hitsTmp.add(currentHits.length == 0 ? null : currentHits[0]);
        }
        return hitsTmp.toArray(new Molecule[hitsTmp.size()]);
    }

    public HitDisplayTool getHitsAsHitDisplayTool(
            TargetCollection targetCollection, final int[] idList,
            HitColoringAndAlignmentOptions options, List<String> dataFieldNames, List<Object[]> dataFieldValues,
            List<? super Molecule> molecules, List<byte[]> sources) throws IOException, PersistenceException {
        // @formatter:off
        int searchType = lastSearchOptions.getSearchType();
        // Descriptor similarity has no atom-level query match, so coloring and alignment are
        // switched off on the caller's options object and a dummy display tool is returned.
        boolean descriptorSimilarity = (searchType == SearchConstants.SIMILARITY && lastSearchOptions.getDescriptorName() != null);
        if(descriptorSimilarity){
            if(options != null){
                options.setColoringEnabled(false);
                options.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_OFF);
            }
            return getDummyHitDisplayToolForTargets(
                    getDescriptorHits(targetCollection, idList, options, dataFieldNames, dataFieldValues), molecules, sources);
        }else if(!(options == null) && !lastSearchOptions.isReturnsNonHits() && !queryData.isEmptyQuery()){
            int idListLength = idList.length;
            boolean[] isMarkush = new boolean[idListLength];
            // fetchSources fills isMarkush per id, which decides both parsing and whether the
            // source is kept.
            byte[][] sourcesArray = targetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, true);
            MolSearchOptions msOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            lastSearchOptions.clonecopy(msOptions);
            // Markush matching is enabled for display when the set target collection is Markush,
            // even if the last options did not enable it.
            if(isTargetMarkush()){
                msOptions.setMarkushEnabled(true);
            }
            // Equality searches use the collection's tautomer equality mode; other search types
            // use the default mode.
            if(SearchTypeUtils.isEqualitySearch(msOptions.getSearchType())){
                msOptions.setTautomerEqualityMode(targetCollection.getMetaData().getTautomerEqualityMode());
            } else {
                msOptions.setTautomerEqualityMode(TautomerEqualityMode.getDefault());
            }
            HitDisplayTool colorUtil = new HitDisplayTool(options, msOptions, 
                    queryData.getOriginalQuery(), initializedData.getQueryTargetStandardizer().getQueryStandardizer());
            Map<Integer, ResultContext> contextMap = new HashMap<>();
            // Only similarity results need the id-to-context map, to attach dissimilarity values
            // below.
            if(lastSearchOptions.getSearchType() == SearchConstants.SIMILARITY){
                for(final ResultContext ctx : resultContainer.getResults()){
                    contextMap.put(ctx.getCdId(), ctx);
                }
            }
            
            for(int x = 0; x < idListLength; x++){
                if(sourcesArray[x] == null){
                    molecules.add(null);
                    sources.add(null);
                }else{
                    int cd_id = idList[x];
                    Molecule dbMol;
                    // Superstructure hits are rebuilt from the collection index entry; an unknown
                    // id is logged and throws IllegalArgumentException.
                    if (lastSearchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
                        MolIndexEntry indexEntryOfCdId = targetCollection.getIndexEntryOfCdId(cd_id);
                        if(indexEntryOfCdId == null){
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.warning("Structure with ID " + cd_id + " is not found.");
                            }
                            throw new IllegalArgumentException("Structure with ID " + cd_id + " is not found.");
                        }
                        dbMol = TargetCollectionHelper.INSTANCE.getMolecule(targetCollection, indexEntryOfCdId, null).asMolecule();
                    } else {
                        dbMol = getMolecule(sourcesArray[x], isMarkush[x], targetCollection.getMetaData().getCollectionType().isQuery());
                    }
                    // Ids absent from the current results give a null context, and then no
                    // property is added.
                    addSimilarityValuesAsProperties(dbMol, contextMap.get(cd_id));
                    molecules.add(dbMol);
                    // The raw source is kept only for Markush entries, so getHitsAsMolecules can
                    // parse a supergraph from it.
                    sources.add(isMarkush[x] ? sourcesArray[x] : null);
                }
            }
            return colorUtil;
        } else {
            return getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(targetCollection, idList, dataFieldNames, dataFieldValues, null,
                    false), molecules, sources);
        }
        // @formatter:on
    }

    /**
     * Coloring and alignment are off and no query or standardizer is given; every source entry is
     * null, so no Markush supergraph is built for these targets.
     */
    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule[] hits, List<? super Molecule> molecules,
                                                            List<byte[]> sources) {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(false);
        options.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_OFF);
        HitDisplayTool result = new HitDisplayTool(options, new MolSearchOptions(SearchConstants.SUBSTRUCTURE), null, null);
        for(int i = 0; i < hits.length; i++){
            Molecule h = hits[i];
            molecules.add(h);
            sources.add(null);
        }
        return result;
    }

    private void addSimilarityValuesAsProperties(Molecule dbMol, ResultContext ctx) {
        if(lastSearchOptions.getSearchType() == SearchConstants.SIMILARITY && ctx != null){
            float dissim = ctx.getDissimiliraty();
            // The value is stored as a string property named "dissimilarity" on the returned
            // molecule.
            dbMol.setProperty("dissimilarity", Float.toString(dissim));
        }
    }
    
    private Molecule[] getDescriptorHits(
                TargetCollection targetCollection, int[] hitIndexes, HitColoringAndAlignmentOptions options, 
                List<String> dataFieldNames, List<Object[]> dataFieldValues) throws MolFormatException, PersistenceException {
        Molecule[] molecules = fetchHitsAsMolecules(targetCollection, hitIndexes, dataFieldNames, dataFieldValues, null, false);
        if(options != null && options.isColoringEnabled()){
            final JChemSearchOptions searchOptions = this.lastSearchOptions;
            // The descriptor is rebuilt from the collection's descriptor metadata and then given
            // the search's screening configuration when one was set.
            StructureCollectionMdMetaData mdMetaData = targetCollection.getMetaData().getMdMetaData(searchOptions.getDescriptorName());
            MolecularDescriptor descriptor = DescriptorSimilarityFilter.createMD(
                    searchOptions.getDescriptorConfig(), mdMetaData.getMDType(), mdMetaData.getMDSettings());
            if(searchOptions.getDescriptorConfig() != null){
                descriptor.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            Color[] atomSetColors = descriptor.getAtomSetColors();
            for(int i=0; i < molecules.length; i++){
                Molecule mol = molecules[i];
                MDocument doc = new MDocument(mol);
                if(atomSetColors != null){
                    // Copies up to 64 atom-set colors into the document, skipping null entries;
                    // the color array must have at least 64 entries.
                    for(int x = 0; x < 64; x++){
                        Color color = atomSetColors[x];
                        if(color != null){
                            doc.setAtomSetRGB(x, color.getRGB());
                        }
                    }
                }
                // Entry x of the returned index array becomes the set sequence of atom x.
                int[] setIndexes = descriptor.getAtomSetIndexes(mol);
                if(setIndexes != null){
                    for(int x = 0; x < setIndexes.length; x++){
                        int index = setIndexes[x];
                        mol.getAtom(x).setSetSeq(index);
                    }
                }
            }
            return molecules;
        }else{
            return molecules;
        }
    }
        
    private Molecule[] fetchHitsAsMolecules(
            TargetCollection targetCollection, final int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush, boolean getSupergraph)
                throws MolFormatException , PersistenceException{
            // isMarkush may be null; then every source is parsed as a plain molecule.
            byte[][] sources = targetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        final int count = sources.length;
        Molecule[] mols = new Molecule[count];
        for (int x = 0; x < count; x++) {
            byte[] source = sources[x];
            // A missing source leaves a null at that position, so the array length always matches
            // idList.
            if(source != null){
                mols[x] = getMolecule(source, isMarkush != null && isMarkush[x], targetCollection.getMetaData().getCollectionType().isQuery());
            }
        }
        return mols;
    }

    // private methods       

    /**
     * Reads the query into internal data structures.
     */
    private MolSetSearchQueryData readQuery(StructureCollectionType collectionType) throws MolFormatException {
        // Cached query data are returned unchanged until a query setter or initSearchOptions
        // clears queryInitialized.
        if (queryInitialized) {
            return queryData;
        }
        // A molecule takes precedence, then a string; with neither, an empty molecule gives an
        // empty query.
        if(inputQueryMol != null){
            queryData = new MolSetSearchQueryData(inputQueryMol, lastSearchOptions, collectionType);
        }else if(inputQueryString != null){
            queryData = new MolSetSearchQueryData(inputQueryString, lastSearchOptions, collectionType);
        }else{
            queryData = new MolSetSearchQueryData(createEmptyMolecule(), lastSearchOptions, collectionType);
        }
        queryInitialized = true;
        return queryData;
    }

    private ConfigurationContext initQuery(
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            MolSetSearchQueryData queryData) throws DatabaseSearchException, PersistenceException {
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        ConfigurationContext configContext = new ConfigurationContext(searchOptions);
        // A fingerprint query fills both fingerprint slots with the same array and returns at
        // once, with no standardization, hashing or index entry.
        if (queryData.isQueryAsFingerPrint()) {
            configContext.setFingerprintInInts(queryData.getQueryFp());
            configContext.setFingerprintNoRings(queryData.getQueryFp());
            return configContext;
        }
        int searchType = searchOptions.getSearchType();
        StructureCollectionType collectionType
                = initializedData.getTargetCollectionMetaData().
                getCollectionType();
        // Undefined R-atom matching groups are rejected on Markush tables when the query actually
        // contains an undefined R-atom.
        if (!queryData.isEmptyQuery() && searchOptions.isUndefinedRAtomMatchingGroup()
                && collectionType == StructureCollectionType.MARKUSH_LIBRARIES
                && SearchUtil.hasUndefinedRAtom(queryData.getQueryMol())) {
            throw new IllegalArgumentException(
                    "Undefined R-atom matching group is not supported for Markush tables. "
                    + "Please choose \"any atom\" option for undefined R-atom matching.");
        }
        // Standardization is skipped for empty queries, when disabled, for descriptor similarity
        // and for enumerated searches.
        if (!queryData.isEmptyQuery() && !standardizationDisabled
                && searchOptions.getDescriptorName() == null
                && !initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated)) {
            initializedData.getQueryTargetStandardizer().standardizeQuery(queryData.getQueryMol());
        }
        SearchUtil.checkNotNullQuery(queryData.getQueryMol());
        final boolean isGenericTautomerSearch = initializedData.isTautomerSearch();
        final TautomerEqualityMode tautomerEqualityMode = initializedData.getTautomerEqualityMode();
        // Plain fingerprints are computed only for non-tautomer search; getFingerprint may return
        // null, and then no fingerprint is set.
        if (!isGenericTautomerSearch) {
            int[][] fingerprints = getFingerprint(
                    queryData.getQueryMol(), initializedData, timeRelated, queryData);
            if (fingerprints != null) {
                // Index 1 holds fingerprints with ring flags and index 0 those without, matching
                // getFingerprint's array layout.
                configContext.setFingerprintInInts(fingerprints[1]);
                configContext.setFingerprintNoRings(fingerprints[0]);
            }
        }
        // Tautomer full-fragment search matches on a fragment-wise hash of the tautomer form
        // instead of fingerprints.
        if (searchType == SearchConstants.FULL_FRAGMENT && isGenericTautomerSearch) {
            Molecule hashMolecule = calcTautomer(queryData.getQueryMol(), tautomerEqualityMode);
            configContext.setTautomerFragmentWiseHash(HashCodeUtil.getFragmentWiseHash(
                    hashMolecule, collectionType));
        }
        // Id -1 marks this entry as the query rather than a stored target.
        MutableMolIndexEntry qIE = new MutableMolIndexEntry(-1);
        // Duplicate search and hash-based full search screen by hash code, taken from the tautomer
        // form in tautomer search; otherwise getHashCode also uses up any precalculated hash.
        if (searchType == SearchConstants.DUPLICATE
                || queryData.isHashCodeScreeningForFull()) {

            int hash;
            if (initializedData.isTautomerSearch()) {
                Molecule hashMolecule = calcTautomer(queryData.getQueryMol(), tautomerEqualityMode);
                hash = HashCodeUtil.getHashCode(hashMolecule, collectionType);
            } else {
                hash = getHashCode(queryData.getQueryMol(), collectionType);
            }
            qIE.setHash(hash);
            // Duplicate search also needs a search structure: the precalculated bytes if set,
            // otherwise the persisted string form and flags of a non-Markush query.
            if (searchType == SearchConstants.DUPLICATE) {
                if (preCalculatedSmilesSet){
                    qIE.setSearchStructure(preCalculatedSmiles);
                } else if (!queryData.isMarkushQuery()) {
                    MoleculePersister mp = new MoleculePersister(queryData.getQueryMol());
                    if (mp.getStringRepresentation() != null) {
                        qIE.setSearchStructure(ByteArrayConverterUtil.convertToByteArray(
                                mp.getStringRepresentation()));
                        qIE.setFlags(mp.getFlags());
                    }
                }
            }
        }
        // The index entry is set even when it carries no hash, so later comparisons always find
        // one.
        configContext.setQueryIndexEntry(qIE);
        return configContext;
    }

    private Molecule calcTautomer(Molecule mol, TautomerEqualityMode tautomerEqualityMode) throws DatabaseSearchException {
        try {
            // Any tautomer generation failure is logged and rethrown as DatabaseSearchException.
            return TautomerUtil.createTautomer(mol, 4, tautomerEqualityMode.getTautomerTransformationMode());
        } catch(Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            
            throw new DatabaseSearchException(e);
        }
    }

   
    private MolSetSearchInitializedData init(TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions, MolSetSearchQueryData queryData) throws DatabaseSearchException,
            PersistenceException {
        
        // Collection data are built first; checkAllowedOptions then throws
        // IllegalArgumentException for unsupported option and table combinations.
        MolSetSearchInitializedData initializedData = initCollection(targetCollectionMetaData, searchOptions, queryData);
        checkAllowedOptions(targetCollectionMetaData, searchOptions, queryData);
        return initializedData;
    }

    private MolSetSearchInitializedData initCollection(
            TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions,
            MolSetSearchQueryData queryData
    ) throws DatabaseSearchException {
        // Cached data are reused while they exist and isObsolete finds no change in options,
        // metadata or query.
        if (targetCollectionInitialized && !initializedData.isObsolete(searchOptions, targetCollectionMetaData, queryData)) {
            return initializedData;
        }

        MolSetSearchInitializedData molSetSearchInitializedData
                = new MolSetSearchInitializedData(searchOptions, targetCollectionMetaData, queryData);
        // Clears the options' dirty flag once they are built into new initialized data.
        searchOptions.setDirty(false);

        initializedData = molSetSearchInitializedData;

        if (LOG.isLoggable(Level.FINER)) {
            logAtFinerLevelCollectionInitialization(initializedData);
        }
        targetCollectionInitialized = true;
        return initializedData;
    }

    private void logAtFinerLevelCollectionInitialization(MolSetSearchInitializedData initializedData) {
        TargetCollectionMetaData targetCollectionMetaData = initializedData.getTargetCollectionMetaData();
        LOG.log(Level.FINER, "structureTable=" + targetCollectionMetaData.getQualifiedCollectionName()
                + ", tableType=" + targetCollectionMetaData.getCollectionType()
                + ", noScreenReturnAll=" + initializedData.isNoScreenReturnAll()
                + ", tautomerDuplicateSearchTable=" + targetCollectionMetaData.isTautomerDuplicateFilteringEnabled()
                + ", markushTable=" + (targetCollectionMetaData.getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES)
                + ", reactionTable=" + (targetCollectionMetaData.getCollectionType() == StructureCollectionType.REACTIONS)
                + ", cfpCount=" + initializedData.getCfpCount()
                + ", structuralFPCount=" + initializedData.getStructuralFPCount()
                + ", fpCount=" + initializedData.getFpCount()
                + ", numberOfOnes=" + targetCollectionMetaData.getNumberOfOnes()
                + ", numberOfEdges=" + targetCollectionMetaData.getNumberOfEdges()
                + ", keys=" + targetCollectionMetaData.getStructuralKeys()
                + ", absStereoMode=" + initializedData.getAbsStereoMode());
    }

    /**
     *
     * @return array with two elements: element 0 contains fingerprints without
     * ring-flags, 1 contains fingerprints with ring-flags; or null if no
     * fingerprint is used
     */
    private int[][] getFingerprint(Molecule mol, 
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            MolSetSearchQueryData queryData
    ) throws PersistenceException, DatabaseSearchException {
        StructureCollectionType collectionType =
                initializedData.getTargetCollectionMetaData().getCollectionType();
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        // No fingerprint is made for duplicate search on Markush libraries, or while a
        // precalculated hash code is waiting to be used.
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
                && collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            return null;
        }
        if (preCalculatedHashCode != null) {
            return null;
        }
        // Structural keys are checked only for non-Markush, non-enumerated queries.
        final boolean checkForStructuralKey = !queryData.isMarkushQuery()
                && !initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated);
        // Screening uses only the query's must-fragment except in superstructure search and in
        // duplicate search on tables without must-fragment-only hashing; for example substructure
        // search always fingerprints the must-fragment.
        final boolean mustFragmentForScreen
                = (searchOptions.getSearchType() != SearchConstants.DUPLICATE
                        || HashCodeUtil.hasOnlyMustFragmentForScreen(
                                collectionType.getTableTypeConstant()))
                && searchOptions.getSearchType() != SearchConstants.SUPERSTRUCTURE;
        Molecule molToScreen = mustFragmentForScreen ? SearchUtil.getMustFragment(mol) : mol;
        // The fifth argument is false only for superstructure search; both fingerprint variants
        // come back as one two-element array.
        int[][] fingerprints = initializedData.getCombinedFp().getCombinedFingerprints(
                molToScreen,
                queryData.getInputQueryString(),
                queryData.isQueryModeBoolean(),
                checkForStructuralKey,
                searchOptions.getSearchType() != SearchConstants.SUPERSTRUCTURE,
                true)
                .getBothFingerPrints();
        // Reaction similarity also primes the shared reaction fingerprint with the query; a
        // generation error is only logged.
        if (collectionType.isReaction() && searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            try {
                initializedData.getReactionFingerprint().generate(queryData.getQueryMol());
            } catch (MDGeneratorException e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "", e);
                }

            }
        }
        return fingerprints;
    }

    private int getHashCode(Molecule mol, StructureCollectionType collectionType) {
        // The precalculated hash is used once and cleared, so the next query is hashed normally.
        if (preCalculatedHashCode != null) {
            int hashCode = preCalculatedHashCode;
            preCalculatedHashCode = null;
            return hashCode;
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Calling molecule persister: mol=" + mol);
        }

        return HashCodeUtil.getHashCode(mol,collectionType);
    }
    
    /**
     * Get the candidates for search
     * @param initializedData 
     * @param timeRelated 
     * @param isSimilarityCheckingFromCache
     * @param enumerationCandidates
     * @param firstEnumerate
     * @param configContext 
     * @return the candidate search contexts, or null for similarity search
     */
    private CloseableExIterator<SearchContext, PersistenceException> getCandidates(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            List<SearchContext> enumerationCandidates,
            ConfigurationContext configContext,
            boolean isSimilarityCheckingFromCache,
            FirstEnumerateHolder firstEnumerate,
            MolSetSearchQueryData queryData) throws DatabaseSearchException, PersistenceException {
        // The monitor times candidate creation and is stopped in the finally block on every path.
        screenMonitor.start();
        try {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Start of getScreened(): " + getElapsedSearchTime());
            }

            int searchType = initializedData.getJchemSearchOptions().getSearchType();
            boolean isScreening =
                    searchType != SearchConstants.NO_SCREEN;
            // Hash screening runs in duplicate search, or in full search when the query data ask
            // for hash screening; it never runs for NO_SCREEN.
            boolean isHashScreeningFromDB =
                    isScreening
                    && (
                       searchType == SearchConstants.DUPLICATE 
                       || queryData.isHashCodeScreeningForFull());

            assert targetCollection != null;
            assert initializedData.getFpCount() == targetCollection.getMetaData().getNumberOfChemicalHashedFPColumns()
                    + targetCollection.getMetaData().getNumberOfStructuralFPColumns();
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Start of conditions: " + getElapsedSearchTime());
            }
            if (isHashScreeningFromDB) {
                // The filtering mode compares stored tautomer hashes in tautomer search and
                // standard hashes otherwise.
                FilteringOptions.HashScreeningMode screeningMode = initializedData.isTautomerSearch()
                        ? FilteringOptions.HashScreeningMode.PERSIST_TAU_HASH_EQUALITY
                        : FilteringOptions.HashScreeningMode.PERSIST_STD_HASH_EQUALITY;
                configContext.setFilteringOptions(new FilteringOptions(screeningMode));
            }

            // Plain and hash-screened searches ask the collection for contexts, except similarity
            // search, which returns null here.
            if (isHashScreeningFromDB || !initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated)) {
                return searchType != SearchConstants.SIMILARITY ? targetCollection.createSearchContexts(configContext) : null;
            }else if(firstEnumerate.isFirstEnumerate) {
                firstEnumerate.isFirstEnumerate = false;
                return CloseableExIterators.<SearchContext, PersistenceException>asIterator(enumerationCandidates);
            } else {
                // skips candidates that are already added as hits
                List<SearchContext> newScreenCandidates = new ArrayList<SearchContext>(enumerationCandidates.size());
                for(SearchContext ctx : enumerationCandidates) {
                    if (!resultContainer.isAdded(ctx.getCdId())) {
                        newScreenCandidates.add(ctx);
                    }
                }
                return CloseableExIterators.<SearchContext, PersistenceException>asIterator(newScreenCandidates);
            }
        } finally {
            screenMonitor.stop();
        }
    }

    static SearchFilterResult isMatching(TargetCollection targetCollection,
                               MolIndexEntry tIndexEntry,
                               QueryTargetStandardizer qtStandardizer,
                               MolSearchOptions searchOptions,
                               boolean isFormulaSearchEnabled,
                               FormulaSearch formulaSearch,
                               SearchFilter theFilter,
                               InputContext configContext,
                               boolean isNonHitCollected)
    throws DatabaseSearchException, PersistenceException{
        // The target structure is loaded lazily and at most once per entry, however many checks
        // below ask for it.
        Supplier<ChemicalStructure> targetMoleculeSupplier = createTargetMoleculeSupplier(targetCollection, qtStandardizer, tIndexEntry);
        try {
            // In duplicate search a Markush target is replaced by its converted Markush molecule;
            // a plain target whose stored search structure equals the query's is a hit without
            // further filtering.
            if (searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                ChemicalStructure targetMolecule = targetMoleculeSupplier.get();
                if (targetMolecule instanceof SupergraphWrapper) {
                    Supergraph supergraph = ((SupergraphWrapper) targetMolecule).asSuperGraph();
                    targetMolecule = new MoleculeGraphWrapper(supergraph.getConvertedMarkush());
                    targetMoleculeSupplier = createChemStructSupplier(targetMolecule);
                } else if (IndexComparator.searchStructureEquals(configContext.getQueryIndexEntry(), tIndexEntry)) {
                    return SearchFilterResult.HIT;
                }
            }

            // With formula search enabled, a target whose formula does not match is rejected
            // before the main filter runs.
            if(isFormulaSearchEnabled){
                formulaSearch.setTarget(targetMoleculeSupplier.get().asMolecule().getFormula());
                if(!formulaSearch.isMatching()) {
                    return SearchFilterResult.NOT_HIT;
                }
            }
            
            int cd_id = tIndexEntry.getCdId();            
            try {
                return theFilter.accept(cd_id, targetMoleculeSupplier, tIndexEntry, isNonHitCollected);
            } catch (FilterException e) {
                // An UnsupportedQueryException cause is rethrown unchanged; any other filter
                // failure is wrapped with the target id.
                if (e.getCause() != null) {
                    Throwables.throwIfInstanceOf(e.getCause(), UnsupportedQueryException.class);
                }
                throw new DatabaseSearchException("Error during filtering molecule with cd_id " + cd_id, e);
            }
            
        } catch (SupplierException e) {
            LOG.finest("Exception caught: " + e);
            throw new PersistenceException(e.getCause());
        }
        
    }
    
    private static Supplier<ChemicalStructure> createTargetMoleculeSupplier(
            final TargetCollection targetCollection,
            final QueryTargetStandardizer qtStandardizer,
            final MolIndexEntry tIndexEntry) {
        // Suppliers.memoize runs the load only on the first get; a PersistenceException is wrapped
        // in the unchecked SupplierException, which isMatching unwraps.
        return Suppliers.memoize(() -> {
            try {
                return TargetCollectionHelper.INSTANCE.getMolecule(targetCollection, tIndexEntry, qtStandardizer);
            } catch (PersistenceException e) {
                throw new SupplierException(e);
            }
        });
    }

    /**
     * Starts the worker threads and waits for them to finish.
     */
    private void searchInCache(TargetCollection targetCollection,
                               MolSetSearchInitializedData initializedData,
                               MolSetSearchTimeRelated timeRelated,
                               ResultContainer resultContainer,
                               CloseableExIterator<SearchContext, PersistenceException> candidates,
                               MolSetSearchQueryData queryData,
                               ConfigurationContext configContext) throws DatabaseSearchException {
        startABASThreads( targetCollection,
                          initializedData,
                          timeRelated,
                          resultContainer,
                          candidates,
                          queryData, configContext);
        // Blocks the calling thread until every screening and ABAS worker of this search has
        // ended.
        workerManager.waitThreads();
    }

    static void addHit(ResultContext resultContext,
                       ResultContainer resultContainer,
                       MolSetSearchTimeRelated timeRelated) throws InterruptedException {
        assert resultContext != null;

        // Hit time is recorded even when the hit is dropped because the limit was already reached.
        timeRelated.setHitTime();
        if (!timeRelated.isMaxResultCountReached()) {
            try {
                // A container that refuses the add by throwing MaxResultCountReachedException
                // marks the limit as reached, so later hits are not offered.
                resultContainer.add(resultContext);
            } catch (ResultContainer.MaxResultCountReachedException maxResultCountReachedException) {
                timeRelated.maxResultCountReached();
            }
        }
    }

    /**
     * Starts the screening and ABAS worker threads.
     * 
     */
    private void startABASThreads(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            CloseableExIterator<SearchContext, PersistenceException> candidates,
            MolSetSearchQueryData queryData,
            ConfigurationContext configContext) throws DatabaseSearchException {
        
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // Markush tables use packages of 1, other tables 25, and similarity search 1000 regardless
        // of table type.
        int packageSize = initializedData.isMarkushTable()
                ? MARKUSH_PACKAGE_SIZE
                : GENERAL_PACKAGE_SIZE;
        if(searchType == SearchConstants.SIMILARITY){
            packageSize = 1000;
        }

        // Each ABAS worker gets the calling thread's priority.
        int priority = Thread.currentThread().getPriority();

        workerManager = new ExecutorBasedWorkerManager(ABAS_EXECUTOR, this);
        
        // Duplicate search runs one ABAS worker; other searches use threadCount.
        int workerCount = searchType == SearchConstants.DUPLICATE ? 1 : threadCount;
        
        ScreenedQueueHandler screenedQueueHandler = null;

        // A screening worker exists only when candidates exist; it feeds one queue per ABAS worker
        // through the ScreenedQueueHandler.
        if(candidates != null){
            screenedQueueHandler = new ScreenedQueueHandler(workerCount, packageSize);
            ScreenWorker screenThread = new ScreenWorker(
                    candidates,
                    queryData,
                    screenedQueueHandler,
                    screenedHandler,
                    screenMonitor, targetCollection,
                    searchOptions, configContext, initializedData, resultContainer, this);
            workerManager.add(screenThread);
        }

        // ABAS is not needed if only screening is done and no Chemical Terms or formula filter is set.
        boolean hasChemTermsFilter = (searchOptions.getChemTermsFilter() != null);
        // Workers skip the ABAS match when the search is screening-only, or a substructure search
        // whose query is a structural key, and neither a Chemical Terms nor a formula filter is
        // set.
        final boolean isABASNotNeeded =
                (searchType == SearchConstants.SCREENING
                || (initializedData.getCombinedFp().queryIsKey() &&
                    searchType == SearchConstants.SUBSTRUCTURE))
                && !hasChemTermsFilter && !initializedData.isFormulaSearchEnabled();

        // Non-null only for descriptor similarity without descriptor caching; then all workers
        // share one serial queue.
        BlockingQueue<Iterable<MolIndexEntry>> descriptorScreenedQueue = getDescriptorScreenedQueue(targetCollection, searchOptions);

        for (int threadId = 0; threadId < workerCount; ++threadId) {
            ThreadData threadData = new ThreadData(targetCollection, timeRelated, threadId, 
                    initializedData, queryData.getQueryMol(), configContext, workerCount);
            BlockingQueue<Iterable<MolIndexEntry>> screenedQueue;
            try {
                // Without a screening worker, each worker reads its own share of the collection,
                // thread threadId of workerCount, unless the shared descriptor queue exists.
                if (screenedQueueHandler != null) {
                    screenedQueue = screenedQueueHandler.getScreenedQueue();
                } else if (descriptorScreenedQueue == null) {
                    screenedQueue = new EquallyDividedTargetCollectionEntryQueue(targetCollection, threadId, workerCount, searchOptions.getDescriptorName());
                } else {
                    screenedQueue = descriptorScreenedQueue;
                }
            } catch (Exception e) {
                // Any failure while building a queue is wrapped in DatabaseSearchException before
                // any worker starts.
                throw new DatabaseSearchException(e);
            }
            ABASWorker at = new ABASWorker(
                    threadData, priority, screenedQueue, resultContainer, isABASNotNeeded, this);
            workerManager.add(at);
        }
        // Workers run on ABAS_EXECUTOR only after all of them are added.
        workerManager.start();
    }


    private BlockingQueue<Iterable<MolIndexEntry>> getDescriptorScreenedQueue(
            TargetCollection targetCollection, JChemSearchOptions searchOptions)
            throws DatabaseSearchException {
        // Only descriptor similarity without descriptor caching reads entries through one shared
        // serial queue; every other case returns null.
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY
                && searchOptions.getDescriptorName() != null
                && !MixedTargetCollection.isDescriptorCachingEnabled()) {
            try {
                return new SerialTargetCollectionEntryQueue(targetCollection, searchOptions.getDescriptorName());
            } catch (PersistenceException e) {
                throw new DatabaseSearchException(e);
            }
        }
        return null;
    }

    /**
     * Tells whether the hash code search can be carried out with the specified
     * query.
     *
     * @param mol Query molecule.
     */
    static boolean hashCodeApplicable(final Molecule mol) {
        // A null query cannot be hashed.
        if (mol == null) {
            return false;
        }
        final int atomCount = mol.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            final MolAtom atom = mol.getAtom(x);
            final int atomType = atom.getAtno();
            // Any atom with atomic number 0 or above 118 rules out hash search.
            if (atomType > 118) {
                return false;
            }
            if (atomType == 0) {
                return false;
            }
        }
        final int bondCount = mol.getBondCount();
        for (int x = 0; x < bondCount; x++) {
            final MolBond bond = mol.getBond(x);
            final int bondType = bond.getType();
            // Any bond of type 0 or above 4 rules out hash search.
            if (bondType > 4) {
                return false;
            }
            if (bondType == 0) {
                return false;
            }
        }
        // Repeating units and link nodes also rule out hash search.
        if (MarkushChecker.containsRepeatingUnit(mol)) {
            return false;
        }
        if (MarkushChecker.containsLinkNode(mol)) {
            return false;
        }
        return true;
    }

    private void enumeratedSearch(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            MolSetSearchQueryData queryData) throws PersistenceException, DatabaseSearchException {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Start of enumeratedSearch(): " + getElapsedSearchTime());
        }
        // Intersection screening runs once and its list is shared by every enumerated query.
        List<SearchContext> enumerationCandidates = 
                doIntersectionScreening(targetCollection, initializedData, timeRelated, queryData);
        
        FirstEnumerateHolder firstEnumerate = new FirstEnumerateHolder();
        int enumCount = 0;
        for (Molecule enumQuery : initializedData.getQueryEnumerator().getQueryEnumerates(timeRelated)) {
            enumCount++;
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, enumCount + ". enumerated query in JChemSearch: "
                        + exportToCxsmarts(enumQuery));
            }
            // Each enumerated query gets fresh query data built with the same options and
            // collection type.
            MolSetSearchQueryData enumeratedQueryData = 
                    new MolSetSearchQueryData(enumQuery,
                                              initializedData.getJchemSearchOptions(),
                                              initializedData.getTargetCollectionMetaData().getCollectionType());
            searchCore(targetCollection,
                       initializedData,
                       timeRelated,
                       resultContainer,
                       enumerationCandidates,
                       firstEnumerate,
                       enumeratedQueryData);
            // The loop stops early on the time limit or on an error recorded by a worker callback.
            if (timeRelated.isMaxTimeReached() || exception != null) {
                break;
            }
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Screened count: " + screenedHandler.getLatestScreenedCount());
            }
            
        }
    }

    /**
     * Creates base screening candidates for enumerated search when the
     * candidates of the enumerated structures must be the intersections of the
     * candidates of each specific structures.
     * 
     * @param targetCollection
     * @param initializedData
     * @param timeRelated
     * @param queryData
     * @return all search contexts of the collection for search types without
     *         intersection screening, otherwise the contexts passing the
     *         intersection screening.
     * @throws PersistenceException
     * @throws DatabaseSearchException
     */
    private List<SearchContext> doIntersectionScreening(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            MolSetSearchQueryData queryData) throws PersistenceException, DatabaseSearchException {

        List<Molecule> enumerates =
                initializedData.getQueryEnumerator().getQueryEnumerates(timeRelated);

        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        List<SearchContext> baseCandidates = new ArrayList<SearchContext>();
        // All contexts of the collection are read first and the iterator is closed even if reading
        // fails.
        CloseableExIterator<SearchContext, PersistenceException> searchContexts = targetCollection.createSearchContexts(new ConfigurationContext(searchOptions));
        try {
            while(searchContexts.hasNext()) {
                baseCandidates.add(searchContexts.next());
            }
        } finally {
            searchContexts.close();
        }
        int searchType = searchOptions.getSearchType();
        // Search types other than substructure, full and full-fragment skip intersection screening
        // and get every context.
        if (!(searchType == SearchConstants.SUBSTRUCTURE
                || searchType == SearchConstants.FULL
                || searchType == SearchConstants.FULL_FRAGMENT)) {
            return baseCandidates;
        }

        screenMonitor.start();
        try {
            
            Screener screener =   ScreenerFactory.createCache(targetCollection);
            // @formatter:off
            int[][] queryFp = getFingerprintIntersection(
                    initializedData,
                    timeRelated,
                    enumerates,
                    queryData);
            // Fingerprint and descriptor intersections are combined into one comparator that
            // screens the base candidates.
            byte[] queryDescr = getDescriptorIntersection(screener, enumerates, searchOptions);
            ScreenComparator<? super FullScreenDataDescriptor> comparator =
                    ScreenComparatorFactory.fromFingerprintsOnly(queryFp, queryDescr, searchOptions);
            // @formatter:on
            
            return screener.getIntersectionScreenedContexts(
                    searchOptions,
                    baseCandidates,
                    comparator);
        } finally {
            screenMonitor.stop();
        }
    }

    private byte[] getDescriptorIntersection(Screener screener, List<Molecule> enumerates, JChemSearchOptions searchOptions) {
        byte[] queryDescr = null;
        CompositeScreenHandlerBytes shb = null;
        // Descriptor screening is used only when the screener has a screen handler; otherwise the
        // result is null.
        if (screener.getScreenHandler() != null) {
            shb = new CompositeScreenHandlerBytes();
        }
        if (shb != null) {
            try {
                ScreenOptions screenOptions = new DefaultScreenOptions(searchOptions);
                // The first enumerate's descriptor becomes the running intersection, so the list
                // must not be empty.
                queryDescr =
                        shb.generateQueryDescriptor(enumerates.get(0),
                                                    screenOptions);
                
                int n = enumerates.size();
                for (int i = 1; i < n; i++) {
                    shb.intersect(queryDescr, shb.generateQueryDescriptor(enumerates.get(i), screenOptions));
                }
            } catch (Exception e) {
                // Any failure drops descriptor screening and leaves it null, with a warning
                // logged.
                queryDescr = null;
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "Unexpected error during query descriptor creation", e);
                }
                
            }
        }
        return queryDescr;
    }

    private int[][] getFingerprintIntersection(MolSetSearchInitializedData initializedData, MolSetSearchTimeRelated timeRelated,
                                               List<Molecule> enumerates, MolSetSearchQueryData queryData)
            throws PersistenceException, DatabaseSearchException {
        // Slot 0 holds fingerprints without ring flags and slot 1 with them, as getFingerprint
        // returns.
        int[][] fpIntersection = new int[2][];
        boolean first = true;
        for (Molecule enumQuery : enumerates) {
            int[][] fingerprints = getFingerprint(enumQuery, initializedData, timeRelated, queryData);
            int[] fingerprintInInts = fingerprints[1];
            int[] fingerprintNoRings = fingerprints[0];
            // Cached molecule data is cleared once each enumerate's fingerprint is taken.
            enumQuery.clearCachedInfo(0);
            // The first enumerate's arrays become the running intersection and are ANDed in place
            // by the later ones.
            if (first) {
                first = false;
                fpIntersection[0] = fingerprintNoRings;
                fpIntersection[1] = fingerprintInInts;
            } else {
                // Bitwise AND keeps only bits set for every enumerate; for example 0b1101 and
                // 0b1011 give 0b1001.
                for (int i = 0; i < fpIntersection[0].length; i++) {
                    fpIntersection[0][i] &= fingerprintNoRings[i];
                    fpIntersection[1][i] &= fingerprintInInts[i];
                }
            }
        }
        return fpIntersection;
    }
    
    private String exportToCxsmarts(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "cxsmarts");
        } catch (IOException | UnsupportedOperationException e) {
            // When CXSMARTS export fails, the message carries the error text and the MRV form
            // instead.
            return "Exception was thrown during cxsmarts conversion: " + e.getMessage() + "\nTrying to export in mrv format.\n"
                    + exportToMrv(enumQuery);
        }
    }

    static String exportToMrv(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "mrv");
        } catch (IOException e) {
            // An MRV export failure returns a warning text with the error message instead of
            // throwing.
            return "WARNING:\n Structure cannot be exported to MRV format!\n" + e.getMessage();
        }
    }

    private void checkAllowedOptions(final TargetCollectionMetaData targetCollectionMetaData,
            final JChemSearchOptions searchOptions, final MolSetSearchQueryData queryData) {

        int searchType = searchOptions.getSearchType();
        String targetCollectionName = targetCollectionMetaData.getQualifiedCollectionName();
        StructureCollectionType collectionType = targetCollectionMetaData.getCollectionType();
        // Query-structure tables reject similarity, substructure, full and full-fragment search
        // with a non-empty query, and tautomer search values 1 and 3.
        if (collectionType == StructureCollectionType.QUERY_STRUCTURES && !queryData.isEmptyQuery()) {
            if (searchType == SearchConstants.SIMILARITY
                    || searchType == SearchConstants.SUBSTRUCTURE
                    || searchType == SearchConstants.FULL_FRAGMENT
                    || searchType == SearchConstants.FULL) {
                throwIncompatibilityException(targetCollectionName, SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search", "query");
            }
            if (searchOptions.getTautomerSearch() == 1
                    || searchOptions.getTautomerSearch() == 3) {
                throwIncompatibilityException(targetCollectionName, "Tautomer search", "query");
            }
        }
        // Markush tables reject superstructure and similarity search and any non-blank Chemical
        // Terms filter.
        if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            if (searchType == SearchConstants.SUPERSTRUCTURE
                    || searchType == SearchConstants.SIMILARITY) {
                throwIncompatibilityException(targetCollectionName, SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search", "markush");
            }

            if (!StringTools.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter())) {
                throwIncompatibilityException(targetCollectionName, "Chemical Terms filtering", "markush");
            }
        }
        // Formula filtering is rejected for similarity, duplicate and screening search.
        if (searchOptions.getFormulaSearchType() != 0
                && (searchType == SearchConstants.SIMILARITY
                    || searchType == SearchConstants.DUPLICATE
                    || searchType == SearchConstants.SCREENING)) {
            throw new IllegalArgumentException("Formula search filtering is not supported for " + SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search");
        }
        // Chemical Terms filtering is rejected for duplicate and screening search.
        if (!StringTools.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter())
                && (searchType == SearchConstants.DUPLICATE
                || searchType == SearchConstants.SCREENING)) {
            throw new IllegalArgumentException("Chemical Terms filtering is not supported for "
                    + SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search");
        }
    }

    private static void throwIncompatibilityException(String targetCollectionName, String functionality, String tableType) {
        // The message names the function, the table type and the quoted collection name, for
        // example: Tautomer search is not supported on query table: "name".
        throw new IllegalArgumentException(
                String.format("%s is not supported on " + tableType + " table: \"%s\"", functionality, targetCollectionName));
    }

    public void stop() {
        // Workers are stopped first, then the container is stopped abruptly so no further results
        // are taken.
        if (workerManager != null) {
            workerManager.stop();
        }
        setProgressMessage("Stopping");
        resultContainer.stopAbruptly();
    }

    private static Molecule getMolecule(byte[] source, boolean isMarkush, boolean isQueryTable) throws MolFormatException,
            ServiceConfigurationError {
        // Markush sources go through the shared cache; a parse IllegalArgumentException becomes
        // MolFormatException.
        if (isMarkush) {
            try {
                return markushHandlerCache.parseWithCompatibleHandler(source).getMarkush();
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        } else {
            try {
                // Other sources are read by MolHandler, in query mode for query tables;
                // IOException becomes MolFormatException.
                return new MolHandler(source, isQueryTable).getMolecule();
            } catch (IOException e) {
                throw new MolFormatException("Could not read molecule from byte array.", e);
            }
        } 
    }

    @Override
    public <T extends Exception> void handleUnexpectedError(T e) throws T {
    }

    private void checkLicense(int searchType, MolSetSearchInitializedData initializedData)
            throws MaxSearchFrequencyExceededException, LicenseException {
        // no license is checked for search type 5 or when every target is a hit
        if (searchType != 5
                && !initializedData.isEveryTargetHit()) {
            // A missing license throws LicenseException for the current licenseEnvironment.
            if (isLicensed()) {
                return;
            }
            throw new LicenseException("JChem Base", licenseEnvironment);
        }
    }

    public boolean isLicensed() {
        // Checks the license for the environment set by setLicenseEnvironment, which is empty by
        // default.
        return LicenseHandler.getInstance().isLicensed("JChem Base", licenseEnvironment);
    }
    
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public void setInfoToErrBuf(Appendable infoToErrBuf) {
        this.infoToErrBuf = infoToErrBuf;
    }

    public void setTimer(TimeoutChecker timer) {
        this.timer = timer;
    }

    public static TargetCollection.NEEDED_DATA getNeededData(JChemSearchOptions searchOptions) {
        // Duplicate search needs hashes and original structures; descriptor similarity without a
        // Chemical Terms filter needs only descriptor data; every other search needs all data.
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            return TargetCollection.NEEDED_DATA.HASH_AND_ORIGINAL_STRUCTURE;
        } else if(searchOptions.getSearchType() == SearchConstants.SIMILARITY
                && searchOptions.getDescriptorName() != null 
                && StringTools.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter())) {
            return TargetCollection.NEEDED_DATA.MD_DATA;
        } else {
            return TargetCollection.NEEDED_DATA.ALL;
        }
    }

    public List<ResultContext> getResults() {
        return resultContainer.getResults();
    }

    @Override
    public void exceptionThrown(Throwable e, String workerName) {
        // Any worker failure stops every worker, records the error for run to rethrow, and names
        // the worker in the progress message.
        workerManager.stop();
        setError(e);
        setProgressMessage("An error occurred during " + workerName + " execution.");
    }

    @Override
    public void maxResultCountReached() {
        // Reaching the result limit stops all workers of the current search.
        workerManager.stop();
    }

    @Override
    public void maxTimeReached() {
        // Reaching the time limit stops all workers of the current search.
        workerManager.stop();
    }

    public void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        // Sets run mode 2 without touching the stored handler. cleanResults rebuilds the container
        // from runMode with the default handler, so this must come after cleanResults for the
        // given handler to serve the next run.
        runMode = 2;
        resultContainer.stopAbruptly();
        resultContainer 
                = new ResultContainerProgressiveResultHandler(progressiveResultHandler);
    }

    public void setRunMode(int runMode) {
        // The container is rebuilt only when the mode changes, and the old one is stopped abruptly
        // first.
        if (runMode != this.runMode) {
            createNewResultContainer(runMode);
        }
        this.runMode = runMode;
    }

    private void createNewResultContainer(int runMode) {
        // The old container is stopped abruptly before it is replaced; mode 2 gets a
        // duplicate-filtering progressive handler.
        resultContainer.stopAbruptly();
        if (runMode == 2) {
            resultContainer = new ResultContainerProgressiveResultHandler(
                    createDefaultProgressiveResultHandler());
        } else{
            resultContainer = new ResultContainerList();
        }
    }
    
    public boolean isScreenEffective(final TargetCollection targetCollection)
    throws  DatabaseSearchException {
        // Like run, this requires cleaned results. It settles the options and reads the query,
        // which may reuse cached query data, then asks ScreenerBase about the query molecule.
        if (!resultsCleaned) {
            throw new DatabaseSearchException("Old results must be cleared before checking screen effectiveness.");
        }
        try {
            initSearchOptions();
            StructureCollectionType collectionType = targetCollection.getMetaData().getCollectionType();
            MolSetSearchQueryData queryData = readQuery(collectionType);

            return ScreenerBase.isEffective(queryData.getQueryMol());
        } catch (Exception e){
            // Any failure, including option or query errors, is logged and rethrown as
            // DatabaseSearchException.
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Screen effectiveness check failed", e);
            }

            throw new DatabaseSearchException("Screen effectiveness check failed", e);
        }
    }

    /**
     * @return 0 if run() is not called, otherwise the elapsed search time.
     */
    @Override
    public long getElapsedSearchTime() {
        if (timeRelated == null) {
            return 0;
        } else {
            return timeRelated.getElapsedSearchTime();
        }
    }

    public static Supplier<ChemicalStructure> createChemStructSupplier(final ChemicalStructure chemStructure) {
        // The supplier always returns the given structure, giving a ready target the same
        // interface as the lazy loader in createTargetMoleculeSupplier.
        Supplier<ChemicalStructure> supplier = new Supplier<ChemicalStructure>() {
            @Override
            public ChemicalStructure get() {
                return chemStructure;
            }
        };
        return supplier;
    }
}
