/*
 * Runs a chemical structure search against a database table and keeps the hits, their order and
 * search statistics for later reads. Setters push query, table, options and environment through a
 * proxy to every underlying searcher core, so whichever core wins a search has the same
 * configuration. run() searches either in the caller's thread or in a background thread. Both
 * paths take permits from a shared limiter and call search(). search() can race a pre-filtering
 * and a post-filtering searcher, keeps the first result, stops the other and adopts the winner's
 * core. It then orders and truncates the hits, logs statistics and can copy hit ids into a result
 * table. A connection handler, structure table, query and options must be set before run.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.search.DuplicateFilteringProgressiveResultHandler;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.ProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.context.comparator.ContextIdComparator;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.distributed.DistributedJChemSearch;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.filterquery.PostFilteringCallable;
import beldetia.jchem.db.filterquery.PreFilteringCallable;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.jchem.db.util.Timer;
import beldetia.license.HasSpecialLicenseRule;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.util.EmptyArrays;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;
import com.google.common.reflect.Reflection;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one search configuration and the results of the last search. searcherCore is replaced by
 * the winning core after each search, and most statistic getters read from it, so their values
 * describe the last winner.
 */
@PublicApi
@HasSpecialLicenseRule
public class JChemSearch extends ErrorHandler implements SearchConstants, TableTypeConstants, Licensable {

    /**
     * Sentinel returned by getSearchTime before a search has measured its time, and by
     * getFirstHitTime when there is no core.
     */
    private static final long INVALID_SEARCH_TIME = -1;

    /**
     * Result table modes read by search() and generateResultTable: 0 writes no table; 1 drops and
     * recreates an existing table; 2 keeps an existing table and inserts into it. A missing table
     * is created under both 1 and 2.
     */
    public static final int NO_RESULT_TABLE = 0;
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;
    public static final int APPEND_TO_RESULT_TABLE = 2;

    /**
     * order() treats ORDERING_BY_ID like every other unhandled value, by sorting on cd_id.
     * Progressive run mode accepts only NO_ORDERING.
     */
    public static final int NO_ORDERING = 0;
    public static final int ORDERING_BY_ID = 1;
    /**
     * Ordering by ID is applied
     * to exact and substructure search, and order by similarity
     * to similarity search.
     */
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;
    /**
     * Reorders hits by the caller's filter id list, but only when setFilterIDList was given a
     * non-null list; otherwise order() falls back to the cd_id sort.
     */
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    /**
     * Mode 0 runs the search inside run(). Modes 1 and 2 start an AsynchronExecutionThread. Mode 2
     * also installs a progressive result handler, which the hit getters require.
     */
    public static final int RUN_MODE_SYNCH_COMPLETE = 0;
    public static final int RUN_MODE_ASYNCH_COMPLETE = 1;
    public static final int RUN_MODE_ASYNCH_PROGRESSIVE = 2;

    /**
     * Insert templates for generateResultTable, with resultTable supplied for the [TABLENAME]
     * placeholder. In similarity search the hit's dissimilarity goes into the similarity column.
     */
    private static final String RESULT_TABLE_SIMILARITY_SQL = "INSERT INTO [TABLENAME] (cd_id, similarity) VALUES (?,?)";
    private static final String RESULT_TABLE_NORMAL_SQL = "INSERT INTO [TABLENAME] (cd_id) VALUES (?)";

    /**
     * Mutable holder returned by getDissimilarityMetrics. The array fields start as null and
     * defaultMetricIndex starts at 0 until they are filled.
     */
    public static class DissimilarityMetrics {

        public String name = null;
        public String[] metricNames = null;
        public int[] numOfParam = null;
        public String[] paramNames = null;
        public String[] paramRanges = null;
        public String[] paramDefault = null;

        public float[] defaultDissimilarityMetricThresholds;

        public String[] paramHelp = null;
        public int defaultMetricIndex = 0;

    }

    /**
     * Statistics logger. Each SimpleJChemSearch core receives it, and printSearchInfo writes its
     * summary to it at FINE.
     */
    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");
    private static final Logger log = Logger.getLogger(JChemSearch.class.getName() + ".general");

    /**
     * Shared with every core through setInfoToStdError. printSearchInfo appends the summary to it,
     * emits the whole content and then empties it.
     */
    private final StringBuffer infoToErrBuf = new StringBuffer();

    /**
     * DBMS type taken from the connection handler. generateResultTable compares it with POSTGRESQL
     * and createResultTable compares it with HSQLDB.
     */
    private int rdbms;

    private String structureTable = null;

    /**
     * A non-null indexedTable means cartridge mode, which is passed to FilteringDBParams.
     */
    private String indexedTable = null;
    private String indexedColumn = null;

    /**
     * Name used by generateResultTable, createResultTable and dropResultTable. It starts empty, so
     * result table modes other than NO_RESULT_TABLE need it to be set.
     */
    private String resultTable = "";
    private int resultTableMode = NO_RESULT_TABLE;
    /**
     * Always set. The distributed constructors leave postFilteringJChemSearch null, and
     * isConcurrentPostFilteringApplied is then false.
     */
    private final FilteringJChemSearch preFilteringJChemSearch;
    private FilteringJChemSearch postFilteringJChemSearch;
	/**
	 * Starts as the pre-filtering core and is reassigned to the winning core at the end of each
	 * search.
	 */
	private JChemSearchCore searcherCore;

    /**
     * Guava proxy whose calls reach every core in turn. It is used for anything that must apply to
     * both racing searchers.
     */
    private final JChemSearchCore delegatingJChemSearchCore;

    /**
     * System property checked on every search. When it is absent, "true" is used, so concurrent
     * post-filtering is on by default.
     */
    private static final String POSTFILTER_ENABLED_KEY = "postFilteringEnabled";

    /**
     * filterIDList keeps the caller's order for ORDERING_BY_FILTER_ID_LIST. The sorted copies are
     * handed to the filtering callables.
     */
    private IntVector filterIDList;
    private IntVector sortedFilterIDList;
    private IntVector sortedFilterIDNotList;

    /**
     * Calls the method on each non-null core in insertion order and returns the value from the
     * last one called. A failure in one core skips the cores after it. Unwrapping
     * InvocationTargetException makes callers see the core's own exception rather than the
     * reflective wrapper.
     */
    private static class DelegatingInvocationHandler implements InvocationHandler {


        private final Collection<JChemSearchCore> cores = new ArrayList<JChemSearchCore>();

