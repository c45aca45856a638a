/*
 * Searches one structure table in this process by passing the query, options and targets to a
 * MolSetSearch and keeping its hits and error between calls. On the first searchCore a target
 * collection with its cache is built from the connection handler and table name, unless
 * setTargetCollection supplied one. That collection is reused until the table changes or close is
 * called. ID filter lists in the parameters wrap the collection so that only the listed targets
 * are searched. Hit fetching and cache figures need a collection to exist, and the progressive hit
 * methods need setProgressiveResultHandler to have been called first.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.impl.filtering.CdIdAcceptor;
import beldetia.jchem.base.storage.impl.filtering.FilteredTargetCollection;
import beldetia.jchem.base.storage.impl.filtering.RowIdAcceptor;
import beldetia.jchem.base.storage.impl.filtering.TargetCollectionFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.util.Timer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Searches one structure table (or the structure table of an index) in this process, with a
 * {@link MolSetSearch} over the table's target collection. ID lists set in the search
 * parameters restrict the hits.
 */
public class SimpleJChemSearch implements JChemSearchCore {

    /**
     * When indexedTable is not null, the structure collection, target collection and cache are all
     * made with the index-table variants that take this table and column; both are fixed in the
     * constructor.
     */
    private final String indexedTable;
    private final String indexedColumn;
    /**
     * Does the actual searching; most methods below only forward to it.
     */
    private final MolSetSearch molSetSearch;

    private ConnectionHandler connectionHandler;
    private String structureTable;
    /**
     * Built lazily by getTargetCollection or set from outside; it lives across searches.
     */
    private CurrentTargetCollection targetCollection;
    /**
     * True only for a collection getTargetCollection built, and only such a collection is closed
     * by setStructureTable and close.
     */
    private boolean ownTargetCollection;
    private GeneralProgressiveResultHandler progressiveResultHandler;
    /**
     * Error of the last searchCore or one set by setErrorAndStopProgressive; cleared at the start
     * of searchCore and by cleanResults.
     */
    private Throwable exception;
    /**
     * Null means no list is held, so getResultCount asks molSetSearch instead.
     */
    private List<ResultContext> results;

    /**
     * @param infoLogger receives information on the search
     * @param timer the time limit of the search
     */
    public SimpleJChemSearch(Logger infoLogger, Timer timer) {
        // Null index table and column select the plain structure-table path.
        this(infoLogger, null, null, timer);
    }

    /**
     * @param infoLogger receives information on the search
     * @param indexedTable the table whose column is indexed, or null for a structure table
     * @param indexedColumn the indexed column, or null
     * @param timer the time limit of the search
     */
    public SimpleJChemSearch(Logger infoLogger, String indexedTable, String indexedColumn,
            Timer timer) {
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        this.molSetSearch = new MolSetSearch(infoLogger);
        // The time limit is kept by molSetSearch, not here.
        setTimer(timer);
    }

