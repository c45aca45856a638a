/*
 * Declares the operations a coordinator uses to manage caches on remote search nodes and to run
 * searches on them. The cache methods take a connection handler factory and the user whose data
 * the cache reads. The search methods are all keyed by the searchId passed to startSearchOnNodes.
 * DistributedJChemSearch calls startSearchOnNodes, then waitUntilSearchComplete and getResults,
 * reads statistics and hits by that id, and finishes with dispose or stopSearch.
 */
package beldetia.jchem.db.distributed;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public interface DistributedNodes {

    void createCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo cacheReaderUser)
            throws Exception;

    void refreshCacheOnNodes(
            ConnectionHandlerFactory connectionHandlerFactory, UserInfo cacheReaderUser)
            throws Exception;

    public void addNewRecords(List<StructureRecord> newRecords, List<StructureRecord> oldRecords,
            int[] ids)
            throws Exception ;

    void deleteCacheOnNodes()
            throws Exception;

    void restartNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo cacheReaderUser,
            List<? extends SearchNode> searchNodes)
            throws Exception;

    /**
     * The caller picks the id rather than receiving one, so an implementation has to accept the
     * caller's id as the key for all later calls.
     */
    void startSearchOnNodes(
            int searchId, DistributedSearchParameters searchParameters)
            throws IOException, DatabaseSearchException, SQLException;

    SearchCoreReturnedValue getResults(int searchId)
            throws DatabaseSearchException;

    /**
     * DistributedJChemSearch calls this from its own dispose and right after getHitsAsMolecules,
     * so it can run once a search's hits have been read.
     */
    void dispose(int searchId)
            throws SQLException, IOException, DatabaseSearchException;

    int getNumberOfProcessingThreads(int searchId);

    void setNumberOfProcessingThreads(int searchId, int n);

    int getScreenedCount(int searchId);

    int getScreenedCountUnique(int searchId);

    int getScreenedCountTotal(int searchId);

    long getScreeningTime(int searchId);

    long getSearchTime(int searchId);

    Molecule[] getHitsAsMolecules(int searchId, int[] idList, HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws IOException, SearchException, SupergraphException, DatabaseSearchException, SQLException;

    void stopSearch(int searchId) throws SQLException, IOException, DatabaseSearchException;
    
    /**
     * DistributedJChemSearch counts each returned hit toward its result limit.
     */
    int getNextHit(int searchId) throws InterruptedException;

    boolean hasMoreHits(int searchId) throws InterruptedException;

    /**
     * DistributedJChemSearch trims the returned array to its own result limit, so the length
     * returned here may exceed what reaches its caller.
     */
    int[] getAvailableNewHits(int searchId, int arraySize) throws DatabaseSearchException, InterruptedException;

    boolean isRunning(int searchId) throws DatabaseSearchException;

    /**
     * DistributedJChemSearch.searchCore calls this before getResults, so results are fetched only
     * after completion.
     */
    void waitUntilSearchComplete(int searchId) throws InterruptedException;

    List<byte[]> getAvailableExtraInformation(int searchId, int arraySize) throws DatabaseSearchException, InterruptedException;

}
