/*
 * Runs a structure search across remote nodes by handing each step to a DistributedNodes instance,
 * keyed by a search id. searchCore or searchIsEmpty assigns the id, and until one of them does,
 * every getter that needs the id blocks in IdGetter. The hit retrieval methods count the hits they
 * hand out against the maximum result count from the search options, and they trim or stop once it
 * is reached. After searchIsEmpty or cleanResults marks the search empty, the getters skip the
 * nodes and return zero, null or empty results. Many optional JChemSearchCore features throw
 * UnsupportedOperationException.
 */
package beldetia.jchem.db.distributed;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearchCore;
import beldetia.jchem.db.SearchCoreReturnedValue;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class DistributedJChemSearch implements JChemSearchCore {

    private final DistributedNodes distributedNodes;
    
    /**
     * Lets getters wait for the search id. The latch starts at one, so getId blocks until the
     * first setId, and after that it returns the latest id at once.
     */
    private static class IdGetter {

        private int id;
        private final CountDownLatch latch = new CountDownLatch(1);

        public void setId(int id) {
            this.id = id;
            latch.countDown();
        }

        public int getId() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait gives -1 in place of a real id.
                return -1;
            }
            return id;
        }

        private IdGetter() {
        }

    }
    private final IdGetter idGetter;

    /**
     * Static, so ids are unique across all instances in this JVM; incrementAndGet makes the first
     * id 1.
     */
    private static final AtomicInteger nextSearchId = new AtomicInteger();

    private String queryStructure;
    private Molecule queryMol;
    private int[] queryFp;

    /**
     * Set only by searchCore; setErrorAndStopProgressive asks the nodes to stop only once this is
     * true.
     */
    private boolean searchStarted;
    
    /**
     * When true, node calls are skipped. searchIsEmpty and cleanResults set it, and searchCore
     * resets it.
     */
    private boolean searchIsEmpty;
    
    /**
     * A value of 0 means no limit. currentResultCount counts the hits handed out since the last
     * searchCore or cleanResults.
     */
    private int maxResultCount;
    private int currentResultCount;

    public DistributedJChemSearch(DistributedNodes distributedNodes) {
        this.distributedNodes = distributedNodes;
        this.idGetter = new IdGetter();
        this.searchStarted = false;
        
        this.searchIsEmpty = false;

        maxResultCount = 0;
        currentResultCount = 0;
    }

    /**
     * The order matters: start the search on the nodes, publish the id to waiting threads, then
     * block until completion and fetch the results.
     */
    @Override
    public SearchCoreReturnedValue searchCore(DistributedSearchParameters searchParameters)
            throws PersistenceException, SQLException, DatabaseSearchException, IOException,
                   InterruptedException {
        searchStarted = true;
        searchIsEmpty = false;
        
        maxResultCount = searchParameters.getJChemSearchOptions().getMaxResultCount();
        currentResultCount = 0;
        
        // Each call takes a fresh id, so reusing this instance never addresses node state left by
        // an earlier search.
        final int id = nextSearchId.incrementAndGet();

        try {
            distributedNodes.startSearchOnNodes(id, searchParameters);
        } finally {
            // Done in finally so that threads blocked in IdGetter.getId are released even if
            // starting the search on the nodes throws.
            idGetter.setId(id);
        }

        // Threads waiting for the id were already released above, so they can read progressive
        // hits while this call blocks until the nodes finish.
        distributedNodes.waitUntilSearchComplete(id);
        return distributedNodes.getResults(id);
    }

    @Override
    public void dispose() throws SQLException, IOException, DatabaseSearchException {
        // Waits for the id, then releases node resources only for a non-empty search.
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            distributedNodes.dispose(id);
        }
    }

    @Override
    public Throwable getException() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public String getQueryStructure() {
        return queryStructure;
    }

    @Override
    public void setQueryStructure(String queryStructure) {
        // Each query setter clears the other two query forms, so only the form given last is kept.
        this.queryStructure = queryStructure;
        queryMol = null;
        queryFp = null;
    }

    @Override
    public void setQueryStructure(Molecule queryMol) {
        queryStructure = null;
        this.queryMol = queryMol;
        queryFp = null;
    }

    @Override
    public void setQueryFingerprint(int[] queryFp) {
        queryStructure = null;
        queryMol = null;
        this.queryFp = queryFp;
    }

    @Override
    public int getNumberOfProcessingThreads() {
        // Like the other statistics getters below, this blocks until an id exists and reports 0
        // for an empty search.
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getNumberOfProcessingThreads(id);
        }else{
            return 0;
        }
    }

    @Override
    public void cleanResults() {
        // Marks the search empty and resets the counters without telling the nodes.
        searchIsEmpty = true;
        maxResultCount = 0;
        currentResultCount = 0;
    }

    @Override
    public String getProgressMessage() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public void setProgressMessage(String progressMessage) {
    }

    @Override
    public int getResultCount() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public boolean isMaxResultCountReached() {
        // With maxResultCount 0 this is always false. For example, a limit of 10 with 10 hits
        // handed out gives true.
        return maxResultCount!=0 && currentResultCount >= maxResultCount;
    }

    @Override
    public boolean isMaxTimeReached() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public int getScreenedCount() {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getScreenedCount(id);
        }else{
            return 0;
        }
    }

    @Override
    public int getScreenedCountUnique() {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getScreenedCountUnique(id);
        }else{
            return 0;
        }
    }

    @Override
    public int getScreenedCountTotal() {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getScreenedCountTotal(id);
        }else{
            return 0;
        }
    }

    @Override
    public int[] getScreenedResults() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public long getScreeningTime() {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getScreeningTime(id);
        }else{
            return 0;
        }
    }

    @Override
    public long getFirstHitTime() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public long getSearchTime() {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            return distributedNodes.getSearchTime(id);
        }else{
            return 0;
        }
    }

    @Override
    public boolean isTargetMarkush() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public int getEnumerationCount() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public boolean isLicensed() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public void setLicenseEnvironment(String env) {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws MolFormatException, SearchException, PersistenceException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws IOException, SearchException, SupergraphException,
                   DatabaseSearchException, SQLException {
        final int id = idGetter.getId();
        if (!searchIsEmpty){
            Molecule[] molecules;
            molecules = distributedNodes.getHitsAsMolecules(
                    id, idList, options, dataFieldNames, dataFieldValues);
            // The node state for this search is disposed right after the molecules are fetched.
            distributedNodes.dispose(id);
            return molecules;
        }else{
            // An empty search yields null rather than an empty array.
            return null;
        }
    }

    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(JChemSearchOptions searchOptions, int[] idList,
            HitColoringAndAlignmentOptions options, List<String> dataFieldNames,
            List<Object[]> dataFieldValues, List<? super Molecule> molecules, List<byte[]> sources)
            throws IOException, SearchException, SupergraphException,
                   DatabaseSearchException, PersistenceException, SQLException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public String getStorageInfo() {
        return null;
    }

    @Override
    public void setInfoToStdError(boolean enable) {

    }

    @Override
    public void setInfoToErrBuf(Appendable buf) {

    }

    @Override
    public void setStructureTable(String structureTable) throws PersistenceException {

    }

    @Override
    public void checkPreconditions() throws IllegalArgumentException, SQLException {

    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {

    }

    @Override
    public String getCacheError() {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public void close() throws PersistenceException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public long getCacheLoadTime() throws IllegalStateException, PersistenceException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public double getCacheSizeEstimate() throws IllegalStateException, PersistenceException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public double getCacheSize() throws IllegalStateException, PersistenceException {
        throw new UnsupportedOperationException("Not supported option yet.");
    }

    @Override
    public void setTimer(Timer timer) {

    }

    @Override
    public void setTargetCollection(CurrentTargetCollection collection) {
        throw new UnsupportedOperationException("Target collection can't be set in distributed search.");
    }

    @Override
    public Molecule getQueryMol() {
        return queryMol;
    }

    @Override
    public int[] getQueryFingerprint() {
        return queryFp;
    }

    @Override
    public void setErrorAndStopProgressive(Throwable error) {
        // Any exception while stopping is swallowed, so this method never throws.
        try {
            if (searchStarted) {
                // getId may wait here until searchCore has published the id.
                distributedNodes.stopSearch(idGetter.getId());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public int getNextHit()
            throws InterruptedException {
        final int id = idGetter.getId();
        // Throws NoSuchElementException rather than returning a sentinel once the search is empty
        // or the limit is reached, so callers check hasMoreHits first.
        if (!searchIsEmpty && !isMaxResultCountReached()){
            final int hit = distributedNodes.getNextHit(id);
            // Every hit returned counts toward maxResultCount.
            ++currentResultCount;
            return hit;
        }else{
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasMoreHits()
            throws InterruptedException {
        final int id = idGetter.getId();
        if (!searchIsEmpty && !isMaxResultCountReached()){
            // Once the limit is reached this reports false even if the nodes still hold hits.
            return distributedNodes.hasMoreHits(id);
        }
        return false;
    }

    @Override
    public int[] getAvailableNewHits(int arraySize)
            throws DatabaseSearchException, InterruptedException {
        final int id = idGetter.getId();
        if (!searchIsEmpty && !isMaxResultCountReached()){
            int[] newHits = distributedNodes.getAvailableNewHits(id, arraySize);
            currentResultCount += newHits.length;
            // Trims the batch to the hits still allowed. For example, with a limit of 10, 8 hits
            // already handed out and 5 new ones, currentResultCount becomes 13, so 5 - (13 - 10) =
            // 2 hits are returned. The counter stays at 13, which keeps isMaxResultCountReached
            // true.
            if (maxResultCount != 0 && currentResultCount > maxResultCount) { // maxResultCount=0 means there is no result count limit
                int validMaxHitCount = newHits.length - (currentResultCount - maxResultCount);
                int[] returnedHits = new int[validMaxHitCount];
                System.arraycopy(newHits, 0, returnedHits, 0, validMaxHitCount);
                newHits = returnedHits;
            }
            return newHits;
        } else {
            // A fresh zero-length array is returned when nothing may be read.
            return new int[0];
        }
    }

    @Override
    public void searchIsEmpty() {
        searchIsEmpty = true;
        // Takes a new id only to release threads waiting in IdGetter; no search is started for it,
        // and the empty flag keeps later calls away from the nodes.
        final int id = nextSearchId.incrementAndGet();
        idGetter.setId(id);
    }

    @Override
    public List<byte[]> getAvailableExtraInformation(int arraySize)
            throws DatabaseSearchException, InterruptedException {
        final int id = idGetter.getId();
        if (!searchIsEmpty && !isMaxResultCountReached()){
            List<byte[]> newHits = distributedNodes.getAvailableExtraInformation(id, arraySize);
            currentResultCount += newHits.size();
            // Same trimming as in getAvailableNewHits, counting one byte array per hit.
            if (maxResultCount != 0 && currentResultCount > maxResultCount) { // maxResultCount=0 means there is no result count limit
                int validMaxHitCount = newHits.size() - (currentResultCount - maxResultCount);
                List<byte[]> returnedHits = new ArrayList<byte[]>();
                for (int i = 0; i < validMaxHitCount; i++) {
                    returnedHits.add(newHits.get(i));
                }
                newHits = returnedHits;
            }
            return newHits;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void setProgressiveResultHandler(GeneralProgressiveResultHandler resultHandler) {

    }
}