    @Override
    public SearchCoreReturnedValue searchCore(DistributedSearchParameters params)
            throws PersistenceException, SQLException, DatabaseSearchException, IOException,
            InterruptedException {
        // Reset so that a failure or hit list of the previous search is never returned for this
        // one.
        exception = null;
        results = null;
        JChemSearchOptions options = params.getJChemSearchOptions();
        CurrentTargetCollection collection = getTargetCollection(options);
        // the filter lists restrict the targets themselves, so progressive hits and non-hits
        // keep to them as well
        IntVector ids = params.getFilterIdList();
        IntVector notIds = params.getFilterIdNotList();
        byte[][] rowIds = params.getFilterRowIdList();
        // With no lists the collection is searched as is; otherwise CdIdAcceptor takes the id and
        // not-id lists (either may be null), and a RowIdAcceptor is added only when row ids are
        // given.
        molSetSearch.setTargetCollection(ids == null && notIds == null && rowIds == null ? collection
                : new FilteredTargetCollection(new TargetCollectionFilter(new CdIdAcceptor(ids, notIds),
                        rowIds == null ? null : new RowIdAcceptor(rowIds)), collection));
        molSetSearch.setSearchOptions(options);
        molSetSearch.setRunMode(params.getRunMode());
        // A count of 0 or less leaves the thread count molSetSearch already has.
        if (params.getNumberOfProcessingThreadsEffectiveScreen() > 0) {
            molSetSearch.setNumberOfProcessingThreads(params.getNumberOfProcessingThreadsEffectiveScreen());
        }
        // The collection brings up to date, if needed, the data MolSetSearch.getNeededData reports
        // for these options before the run reads it.
        collection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(options));
        try {
            molSetSearch.run();
        } catch (IOException | DatabaseSearchException | PersistenceException | RuntimeException e) {
            exception = e;
        }
        // An error the search recorded itself is used only when none was caught.
        if (exception == null) {
            exception = molSetSearch.getException();
        }
        List<ResultContext> hits = molSetSearch.getResults();
        // Null hits become an empty list; for example, a run that fails before any hit returns an
        // empty list with its exception.
        results = hits == null ? Collections.<ResultContext>emptyList() : hits;
        return new SearchCoreReturnedValue(results, exception);
    }

    /**
     * The collection set from outside, or one made on the structure table with its cache.
     */
    private CurrentTargetCollection getTargetCollection(JChemSearchOptions options)
            throws PersistenceException, SQLException, DatabaseSearchException {
        if (targetCollection == null) {
            // Without an outside collection both the handler and the table are needed to build
            // one.
            if (connectionHandler == null || structureTable == null) {
                throw new IllegalArgumentException("Connection handler and structure table must be set.");
            }
            StructureCollection sc = indexedTable == null
                    ? PersistenceObjectFactory.createStructureCollection(connectionHandler, structureTable)
                    : PersistenceObjectFactory.createStructureCollection(connectionHandler,
                            structureTable, indexedTable, indexedColumn);
            CurrentTargetCollection collection = indexedTable == null
                    ? MolSetSearchFactory.createTargetCollection(connectionHandler, sc)
                    : MolSetSearchFactory.createTargetCollectionOnCartridgeTable(connectionHandler,
                            sc, indexedTable, indexedColumn);
            // The cache is made with the registration flag of the first search's options; later
            // searches reuse it whatever their options say.
            JChemCache cache = MolSetSearchFactory.createJChemCache(connectionHandler,
                    collection.getMetaData(), indexedTable, indexedColumn,
                    options.isCacheRegistrationNeeded());
            collection.setJChemCache(cache);
            targetCollection = collection;
            // Marks the collection as built here, so setStructureTable and close may close it.
            ownTargetCollection = true;
        }
        return targetCollection;
    }

    /**
     * Hit fetching and cache figures go through this check and fail with IllegalStateException
     * until a search has built a collection or one was set.
     */
    private CurrentTargetCollection requireTargetCollection() {
        if (targetCollection == null) {
            throw new IllegalStateException("No search has been run on a table yet.");
        }
        return targetCollection;
    }

    @Override
    public void searchIsEmpty() {
        // Used when the search is known to find nothing: the empty list makes getResultCount
        // return 0, and stopping the handler ends any wait for progressive hits.
        molSetSearch.cleanResults();
        results = Collections.emptyList();
        if (progressiveResultHandler != null) {
            progressiveResultHandler.stop();
        }
    }

    @Override
    public void dispose() {
        // Only the running search is stopped; the collection stays open until close.
        molSetSearch.stop();
    }

    @Override
    public Throwable getException() {
        // An error kept here comes first, then one molSetSearch holds.
        return exception != null ? exception : molSetSearch.getException();
    }

    @Override
    public String getQueryStructure() {
        return molSetSearch.getQueryStructure();
    }

    @Override
    public Molecule getQueryMol() {
        return molSetSearch.getQueryMolecule();
    }

    @Override
    public int[] getQueryFingerprint() {
        return molSetSearch.getQueryFingerprint();
    }

    @Override
    public void setQueryStructure(String query) {
        molSetSearch.setQueryStructure(query);
    }

    @Override
    public void setQueryStructure(Molecule mol) {
        molSetSearch.setQueryStructure(mol);
    }

    @Override
    public void setQueryFingerprint(int[] fp) {
        molSetSearch.setQueryFingerprint(fp);
    }

    @Override
    public int getNumberOfProcessingThreads() {
        return molSetSearch.getNumberOfProcessingThreads();
    }

    @Override
    public void cleanResults() {
        molSetSearch.cleanResults();
        results = null;
        exception = null;
    }

    @Override
    public String getProgressMessage() {
        return molSetSearch.getProgressMessage();
    }

    @Override
    public void setProgressMessage(String message) {
        molSetSearch.setProgressMessage(message);
    }

    @Override
    public int getResultCount() {
        // After searchCore or searchIsEmpty this is the size of the kept list; after cleanResults
        // or before any search it is the live count of molSetSearch.
        return results != null ? results.size() : molSetSearch.getResultCount();
    }

    @Override
    public boolean isMaxResultCountReached() {
        return molSetSearch.isMaxResultCountReached();
    }

    @Override
    public boolean isMaxTimeReached() {
        return molSetSearch.isMaxTimeReached();
    }

    @Override
    public int getScreenedCount() {
        return molSetSearch.getScreenedCount();
    }

    @Override
    public int getScreenedCountUnique() {
        return molSetSearch.getScreenedCountUnique();
    }

    @Override
    public int getScreenedCountTotal() {
        return molSetSearch.getScreenedCountTotal();
    }

    @Override
    public int[] getScreenedResults() {
        return molSetSearch.getScreenedResults();
    }

    @Override
    public long getScreeningTime() {
        return molSetSearch.getScreeningTime();
    }

    @Override
    public long getFirstHitTime() {
        return molSetSearch.getFirstHitTime();
    }

    @Override
    public long getSearchTime() {
        return molSetSearch.getSearchTime();
    }

    @Override
    public boolean isTargetMarkush() {
        return molSetSearch.isTargetMarkush();
    }

    @Override
    public int getEnumerationCount() {
        return molSetSearch.getEnumerationCount();
    }

    @Override
    public boolean isLicensed() {
        return molSetSearch.isLicensed();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        molSetSearch.setLicenseEnvironment(env);
    }

    @Override
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws MolFormatException, SearchException, PersistenceException {
        return molSetSearch.getHitsAsRgDecomp(requireTargetCollection(), hits, attachmentType);
    }

    @Override
    public Molecule[] getHitsAsMolecules(int[] hitIds, HitColoringAndAlignmentOptions alignHits,
            List<String> propertyTypesToBeFetched, List<Object[]> extraInformation)
            throws IOException, SearchException, SupergraphException, PersistenceException {
        return molSetSearch.getHitsAsMolecules(requireTargetCollection(), hitIds, alignHits,
                propertyTypesToBeFetched, extraInformation);
    }

    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(JChemSearchOptions searchOptions, int[] hitIds,
            HitColoringAndAlignmentOptions alignHits, List<String> propertyTypesToBeFetched,
            List<Object[]> extraInformation, List<? super Molecule> molecules,
            List<byte[]> hitsExtraInformations) throws IOException, PersistenceException {
        return molSetSearch.getHitsAsHitDisplayTool(requireTargetCollection(), hitIds, alignHits,
                propertyTypesToBeFetched, extraInformation, molecules, hitsExtraInformations);
    }

    @Override
    public String getStorageInfo() {
        StringBuilder sb = new StringBuilder();
        // Gives an empty string when no collection exists yet.
        if (targetCollection != null) {
            targetCollection.printSearchInfo(sb);
        }
        return sb.toString();
    }

    @Override
    public void setInfoToStdError(boolean info) {
        molSetSearch.setInfoToStdError(info);
    }

    @Override
    public void setInfoToErrBuf(Appendable err) {
        molSetSearch.setInfoToErrBuf(err);
    }

    /**
     * Selects the table to search; a target collection made for the previous table is closed.
     */
    @Override
    public void setStructureTable(String structureTable) throws PersistenceException {
        // The same non-null name returns early, so the built collection and its cache stay; null
        // always passes on and resets the table.
        if (structureTable != null && structureTable.equals(this.structureTable)) {
            return;
        }
        this.structureTable = structureTable;
        // A collection set through setTargetCollection is neither closed nor dropped here, so
        // later searches still use it after the table changes.
        if (ownTargetCollection && targetCollection != null) {
            targetCollection.close();
            targetCollection = null;
            ownTargetCollection = false;
        }
    }

    @Override
    public void checkPreconditions() throws IllegalArgumentException {
        // A collection set from outside makes both the handler and the table unnecessary.
        if (targetCollection == null && connectionHandler == null) {
            throw new IllegalArgumentException("Connection handler is not set.");
        }
        if (targetCollection == null && structureTable == null) {
            throw new IllegalArgumentException("Structure table is not set.");
        }
    }

    @Override
    public void setConnectionHandler(ConnectionHandler conh) {
        this.connectionHandler = conh;
        // The existing collection gets the new handler too, so its later reads use it.
        if (targetCollection != null) {
            targetCollection.setConnectionHandler(conh);
        }
    }

    @Override
    public String getCacheError() {
        // Null when no collection exists, so there is nothing to report.
        return targetCollection == null ? null : targetCollection.getCacheError();
    }

    @Override
    public void close() throws PersistenceException {
        // A collection set from outside is left open and kept.
        if (ownTargetCollection && targetCollection != null) {
            targetCollection.close();
            if (ownTargetCollection) {
                targetCollection = null;
                ownTargetCollection = false;
            }
        }
    }

    @Override
    public long getCacheLoadTime() throws PersistenceException {
        return requireTargetCollection().getCacheLoadTime();
    }

    @Override
    public double getCacheSizeEstimate() throws PersistenceException {
        return requireTargetCollection().getCacheSizeEstimate();
    }

    @Override
    public double getCacheSize() throws PersistenceException {
        return requireTargetCollection().getCacheSize();
    }

    @Override
    public void setTimer(Timer timer) {
        molSetSearch.setTimer(timer);
    }

    /**
     * Searches the given collection instead of one made on the structure table.
     */
    @Override
    public void setTargetCollection(CurrentTargetCollection targetCollection) {
        // Its owner closes it: close and setStructureTable leave a collection set this way open.
        this.targetCollection = targetCollection;
        this.ownTargetCollection = false;
    }

    @Override
    public void setErrorAndStopProgressive(Throwable e) {
        // The error also reaches the progressive handler, so a consumer waiting on hits receives
        // it.
        exception = e;
        if (progressiveResultHandler != null) {
            progressiveResultHandler.setError(e);
        }
    }

    @Override
    public int getNextHit() throws InterruptedException {
        // Progressive hit calls fail with IllegalStateException until setProgressiveResultHandler
        // was called.
        return requireHandler().getNextHit();
    }

    @Override
    public boolean hasMoreHits() throws InterruptedException {
        return requireHandler().hasMoreHits();
    }

    @Override
    public int[] getAvailableNewHits(int maxHits) throws DatabaseSearchException, InterruptedException {
        return requireHandler().getAvailableNewHits(maxHits);
    }

    @Override
    public List<byte[]> getAvailableExtraInformation(int maxAmount)
            throws DatabaseSearchException, InterruptedException {
        return requireHandler().getAvailableNewExtraInformationArray(maxAmount);
    }

    private GeneralProgressiveResultHandler requireHandler() {
        if (progressiveResultHandler == null) {
            throw new IllegalStateException("No progressive search was started.");
        }
        return progressiveResultHandler;
    }

    @Override
    public void setProgressiveResultHandler(GeneralProgressiveResultHandler handler) {
        // Kept here as well as in molSetSearch so that searchIsEmpty and
        // setErrorAndStopProgressive can reach the handler.
        this.progressiveResultHandler = handler;
        molSetSearch.setProgressiveResultHandler(handler);
    }
}