        DelegatingInvocationHandler(JChemSearchCore core,
                                    JChemSearchCore ... otherCores) {
            cores.add(core);
            cores.addAll(Arrays.asList(otherCores));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                Object ret = null;
                for (JChemSearchCore core: cores) {
                    if (core != null) {
                        ret = method.invoke(core, args);
                    }
                }
                return ret;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        
    }

    /**
     * Default ordering is by cd_id, or by similarity for similarity search. This default fails
     * checkRunMode in progressive mode until it is set to NO_ORDERING.
     */
    private int order = ORDERING_BY_ID_OR_SIMILARITY;
    /**
     * Volatile because isRunning reads it without the monitor from other threads. It is set before
     * the worker starts, so isRunning is already true when run() returns.
     */
    private volatile boolean running = false;
    static final int MARKUSH_PACKAGE_SIZE = 1;
    /**
     * Recreated for each search by initTimeRelated, using the timeout the options hold at that
     * moment. The constructors build the first one from the default options.
     */
    private Timer timer;
    /**
     * Set to -1 by initTimeRelated and to 0 by init, then to the elapsed time only when search()
     * reaches its end.
     */
    private long totalSearchTime = INVALID_SEARCH_TIME;

    private ConnectionHandler connectionHandler;

    /**
     * The worker holds the JChemSearch monitor for the whole search. It therefore starts searching
     * only after run() has returned, and waitUntilSearchComplete cannot enter until the search
     * ends. A failure is recorded locally and also handed to every core through the proxy. The
     * finally block clears running and wakes a waiter.
     */
    private class AsynchronExecutionThread extends Thread {

        AsynchronExecutionThread() {
            super("Asynchron execution thread");
        }

        @Override
        public void run() {
            synchronized (JChemSearch.this) {
                try {
                    searchLimitConcurrency();
                } catch (Throwable throwable) {
                    setException(throwable);
                    //only for progressive mode
                    delegatingJChemSearchCore.setErrorAndStopProgressive(throwable);
                } finally {
                    running = false;
                    JChemSearch.this.notify();
                }
            }
        }
    }

    /**
     * Applied to the asynchronous worker and copied into each search's parameters.
     * setThreadPriority accepts only 1 through 10.
     */
    private volatile int threadPriority = Thread.MIN_PRIORITY;

    /**
     * Final: setSearchOptions calls clonecopy on the given options with this object as argument
     * instead of reassigning the field. As a result, getSearchOptions returns the same instance
     * across calls.
     */
    protected final JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    private int runMode = RUN_MODE_SYNCH_COMPLETE;

	private boolean infoToStdError;

    /**
     * Initialised under monitor. Ordered if needed.
     */
    private List<ResultContext> resultContexts;
    /**
     * A null or 0 value means one thread per available processor; see getNumberOfUsedThreads.
     */
    private Integer numberOfProcessingThreads;

    /**
     * Replaced by a fresh flag at the start of each search so that an earlier stop does not abort
     * the new one. Callables and search parameters capture the instance current at that time.
     */
    private AtomicBoolean isStopRequested = new AtomicBoolean(false);

    @Deprecated
    public static final int MAXIMAL_ACCEPTEDSEARCHTIME_MINUTES = 10;

    /**
     * Keeps only the first recorded error, so later failures such as a cancelled loser do not hide
     * the original cause.
     */
    private void setException(Throwable throwable) {
        if (exception==null) { //only the first error is relevant
            exception = throwable;
        }
    }

    public void checkException() throws Exception {
        // Pulls in the current core's error first, so a core-level failure is recorded before the
        // inherited check runs.
        setException(searcherCore.getException());
        super.checkException();
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Forwards the handler to every core and derives rdbms from it. run() needs a handler, because
     * isConcurrentPostFilteringApplied calls connectionHandler.isCopyable().
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;

        delegatingJChemSearchCore.setConnectionHandler(connectionHandler);
        rdbms = DatabaseOptions.getDBMSType(connectionHandler);
    }

    /**
     * Validates only progressive mode. Similarity and screening searches, any ordering other than
     * NO_ORDERING, and returning non-hits are each rejected with IllegalArgumentException before
     * searching starts.
     */
    private void checkRunMode() {
        int searchType = searchOptions.getSearchType();

        if (getRunMode() == RUN_MODE_ASYNCH_PROGRESSIVE) {
            if (searchType == SearchConstants.SIMILARITY) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with similarity search.");
            } else if (searchType == SearchConstants.SCREENING) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with screening-only structure search.");
            } else if (order != NO_ORDERING) {
                throw new IllegalArgumentException("Progressive return of hits is supported only with the NO_ORDERING ordering type. Current orderType=" + order);
            } else if (searchOptions.isReturnsNonHits()){
                throw new IllegalArgumentException("Progressive return of hits does not currently support returning non-hits");
            }
        }
    }

    private boolean isCartridgeMode() {
        return indexedTable != null;
    }

    public Connection getConnection() {
        return getConnectionHandler().getConnection();
    }

    /**
     * Opens the table as a structure collection and asks MolSetSearch for the metrics of its
     * collection type. A PersistenceException is turned into an SQLException by
     * APIEvolutionSupport.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch, String tableName) throws SQLException {
        try {
            return MolSetSearch.getDissimilarityMetrics(
                    PersistenceObjectFactory.createStructureCollection(ch, tableName)
                            .getStructureCollectionMetaData().getCollectionType());
        } catch (PersistenceException e) {
            return APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Same as the two-argument form, but opens the collection through the given indexed table and
     * column.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch, String tableName,
                                                               String indexedTable, String indexedColumn) throws SQLException {
        try {
            return MolSetSearch.getDissimilarityMetrics(
                    PersistenceObjectFactory.createStructureCollection(ch, tableName, indexedTable, indexedColumn).getStructureCollectionMetaData().getCollectionType());
        } catch (PersistenceException e) {
            return APIEvolutionSupport.throwSQLException(e);
        }
    }

    public String getCacheError() {
        return searcherCore.getCacheError();
    }

    /**
     * Static and synchronized, so summaries from concurrent instances reach standard error one at
     * a time.
     */
    private static synchronized void writeToStdErr(Appendable sb) {
        System.err.println(sb);
    }


    /**
     * Builds two SimpleJChemSearch cores that share the stats logger and timer. One serves
     * pre-filtering and one serves post-filtering, and the proxy sends configuration to both. The
     * pre-filtering core is the initial searcherCore.
     */
    public JChemSearch() {
        timer = createTimer();
                JChemSearchCore preFilteringSearcherCore = new SimpleJChemSearch(infoLogger,
                timer);
        preFilteringJChemSearch = new PreFilteringJChemSearch(preFilteringSearcherCore);
                JChemSearchCore postFilteringSearcherCore = new SimpleJChemSearch(infoLogger, timer);
        postFilteringJChemSearch = new PostFilteringJChemSearch(postFilteringSearcherCore);
        searcherCore = preFilteringSearcherCore;
        delegatingJChemSearchCore =
                Reflection.newProxy(JChemSearchCore.class,
                        new DelegatingInvocationHandler(preFilteringSearcherCore,
                                postFilteringSearcherCore));
    }

    /**
     * Like the default constructor, but both cores read through the indexed table and column,
     * which also switches on cartridge mode.
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        timer = createTimer();
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        JChemSearchCore preFilteringSearcherCore
                = new SimpleJChemSearch(infoLogger, indexedTable, indexedColumn, timer);
        preFilteringJChemSearch = new PreFilteringJChemSearch(preFilteringSearcherCore);
        JChemSearchCore postFilteringSearcherCore
                = new SimpleJChemSearch(infoLogger, indexedTable, indexedColumn, timer);
        postFilteringJChemSearch = new PostFilteringJChemSearch(postFilteringSearcherCore);
        searcherCore = preFilteringSearcherCore;
        delegatingJChemSearchCore =
                Reflection.newProxy(JChemSearchCore.class,
                        new DelegatingInvocationHandler(preFilteringSearcherCore,
                                postFilteringSearcherCore));
    }

    /**
     * A single distributed core serves pre-filtering only. Because postFilteringJChemSearch stays
     * null, no post-filtering race is ever started.
     */
    public JChemSearch(DistributedNodes distributedNodes, String indexedTable, String indexedColumn) {
        timer = createTimer();
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        searcherCore = new DistributedJChemSearch(distributedNodes);
        preFilteringJChemSearch = new PreFilteringJChemSearch(searcherCore);
        delegatingJChemSearchCore =
                Reflection.newProxy(JChemSearchCore.class,
                        new DelegatingInvocationHandler(searcherCore));
    }

    /**
     * Distributed variant without cartridge mode. It likewise has a single core and never starts
     * the post-filtering race.
     */
    public JChemSearch(DistributedNodes distributedNodes) {
        timer = createTimer();
        searcherCore = new DistributedJChemSearch(distributedNodes);
        preFilteringJChemSearch = new PreFilteringJChemSearch(searcherCore);
        delegatingJChemSearchCore =
                Reflection.newProxy(JChemSearchCore.class,
                        new DelegatingInvocationHandler(searcherCore));
    }

    public String getQueryStructure(){
        // Reads from the current core. Because the setters reach every core, this is the value
        // that was last set.
        return searcherCore.getQueryStructure();
    }

    public void setQueryStructure(String queryStructure) {
        delegatingJChemSearchCore.setQueryStructure(queryStructure);
    }

    public void setQueryStructure(Molecule queryMol) {
        delegatingJChemSearchCore.setQueryStructure(queryMol);
    }

	public void setQueryFingerprint(int[] queryFp) {
        delegatingJChemSearchCore.setQueryFingerprint(queryFp);
	}
	
    public String getStructureTable() {
        return structureTable;
    }
	
    /**
     * The field is assigned before forwarding. A core's failure is logged and rethrown as
     * IllegalArgumentException, so the field can then name a table the cores rejected.
     */
    public void setStructureTable(String structureTable) {
        try {
            this.structureTable = structureTable;
            delegatingJChemSearchCore.setStructureTable(structureTable);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to initialize structure table", e);
            throw new IllegalArgumentException("Failed to initialize structure table.", e);
        }
    }

	/**
     * ID list for pre-filtering.
     */
	public void setFilterIDList(int[] ids) {
        // A null list clears both the ordering and filtering copies. For ids {5,2,9}, filterIDList
        // keeps 5,2,9 for ordering and sortedFilterIDList holds 2,5,9 for the filtering callables.
        if (ids == null) {
            filterIDList = null;
            sortedFilterIDList = null;
        } else {
            filterIDList = new IntVector(ids);
            sortedFilterIDList = new IntVector(ids);
            sortedFilterIDList.sort();
        }
    }

    /**
     * ID not list for pre-filtering.
     */
    public void setFilterIDNotList(int[] ids) {
        // Only a sorted copy is kept, because the exclusion list is used for filtering and never
        // for ordering.
        if (ids == null) {
            sortedFilterIDNotList = null;
        } else {
            sortedFilterIDNotList = new IntVector(ids);
            sortedFilterIDNotList.sort();
        }
    }

	public boolean isInfoToStdError() {
		return infoToStdError;
	}

	public void setInfoToStdError(boolean infoToStdError) {
		this.infoToStdError = infoToStdError;
        // Both the flag and the shared buffer go to every core, so text that cores append is
        // emitted together with the summary.
        delegatingJChemSearchCore.setInfoToStdError(infoToStdError);
        delegatingJChemSearchCore.setInfoToErrBuf(infoToErrBuf);
	}
	
    public int getRunMode() {
        return runMode;
    }

    /**
     * The value is not validated here. checkRunMode tests it when a search starts, and any value
     * other than 0 runs asynchronously.
     */
    public void setRunMode(int runMode) {
        if (this.runMode != runMode) {
            this.runMode = runMode;
        }
    }

    public void setSearchOptions(JChemSearchOptions options) {
        // Copies into the existing options object. Later changes to the passed object do not reach
        // this search unless it is set again.
        options.clonecopy(searchOptions);
    }

    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setResultTable(String resultTable) {
            this.resultTable = resultTable;
    }

    public int getResultTableMode() {
        return resultTableMode;
    }

    public void setResultTableMode(int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }

    public String getResultTable() {
        return resultTable;
    }

    public void setNumberOfProcessingThreads(int threads) {
        // Refused while a search runs, because search() reads the count several times to split
        // threads. A value of 0 later means all available processors.
        if (isRunning()) {
        	throw new IllegalStateException("Thread count cannot be set while search is running.");
        }

        this.numberOfProcessingThreads = threads;
    }
    
    public int getNumberOfProcessingThreads() {
        // Returns the current core's thread count, which can differ from the value passed to
        // setNumberOfProcessingThreads.
        return searcherCore.getNumberOfProcessingThreads();
    }

    public void setThreadPriority(int priority) {
        // Accepts only the range of Thread priorities, 1 through 10.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("Priority out of range : " + priority);
        }
        threadPriority = priority;
    }

    public int getResult(int i) {
        // A failed search makes every indexed read throw IllegalStateException. Before any search,
        // no index is valid. After a search, an out-of-range index fails inside List.get.
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        if (resultContexts == null) {
            throw new ArrayIndexOutOfBoundsException("Result #" + i + " is not available.");
        }
        return resultContexts.get(i).getCdId();
    }

    /**
     * Unlike the other getters, this one never throws for a failed search. It returns the hits, or
     * an empty list, together with the recorded exception.
     */
    public SearchCoreReturnedValue getResultContext() {
        List<ResultContext> returnedContext;
        if (resultContexts == null) {
            returnedContext = Collections.emptyList();
        } else {
            returnedContext = resultContexts;
        }
        return new SearchCoreReturnedValue(returnedContext, exception);
    }

    /**
     * Copies the cd_id values in final order, after ordering and truncation have been applied.
     */
    public int[] getResults() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        if (resultContexts == null) {
            return EmptyArrays.INT;
        }
        int[] ret = new int[resultContexts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = resultContexts.get(i).getCdId();
        }
        return ret;
    }

    /**
     * Index i matches index i of getResults. Each entry is the extra-information bytes of that
     * hit.
     */
    public List<byte[]> getExtraInformation() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        if (resultContexts == null) {
            return Collections.emptyList();
        }

        List<byte[]> ret = new ArrayList<byte[]>(resultContexts.size());
        for (int i = 0; i < resultContexts.size(); i++) {
            ret.add(resultContexts.get(i).getExtraInformation());
        }
        return ret;    }

    public void cleanResults() {
        // Clears the results held here and in every core. Results can no longer be read until the
        // next search.
        resultContexts = null;
        delegatingJChemSearchCore.cleanResults();
    }

    /**
     * Returns the calculated dissimilarity corresponding to a hit.
     *
     * @param i Index of the hit.
     * @return dissimilarity
     * @throws IllegalStateException if the search did not succeeded
     *                               i.e. {@link #getException()} != null.
     */
    public float getDissimilarity(int i) {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        // Uses the same index as getResults, so after a similarity sort index 0 is the closest
        // hit.
        return resultContexts.get(i).getDissimiliraty();
    }

    /**
     * Returns the dissimilarities corresponding to the hits.
     *
     * @return dissimilarities
     */
    public float[] getDissimilarity() {
        // Values are in the same order as getResults.
        float[] ret = new float[resultContexts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = resultContexts.get(i).getDissimiliraty();
        }
        return ret;
    }

    public String getProgressMessage() {
        // Reads from searcherCore, which is the previous winner until a search finishes, even
        // though setProgressMessage reached every core.
        return searcherCore.getProgressMessage();
    }

    public boolean isMaxResultCountReached() {
        return searcherCore.isMaxResultCountReached();
    }

    public boolean isMaxTimeReached() {
        return searcherCore.isMaxTimeReached();
    }

    public int getResultCount() {
        // Returns 0 when no search has produced results yet. A failed search throws
        // IllegalStateException instead.
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return resultContexts == null ? 0 : resultContexts.size();
    }

    private Timer createTimer() {
        // Takes the timeout from the options as they are now, so a later change to the options
        // takes effect only when initTimeRelated rebuilds the timer.
        return new DefaultTimer(searchOptions.getTotalSearchTimeoutLimitMilliseconds());
    }

    public boolean isRunning() {
        // Each poll touches the timer before reading the flag.
        timer.touch();
        return running;
    }

    /*
    Starts the search or stops it
    */
    public void setRunning(boolean run) throws SQLException, IOException, DatabaseSearchException {
        // true starts a search through run(). false sets the current stop flag and disposes every
        // core, which the running filtering callables observe. It does not wait for the search to
        // end; waitUntilSearchComplete does that.
        if (run) {
            run();
        } else {
            isStopRequested.set(true);
            delegatingJChemSearchCore.dispose();
        }
    }

    /**
     * If a search is already running, this only logs a warning. Otherwise it clears the previous
     * error and the core results. In synchronous mode the search runs here, and running is reset
     * in finally even on failure. Interrupt and license errors are wrapped in
     * DatabaseSearchException, and persistence errors become SQLException.
     */
    public synchronized void run() throws IOException, DatabaseSearchException, SQLException {
        log.finer("JChemSearch.run entering");

        setProgressMessage("Initializing search");

        if (isRunning()) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning("Is already running");
            }
        } else {
            exception = null;
            delegatingJChemSearchCore.cleanResults();

            if (runMode == RUN_MODE_SYNCH_COMPLETE) {
                running = true;
                try {
                    searchLimitConcurrency();
                } catch (InterruptedException | LicenseException e) {
                    throw new DatabaseSearchException(e);
                } catch (PersistenceException e) {
                    APIEvolutionSupport.throwSQLException(e);
                } finally {
                    running = false;
                }
            } else {

            	if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
            		// Both searchers feed one handler, so the duplicate-filtering handler is
            		// chosen when the racing post-filterer may report the same hits as the
            		// pre-filterer.
            		GeneralProgressiveResultHandler progressiveResultHandler = isConcurrentPostFilteringApplied() ?
            				new DuplicateFilteringProgressiveResultHandler() : new ProgressiveResultHandler();
            		preFilteringJChemSearch.setProgressiveResultHandler(progressiveResultHandler, runMode);
					if (postFilteringJChemSearch != null) {
						postFilteringJChemSearch.setProgressiveResultHandler(progressiveResultHandler, runMode);
					}
            		// The handler is started before the worker exists, so consumers can begin
            		// waiting for hits immediately.
            		progressiveResultHandler.start();
				}

                log.finer("JChemSearch.run before thread creation");
                AsynchronExecutionThread asynchronExecutionThread = new AsynchronExecutionThread();
                log.finer("JChemSearch.run after thread creation");
                asynchronExecutionThread.setPriority(threadPriority);
                // Set before start() so that isRunning is true from the moment run() returns.
                running = true;
                log.finer("JChemSearch.run before thread start");
                asynchronExecutionThread.start();
                log.finer("JChemSearch.run after thread start");
            }
        }
        log.finer("JChemSearch.run exiting");
    }

    /**
     * Limit concurrent access to {@link #search()}.
     */
    private void searchLimitConcurrency()
            throws InterruptedException, SQLException, PersistenceException, DatabaseSearchException, IOException {
        // A duplicate search takes one permit; other searches take one permit per used thread. For
        // example, with 8 processors and no thread setting a substructure search takes 8 permits,
        // so it waits while other searches hold permits it needs.
        int permits = searchOptions.getSearchType() == SearchConstants.DUPLICATE ? 1 : getNumberOfUsedThreads();


        try {
            MolSetSearch.RUN_COUNT_LIMITER.acquire(permits);
        } catch (InterruptedException e) {
            throw new DatabaseSearchException(e);
        }
        // Permits are released in finally even when search throws. An error recorded by search()
        // is then rethrown: LicenseException and MolFormatException unchanged, anything else
        // wrapped in DatabaseSearchException.
        try {
            search();
			if (exception != null) {
				if (exception instanceof LicenseException) {
					throw (LicenseException)exception;
				} else if (exception instanceof MolFormatException) {
					throw (MolFormatException)exception;
				} else {
					throw new DatabaseSearchException(exception);	    	    		
				}
			}
        } finally {
            MolSetSearch.RUN_COUNT_LIMITER.release(permits);
        }
    }

    private int getNumberOfUsedThreads() {
        // Example: null or 0 on a 4-processor machine gives 4; a setting of 2 gives 2.
        return numberOfProcessingThreads == null || numberOfProcessingThreads == 0 ? Runtime.getRuntime().availableProcessors() : numberOfProcessingThreads;
    }

    private void search() throws IOException, DatabaseSearchException, SQLException, PersistenceException, InterruptedException {

        // Every core checks its preconditions before any state is reset, so a rejected
        // configuration leaves the previous results untouched.
        delegatingJChemSearchCore.checkPreconditions();

        // A fresh flag is created before the callables, so a stop left over from the previous
        // search cannot abort this one.
        isStopRequested = new AtomicBoolean(false);

        initTimeRelated();

        init();

        boolean isPostFilteringApplied = isConcurrentPostFilteringApplied();

        // The DBMS type is 0 when no connection handler is set.
        FilteringDBParams filteringDBParams = new FilteringDBParams(
                isCartridgeMode(),
                connectionHandler,
                structureTable,
                connectionHandler == null ? 0 : DatabaseOptions.getDBMSType(connectionHandler),
                isPostFilteringApplied
        );

        // When racing, both callables run on the shared pool. Otherwise the direct executor runs
        // the pre-filter inside submit, so take() returns at once.
        ExecutorCompletionService<FilteringJChemSearch.FilteringJChemSearchResult> service
                = new ExecutorCompletionService<FilteringJChemSearch.FilteringJChemSearchResult>(
                isPostFilteringApplied ? MolSetSearch.ABAS_EXECUTOR
                        : MoreExecutors.directExecutor());

        final DistributedSearchParameters preFilterSearchParameters;
        final DistributedSearchParameters postFilterSearchParameters;

        if (isPostFilteringApplied) {
            // Example with 8 threads: post-filter effective=(8+7)/8=1, pre effective=8-1-1=6, pre
            // ineffective=8/2=4, post ineffective=7/2=3. With 2 threads pre effective is 0, which
            // initSearchParameters raises to 1.
            int threadsCountEffectiveScreenPostFiltering = (getNumberOfUsedThreads() + 7) / 8;

            /*
                the prefilter will be throttled consequently
                one thread is reserved for the postfilterer
            */
            preFilterSearchParameters = initSearchParameters(getNumberOfUsedThreads() - 1 - threadsCountEffectiveScreenPostFiltering, getNumberOfUsedThreads() / 2, true);
            postFilterSearchParameters = initSearchParameters(threadsCountEffectiveScreenPostFiltering, (getNumberOfUsedThreads() - 1) / 2, false);
        } else {
            // Without a race, the raw setting is passed through, and null leaves both thread
            // counts unset in the parameters.
            preFilterSearchParameters = initSearchParameters(numberOfProcessingThreads, numberOfProcessingThreads, true);
            postFilterSearchParameters = null; //not used
        }

        Callable<FilteringJChemSearch.FilteringJChemSearchResult> preFilteringCallable = createFilteringCallable(
                preFilteringJChemSearch, filteringDBParams, preFilterSearchParameters);
        Future<FilteringJChemSearch.FilteringJChemSearchResult> preFilteringFuture = service.submit(preFilteringCallable);

        Future<FilteringJChemSearch.FilteringJChemSearchResult> postFilteringFuture = null;

        if (isPostFilteringApplied) {
            //pre and postfilterers executing parallelly
            Callable<FilteringJChemSearch.FilteringJChemSearchResult> postFilteringCallable = createFilteringCallable(
                    postFilteringJChemSearch,
                    filteringDBParams,
                    postFilterSearchParameters
            );
            postFilteringFuture = service.submit(postFilteringCallable);
        }

        // Blocks until one callable completes; the first to complete is the winner whose results
        // are kept.
        Future<FilteringJChemSearch.FilteringJChemSearchResult> resultFuture = service.take();
        if (isPostFilteringApplied) {
            log.fine("The winner is " + (resultFuture == preFilteringFuture ? "prefilter" : "postfilter"));
        }

        //stopping the other
        log.fine("Sending stop request to the searchers ...");

        //set the finished searcher stopRequested
        isStopRequested.set(true);
        //the less efficient searcher is stopped
        if (isPostFilteringApplied) {
            //to make the search-core aware
            delegatingJChemSearchCore.dispose();
            preFilteringFuture.cancel(true);
            postFilteringFuture.cancel(true);
            //wait until the canceled search is really finished
            service.take();
            log.fine("All searchers have finished.");
        }

        FilteringJChemSearch.FilteringJChemSearchResult result;
        try {
            // A winner that threw has its cause recorded and then rethrown. DBUtil may rethrow
            // certain cause types directly; the rest are wrapped.
            result = resultFuture.get();
        } catch (ExecutionException e) {
        	setException(e.getCause());
        	DBUtil.propagateNonWrappedExceptions(e.getCause());
            throw new DatabaseSearchException(e.getCause());
        }

        // An error inside the core result is only recorded here. searchLimitConcurrency throws it
        // once search() returns.
        setException(result.getSearchCoreResult().getException());
        resultContexts = result.getSearchCoreResult().getResults();

        final FilteringResults filteringResults = result.getFilteringResults();

        //update searchercore object which is used internally
        searcherCore = result.getSearcherCore();

        if (log.isLoggable(Level.FINER)) {
            log.finer("winning filterer:" + result.getFilteringJChemSearch().getClass().getName());
        }

        // Ordering happens before truncation, so the hits kept are the first ones in final order.
        order(filteringResults);

        //prune result already in java
        int maxResultCount = searchOptions.getMaxResultCount();
        // Example: maxResultCount 100 with 250 hits clears positions 100 to 249, leaving 100. A
        // value of 0 means no limit. The post-filter runs with 0 and is cut here instead.
        if (maxResultCount > 0 && resultContexts.size() > searchOptions.getMaxResultCount()) {
            resultContexts.subList(maxResultCount, resultContexts.size()).clear();
        }

        // Measured before logging and table writing, so those steps are not counted in
        // getSearchTime.
        totalSearchTime = timer.getElapsedTime();

        printSearchInfo(filteringResults);

        if (resultTableMode != NO_RESULT_TABLE) {
            generateResultTable(resultContexts);
        }
    }

    /**
     * All five must hold: a post-filtering searcher exists, a filter query is set, the query has
     * no ORDER BY, the property is not "false", and the connection handler is copyable. For
     * example, running with -DpostFilteringEnabled=false keeps every search on the pre-filter
     * alone.
     */
    private boolean isConcurrentPostFilteringApplied() {
        String postFilteringEnabledProperty = System.getProperty(POSTFILTER_ENABLED_KEY, "true");
        boolean enablePostFiltering = Boolean.parseBoolean(postFilteringEnabledProperty);
        if (log.isLoggable(Level.FINER)) {
            log.finer("Connectionhandler is copyable: " + connectionHandler.isCopyable());
        }
        return postFilteringJChemSearch != null
                && searchOptions.getFilterQuery() != null
                && !DBUtil.isSqlContainsOrderBy(searchOptions.getFilterQuery())
                && enablePostFiltering
                && connectionHandler.isCopyable();
    }

    private void initTimeRelated() {
        // The new timer is pushed to every core, so both racing searchers measure against the same
        // start and timeout.
        timer = createTimer();
        timer.touch();
        delegatingJChemSearchCore.setTimer(timer);

        totalSearchTime = INVALID_SEARCH_TIME;
    }

    private Callable<FilteringJChemSearch.FilteringJChemSearchResult> createFilteringCallable(
            FilteringJChemSearch filteringJChemSearch,
            FilteringDBParams filteringDBParams,
            DistributedSearchParameters searchParameters) {

        // The callable type follows the searcher's class. Both kinds receive the same sorted id
        // lists, stop flag and run mode.
        boolean isPre = filteringJChemSearch instanceof PreFilteringJChemSearch;

        Callable<FilteringJChemSearch.FilteringJChemSearchResult> callable =
                isPre ? new PreFilteringCallable(
                        sortedFilterIDList, sortedFilterIDNotList,
                        filteringJChemSearch, filteringDBParams, isStopRequested, runMode,
                        searchParameters)
                        : new PostFilteringCallable(
                        sortedFilterIDList, sortedFilterIDNotList,
                        filteringJChemSearch, filteringDBParams, isStopRequested, runMode,
                        searchParameters);

        String preOrPost = isPre ? "pre" : "post";

        // The label becomes "prefiltering jchem search" or "postfiltering jchem search" for the
        // interrupt wrapper.
        return InterruptSQLHandler.INSTANCE.addInterruptHandling(callable,
                                                                 preOrPost + "filtering jchem search");
    }

    /**
     * For post-filtering with a non-zero maxResultCount, the parameters get a clone whose limit is
     * 0, so the post-filterer is not cut short; search() truncates afterwards. Pre-filtering gets
     * the live options object. Query structure, molecule and fingerprint come from searcherCore;
     * the setters broadcast, so every core holds the same query. Thread counts are raised to at
     * least 1, and null leaves them unset.
     */
    private DistributedSearchParameters initSearchParameters(
            Integer numberOfProcessingThreadsEffectiveScreen,
            Integer numberOfProcessingThreadsIneffectiveScreen,
            boolean isPreFiltering) {
        final DistributedSearchParameters searchParameters = new DistributedSearchParameters();
        searchParameters.setTableName(structureTable);
        searchParameters.setIndexedTable(indexedTable);
        searchParameters.setIndexedColumn(indexedColumn);

        if (!isPreFiltering && getSearchOptions().getMaxResultCount() != 0) {//maxResultCount must be reset
            try {
                JChemSearchOptions cloneJChemSearchOptions = (JChemSearchOptions) getSearchOptions().clone();
                cloneJChemSearchOptions.setMaxResultCount(0);
                searchParameters.setJChemSearchOptions(cloneJChemSearchOptions);
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        } else {
            searchParameters.setJChemSearchOptions(getSearchOptions());
        }
        searchParameters.setQueryStructure(getQueryStructure());
        searchParameters.setQueryMol(getQueryMol());
        searchParameters.setQueryFp(getQueryFp());

        searchParameters.setRunMode(getRunMode());
        searchParameters.setThreadPriority(threadPriority);
        searchParameters.setIsStopRequested(isStopRequested);
        if (numberOfProcessingThreadsEffectiveScreen != null) {
            searchParameters.setNumberOfProcessingThreadsEffectiveScreen(
                    Math.max(
                            1, numberOfProcessingThreadsEffectiveScreen));
        }
        if (numberOfProcessingThreadsIneffectiveScreen != null) {
            searchParameters.setNumberOfProcessingThreadsIneffectiveScreen(
                    Math.max(1,
                            numberOfProcessingThreadsIneffectiveScreen
                    ));
        }

        return searchParameters;
    }

    /**
     * Read from the current core, which holds the last query set through the proxy.
     */
    private Molecule getQueryMol() {
        return searcherCore.getQueryMol();
    }
    
    private int[] getQueryFp() {
        return searcherCore.getQueryFingerprint();
    }

    public boolean hasMoreHits() throws InterruptedException {
        // Progressive mode only, otherwise IllegalStateException. The hit is read from
        // searcherCore, which during a run is still the core chosen before it started.
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE (2) required. Running with " + getRunMode());
        }
        return searcherCore.hasMoreHits();
    }

    public int getNextHit() throws InterruptedException {
        // Same mode check as hasMoreHits; takes the next hit from the current core.
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE (2) required. Running with " + getRunMode());
        }
        return searcherCore.getNextHit();
    }

    public int[] getAvailableNewHits(int minimumHitSize) throws InterruptedException, DatabaseSearchException {
        // Same mode check; the minimum batch size is passed straight to the current core.
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE (2) required. Running with " + getRunMode());
        }
        return searcherCore.getAvailableNewHits(minimumHitSize);
    }

    public List<byte[]> getAvailableExtraInformation(int minimumHitSize)
            throws InterruptedException, DatabaseSearchException {
        // Same mode check; returns the extra information for a batch of new hits, with the minimum
        // size passed straight to the current core.
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE (2) required. Running with " + getRunMode());
        }
        return searcherCore.getAvailableExtraInformation(minimumHitSize);
    }

    /**
     * Returns at once when nothing runs. In asynchronous mode the worker holds this monitor, so
     * the caller enters only after the worker's finally block. The loop guards against wakeups
     * while running is still true.
     */
    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    /**
     * Called after initTimeRelated, so totalSearchTime goes from -1 to 0. It stays 0 if the search
     * fails before its time is measured.
     */
    private void init() {
        checkRunMode();
        resultContexts = null;
        totalSearchTime = 0;
        exception = null;
    }

    public int getScreenedCount() {
        return searcherCore.getScreenedCount();
    }

    public int getScreenedCountUnique() {
        return searcherCore.getScreenedCountUnique();
    }

    public int getScreenedCountTotal() {
        return searcherCore.getScreenedCountTotal();
    }

    public int[] getScreenedResults() {
        return searcherCore.getScreenedResults();
    }

    public long getScreeningTime() {
        return searcherCore.getScreeningTime();
    }

    public long getFirstHitTime() {
        // Guards against a missing core with the -1 sentinel, not with an exception.
        if (searcherCore == null) {
            return INVALID_SEARCH_TIME;
        }
        return searcherCore.getFirstHitTime();
    }

    /**
     * @return -1 if the search has not yet been run
     */
    public long getSearchTime() {
        return totalSearchTime;
    }

    public boolean isTargetMarkush() {
        return searcherCore.isTargetMarkush();
    }

    public int getEnumerationCount() {
        return searcherCore.getEnumerationCount();
    }

    /**
     * Closes every core through the proxy and turns a PersistenceException into SQLException.
     */
    void close() throws SQLException {
        try {
            delegatingJChemSearchCore.close();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
    }

    public boolean isLicensed() {
        return searcherCore.isLicensed();
    }

    public void setLicenseEnvironment(String env) {
        // Reaches every core, so whichever core wins checks licenses in the same environment.
        delegatingJChemSearchCore.setLicenseEnvironment(env);
    }

    /**
     * Generates the result table.
     * See {@link #setResultTableMode}.
     */
    void generateResultTable(List<ResultContext> contexts)
            throws SQLException {
        // Mode 1 drops and recreates an existing table; mode 2 appends to it; a missing table is
        // created in either mode. When autocommit is on and the database is not PostgreSQL, all
        // inserts run in one transaction, commit once, and autocommit is switched back on in
        // finally. If autocommit was already off, the rows stay in the caller's open transaction.
        boolean exists = TableUtil.isTableExists(getConnection(), resultTable);

        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
            /*
            assert we have result table
            */
        } else {
            createResultTable();
        }

        boolean prevAutoCommit = getConnection().getAutoCommit();
        try {
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(false);
            }
            PreparedStatement pstmt;

            // Similarity results get two columns, cd_id and dissimilarity. Other searches write
            // only cd_id.
            if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
                try (PreparedStatement pstmt2 = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(getConnection(), RESULT_TABLE_SIMILARITY_SQL, resultTable)) {
                    pstmt = pstmt2; for (ResultContext ctx : contexts) {
                        pstmt.setInt(1, ctx.getCdId());
                        pstmt.setFloat(2, ctx.getDissimiliraty());
                        pstmt.executeUpdate();
                    }
                }
            } else {
                 try (PreparedStatement pstmt2 = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(getConnection(), RESULT_TABLE_NORMAL_SQL, resultTable)) {
                    pstmt = pstmt2; for (ResultContext ctx : contexts) {
                        pstmt.setInt(1, ctx.getCdId());
                        pstmt.executeUpdate();
                    }
                }
            }

            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().commit();
            }
        } finally {
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(true);
            }
        }
    }

    /**
     * Builds the CREATE statement, adding CACHED on HSQLDB and taking column types from the
     * connection's TypeConverter. cd_id is the primary key, so appending a hit id that is already
     * present fails. The logged SQL still contains the [TABLENAME] placeholder.
     */
    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(getConnection());
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        if (rdbms == DatabaseOptions.HSQLDB) {
            sql.append("CACHED ");
        }
        sql.append(" TABLE [TABLENAME] (cd_id " + tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL PRIMARY KEY");

        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            sql.append(", similarity " + tc.getLocalTypeByCode(Types.FLOAT) + " NOT NULL");
        }

        sql.append(")");

        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(getConnection(), sql.toString(), resultTable);

        try {
            stmt.executeUpdate();
        } catch (SQLException sqlException) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("SQL statement failed: " + sql);
            }
            throw sqlException;
        } finally {
            stmt.close();
        }

        // Similarity tables also get an index on (similarity, cd_id) named after the result table
        // with an "_fp" suffix.
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("TABLENAME", resultTable);
            parameters.put("INDEXNAME", resultTable + "_fp");
            String indexSql = "CREATE INDEX [INDEXNAME] ON [TABLENAME] (similarity, cd_id)";
            stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(getConnection(), indexSql, parameters);

            try {
                stmt.executeUpdate();
            }
            finally{
                stmt.close();
            }
        }

    }

    void dropResultTable() throws SQLException {
        // The table named by resultTable is dropped through DBUtil. generateResultTable calls this
        // only in CREATE_OR_REPLACE_RESULT_TABLE mode.
        DBUtil.dropTable(getConnection(), resultTable);
    }

    public void setProgressMessage(String message) {
        // Reaches every core. getProgressMessage reads back only the current one.
        delegatingJChemSearchCore.setProgressMessage(message);
    }

    public long getCacheLoadTime() throws IllegalStateException {
        // PersistenceException is wrapped in RuntimeException, so callers see no checked
        // exception. getCacheSizeEstimate and getCacheSize do the same.
        try {
            return searcherCore.getCacheLoadTime();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    public double getCacheSizeEstimate() throws IllegalStateException {
        try {
            return searcherCore.getCacheSizeEstimate();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    public double getCacheSize() throws IllegalStateException {
        try {
            return searcherCore.getCacheSize();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }
    
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType) throws SearchException, MolFormatException, SQLException {
        // Only the current core checks its preconditions, because only that core serves the hits.
        searcherCore.checkPreconditions();
        try {
            return searcherCore.getHitsAsRgDecomp(hits, attachmentType);
        } catch (PersistenceException e) {
            return APIEvolutionSupport.throwSQLException(e);
        }
    }

    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options, List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws SQLException, IOException, SearchException, DatabaseSearchException {
        // A SupergraphException from the core becomes a SearchException; persistence failures
        // become SQLException.
        searcherCore.checkPreconditions();
        try {
            return searcherCore.getHitsAsMolecules(idList, options, dataFieldNames, dataFieldValues);
        } catch (PersistenceException e) {
            return APIEvolutionSupport.throwSQLException(e);
        } catch (SupergraphException e) {
            throw new SearchException(e);
        }
    }

    public HitDisplayTool getHitsAsHitDisplayTool(int[] idList, HitColoringAndAlignmentOptions options,
                                                  List<String> dataFieldNames, List<Object[]> dataFieldValues,
                                                  List<? super Molecule> molecules, List<byte[]> sources)
            throws SQLException, IOException, SearchException, DatabaseSearchException {
        // Passes this object's search options to the core along with the display options.
        // Exceptions are converted as in getHitsAsMolecules.
        searcherCore.checkPreconditions();
        try {
            return searcherCore.getHitsAsHitDisplayTool(searchOptions, idList, options,
                                                        dataFieldNames, dataFieldValues, molecules, sources);
        } catch (PersistenceException e) {
            return APIEvolutionSupport.throwSQLException(e);
        } catch (SupergraphException e) {
            throw new SearchException(e);
        }
    }

    /**
     * Runs only when standard error output, FINE on the stats logger or FINER on the general
     * logger is on. It appends screened counts, hit count, storage info, filter query time when it
     * is not 0, timings and thread count. The buffer is then emitted to each enabled target and
     * emptied for the next search.
     */
    private void printSearchInfo(FilteringResults filteringResults) {
        if (isInfoToStdError() || infoLogger.isLoggable(Level.FINE) || log.isLoggable(Level.FINER)) {
            infoToErrBuf.append("Total screened: ").append(getScreenedCountTotal()).append("\n")
                    .append("Unique screened: ").append(getScreenedCountUnique()).append("\n")
                    .append("Hits: ").append(getResults().length).append("\n");

            String storageInfo = searcherCore.getStorageInfo();
            if (storageInfo != null) {
                infoToErrBuf.append(storageInfo);
            }

            if (filteringResults.getFilterQueryTime() != 0) {
                infoToErrBuf.append("Filter query SQL executed in: ").append(filteringResults.getFilterQueryTime()).append(" ms\n");
            }

            infoToErrBuf.append("Total time: ").append(getSearchTime()).append(" ms  Screening: ").append(getScreeningTime()).append(" ms\n");

            infoToErrBuf.append("Processing threads: ").append(getNumberOfProcessingThreads()).append("\n");

            if (infoToErrBuf.length() > 0) {
                if (infoLogger.isLoggable(Level.FINE)) {
                    infoLogger.fine(infoToErrBuf.toString());
                }

                if (log.isLoggable(Level.FINER)) {
                    log.finer("\n===================infoToErrBuf=====================\n" + infoToErrBuf);
                }

                if (isInfoToStdError()) {
                    writeToStdErr(infoToErrBuf);
                }

                infoToErrBuf.setLength(0);
            }
        }
    }

    /**
     * Explicit orderings apply unless the filter query dictated the order or a filter id list was
     * requested. Row ids are used when the filter query supplied them; otherwise the filter
     * query's cd_id vector or filterIDList is used. For example, hits {10,20,30} with filter id
     * list [30,10,20] end up as 30,10,20.
     */
    private void order(FilteringResults filteringResults) {

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, "Ordering filtering results: ");
            log.log(Level.FINER, "Filtering results: " + filteringResults);
            log.log(Level.FINER, "Result contexts: " + resultContexts);
        }

        final int searchType = searchOptions.getSearchType();
        if (!filteringResults.isOrderByFilterQuery() && !(order == JChemSearch.ORDERING_BY_FILTER_ID_LIST && filterIDList != null)) {
            switch (order) {
                case JChemSearch.NO_ORDERING:
                    break;
                case JChemSearch.ORDERING_BY_ID_OR_SIMILARITY:
                    if (searchType == SearchConstants.SIMILARITY) {
                        MolSetSearch.sortSimilarityResults(resultContexts);
                    } else {
                        Collections.sort(resultContexts, new ContextIdComparator());
                    }
                    break;
                default:
                    Collections.sort(resultContexts, new ContextIdComparator());
            }
        } else {
            if (filteringResults.isOrderByFilterQuery() && filteringResults.getFilterVectorRowId() != null) {
                orderResultContextsByRowId(filteringResults);
            } else {
                final IntVector orderingVector;
                if (filteringResults.isOrderByFilterQuery()) {
                    orderingVector = filteringResults.getFilterVector();
                } else {
                    orderingVector = filterIDList;
                }
                orderResultContextsByCdId(orderingVector);
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("Search successfully completing, getException()=" + getException());
        }
    }

    /**
     * Rebuilds the list in the vector's order through a cd_id map. Hits whose id is missing from
     * the vector are dropped. A repeated id in the vector repeats that hit, and duplicate hit ids
     * keep the last context.
     */
    private void orderResultContextsByCdId(IntVector orderingVector) {
    	List<ResultContext> inputContexts = resultContexts;

        resultContexts = new ArrayList<ResultContext>();
        HashMap<Integer, ResultContext> map = new HashMap<Integer, ResultContext>();

        for (ResultContext ctx : inputContexts) {
            map.put(ctx.getCdId(), ctx);
        }

        for (int i = 0; i < orderingVector.size(); i++) {
            ResultContext ctx = map.get(orderingVector.get(i));
            if (ctx != null) {
                resultContexts.add(ctx);
            }
        }
    }

    /**
     * Keys are byte arrays, which HashMap compares by reference. A hit is kept only when its
     * extra-information array is the same object as an entry in the filter's row id list, in that
     * list's order.
     */
    private void orderResultContextsByRowId(FilteringResults filteringResults) {
    	List<ResultContext> inputContexts = resultContexts;
        resultContexts = new ArrayList<ResultContext>();
        HashMap<byte[], ResultContext> map = new HashMap<byte[], ResultContext>();

        for (ResultContext ctx : inputContexts) {
            map.put(ctx.getExtraInformation(), ctx);
        }

        for (int i = 0; i < filteringResults.getFilterVectorRowId().length; i++) {
            ResultContext ctx = map.get(filteringResults.getFilterVectorRowId()[i]);
            if (ctx != null) {
                resultContexts.add(ctx);
            }
        }
    }

    @Beta
    public void setTargetCollection(CurrentTargetCollection targetCollection) {
        // The target collection reaches every core through the proxy.
        delegatingJChemSearchCore.setTargetCollection(targetCollection);
    }

    /**
     * Describes only the configuration: options, filter lists, order and run mode. Results and
     * errors are not included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("search options: ").append(searchOptions);
        sb.append("\nsorted filter id list: ").append(sortedFilterIDList);
        sb.append("\nfilter id list: ").append(filterIDList);
        sb.append("\nsorted filter id not list: ").append(sortedFilterIDNotList);
        sb.append("\norder: ").append(order);
        sb.append("\nrun mode: ").append(runMode);
        return sb.toString();
    }
}
