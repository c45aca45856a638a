/*
 * Provides, as a single enum instance, the node-side steps of a distributed search and the reduce
 * steps that merge the nodes' answers. On a node, startSearchOnNodes builds a JChemSearch from
 * DistributedSearchParameters and runs it; getAvailableNewHits, isRunning, getResults and
 * getHitsAsMolecules then read that same object, and stopSearch or dispose clear its running flag.
 * The reduce methods take the per-node answers indexed by node: hits and extra information are
 * appended, running flags are OR-ed, result contexts are concatenated keeping the first exception,
 * and hit molecules are merged slot by slot. clearUpdateLogTable separately marks and then deletes
 * the cache update-log entries of one table.
 */
package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search services executed on the database nodes, and the reduce steps that combine their results.
 *
 */
public enum NodeServices {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(NodeServices.class.getName());
    public static final int RECORD_LIST_MAX_SIZE = 100;

    /**
     * Starts the search on the presently connected database node.
     *
     */
    public JChemSearch startSearchOnNodes(CurrentTargetCollection targetCollection, DistributedSearchParameters searchParameters)
            throws IOException, DatabaseSearchException, SQLException {
        // A non-null index table selects cartridge mode, which uses the index table and column
        // constructor.
        boolean cartridgeMode = searchParameters.getIndexTable() != null;
        JChemSearch jChemSearch;

        //core JChemSearch object is created
        if (cartridgeMode) {
            jChemSearch = new JChemSearch(searchParameters.getIndexTable(), searchParameters.getIndexColumn());
        } else {
            jChemSearch = new JChemSearch();
        }
        // The target collection is set before the options are copied and the search is run.
        jChemSearch.setTargetCollection(targetCollection);

        //users search options are set for the JChemSearch.
        DistributedSearchParameters.setupJChemSearch(jChemSearch, searchParameters);

        //actual search.
        jChemSearch.run();
        // The returned object is the handle later passed to getAvailableNewHits, isRunning,
        // getResults, getHitsAsMolecules, stopSearch and dispose.
        return jChemSearch;
    }

    /**
     *
     * Retrieves hits from {@code jChemSearch} that haven't been fetched (with {@link #getAvailableNewHits(JChemSearch) getAvailableNewHits})
     * during the previous calls.
     * 
     */
    public AvailableHitsOnNode getAvailableNewHits(JChemSearch jChemSearch)
            throws InterruptedException, DatabaseSearchException {
        if (jChemSearch == null) {
            return null;
        }

        AvailableHitsOnNode availableHitsOnNode = new AvailableHitsOnNode();

        // The running flag is read before the hits are taken; once a node reports false the
        // reducers stop polling it, so the hits fetched here are its last ones collected.
        availableHitsOnNode.setRunning(jChemSearch.isRunning());
        availableHitsOnNode.setHits(jChemSearch.getAvailableNewHits(0));
        // The list of byte arrays is turned into a two-dimensional array for the transfer object.
        availableHitsOnNode.setExtraInformation(jChemSearch.getAvailableExtraInformation(0).toArray(new byte[0][]));

        return availableHitsOnNode;
    }

    /**
     * 
     * @return true, if and only if there is at least one node whose index search
     * has not yet finished (i.e. its {@code availableHitsOnNode.isRunning()} is true).
     */
    public boolean reduceAvailableNewHits(
            boolean[] nodeCheckNeeded,
            IntVector hits,
            AvailableHitsOnNode[] availableHitsOnNodes) throws InterruptedException, DatabaseSearchException {

        // Example: nodeCheckNeeded {true, true}, node 0 running with hits [3, 5], node 1 finished
        // with [7]; hits gains 3, 5, 7, the flags become {true, false} and true is returned, so
        // node 1 is skipped on later calls.
        boolean isRunning = false;

        for (int i = 0; i < availableHitsOnNodes.length; i++) {
            AvailableHitsOnNode availableHitsOnNode = availableHitsOnNodes[i];
            // Null answers are skipped without touching their flag; nodeCheckNeeded must be at
            // least as long as the answer array.
            if (availableHitsOnNode != null && nodeCheckNeeded[i]) {
                if (availableHitsOnNode.isRunning()) {
                    isRunning = true;
                } else {
                    //not need to check a node whose index search has completed.
                    nodeCheckNeeded[i] = false;
                }
                // A node that has just reported finished still has its last hits added in this
                // round.
                int[] newHits = availableHitsOnNode.getHits();
                hits.addAll(newHits);
            }
        }

        return isRunning;
    }

    /**
     * 
     * @return true, if and only if there is at least one node whose index search
     * has not yet finished (i.e. its {@code availableHitsOnNode.isRunning()} is true).
     */
    public boolean reduceAvailableExtraInformation(
            boolean[] nodeCheckNeeded,
            List<byte[]> hits,
            AvailableHitsOnNode[] availableHitsOnNodes) throws InterruptedException, DatabaseSearchException {

        boolean isRunning = false;

        for (int i = 0; i < availableHitsOnNodes.length; i++) {
            AvailableHitsOnNode availableHitsOnNode = availableHitsOnNodes[i];
            // Uses the same flag-clearing rule as reduceAvailableNewHits, so if both are called
            // with one array, the second skips nodes the first has already marked finished.
            if (availableHitsOnNode != null && nodeCheckNeeded[i]) {
                if (availableHitsOnNode.isRunning()) {
                    isRunning = true;
                } else {
                    //not need to check a node whose index search has completed.
                    nodeCheckNeeded[i] = false;
                }
                byte[][] newHits = availableHitsOnNode.getExtraInformation();
                hits.addAll(Arrays.asList(newHits));
            }
        }

        return isRunning;
    }

    public void dispose(JChemSearch jChemSearch)
            throws SQLException, IOException, DatabaseSearchException {
        if (jChemSearch != null) {
            // Only clears the running flag, exactly as stopSearch does.
            jChemSearch.setRunning(false);
        }
    }

    public boolean isRunning(JChemSearch jChemSearch) {
        if (jChemSearch == null) {
            return false;
        }
        return jChemSearch.isRunning();
    }

    public boolean reduceIsRunning(List<Boolean> nodeIsRunningList) {

        for (Boolean nodeIsRunning : nodeIsRunningList) {
            // A null entry counts as not running.
            if (nodeIsRunning != null && nodeIsRunning) {
                return true;
            }
        }

        return false;
    }

    public ResultOnNode getResults(JChemSearch jChemSearch) {
        if (jChemSearch == null) {
            // A null search yields an empty context list rather than null, because reduceResults
            // calls addAll on each node's list without a null check.
            ResultOnNode resultOnNode = new ResultOnNode();
            resultOnNode.setResultContexts(Collections.emptyList());
            resultOnNode.setException(null);
            return resultOnNode;
        }

        SearchCoreReturnedValue searchCoreReturnedValue = jChemSearch.getResultContext();

        ResultOnNode resultOnNode = new ResultOnNode();
        List<ResultContext> resultContextList = new ArrayList<ResultContext>();
        for (ResultContext iSContext : searchCoreReturnedValue.getResults()) {
            // Each context from the search is passed through ContextFactory.createResultContext
            // before being stored.
            resultContextList.add(ContextFactory.createResultContext(iSContext));
        }
        resultOnNode.setResultContexts(resultContextList);
        resultOnNode.setException(searchCoreReturnedValue.getException());
        return resultOnNode;
    }

    public SearchCoreReturnedValue reduceResults(List<ResultOnNode> resultOnNodeList) {

        List<ResultContext> searchContext = new ArrayList<ResultContext>();
        Throwable exception = null;
        for (ResultOnNode resultOnNode : resultOnNodeList) {
            List<ResultContext> contextsOnNode = resultOnNode.getResultContexts();
            searchContext.addAll(contextsOnNode);
            // Only the first non-null exception in list order is kept; for nodes failing with E1
            // then E2, the result carries E1 and E2 is dropped.
            if (exception == null) {
                exception = resultOnNode.getException();
            }
        }
        return new SearchCoreReturnedValue(searchContext, exception);
    }

    public void stopSearch(JChemSearch jChemSearch)
            throws SQLException, IOException, DatabaseSearchException {
        if (jChemSearch != null) {
            jChemSearch.setRunning(false);
        }
    }

    public HitDisplayResultOnNode getHitsAsMolecules(
            JChemSearch jChemSearch,
            int[] idList,
            HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames)
            throws SQLException, IOException, SearchException, SupergraphException, DatabaseSearchException {
        if (jChemSearch == null) {
            // Returns null here, unlike getResults; reduceHitsAsMolecules skips null entries.
            return null;
        }
        List<Object[]> dataFieldValues = new ArrayList<Object[]>();
        // dataFieldValues is filled by getHitsAsMolecules as an output list and sent back with the
        // molecules.
        Molecule[] molecules = jChemSearch.getHitsAsMolecules(idList, options, dataFieldNames, dataFieldValues);
        HitDisplayResultOnNode hitDisplayResultOnNode = new HitDisplayResultOnNode(molecules, dataFieldValues);
        return hitDisplayResultOnNode;
    }

    public Molecule[] reduceHitsAsMolecules(
            List<HitDisplayResultOnNode> hitDisplayResultOnNodeList,
            int[] idList,
            HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames,
            List<Object[]> dataFieldValues) {
        // Slots follow idList positions, and a slot keeps the first non-null molecule any node
        // gives: with three ids, node A [m1, null, null] and node B [null, m2, null] give [m1, m2,
        // null].
        Molecule[] molecules = new Molecule[idList.length];

        for (HitDisplayResultOnNode hitDisplayResultOnNode : hitDisplayResultOnNodeList) {
            if (hitDisplayResultOnNode == null) {
                continue;
            }
            if (dataFieldNames != null) {
                // dataFieldValues must already hold at least as many entries as each node's list,
                // since dfFull.next() is called once per new value; a slot, once set to a non-null
                // value, is never overwritten.
                ListIterator<Object[]> dfFull = dataFieldValues.listIterator();
                ListIterator<Object[]> dfNew = hitDisplayResultOnNode.getDataFieldValues().listIterator();
                while (dfNew.hasNext()) {
                    Object[] newValue = dfNew.next();
                    Object[] oldValue = dfFull.next();
                    if (oldValue == null && newValue != null) {
                        dfFull.set(newValue);
                    }
                }
            }

            // Each node's molecule array must be at least idList.length long, because it is
            // indexed by the same positions.
            Molecule[] newMolecules = (Molecule[])hitDisplayResultOnNode.getMolecules();
            for (int i = 0; i < molecules.length; i++) {
                if (molecules[i] == null && newMolecules[i] != null) {
                    molecules[i] = newMolecules[i];
                }
            }
        }

        return molecules;
    }

    public void clearUpdateLogTable(
            ConnectionHandler conh, DistributedTableInfo distributedTableInfo, CacheUpdaterType cacheUpdaterType)
            throws PersistenceException, SQLException {
        // The level check skips building the message string when FINEST logging is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "update log clearance started, tableName=" + distributedTableInfo.getTableName());
        }
        // The updater is bound to this cache's ID and to both the table and its indexed table.
        CacheUpdater cult =
                cacheUpdaterType.createCacheUpdater(
                        conh,
                        CacheRegistrationUtil.getCacheID(),
                        distributedTableInfo.getTableName(),
                        distributedTableInfo.getIndexedTable());
        cult.markChanges(conh);
        // The marks are committed before deletion when auto-commit is off, so only entries marked
        // here are then removed.
        if (!conh.getConnection().getAutoCommit()) {
            conh.getConnection().commit();
        }
        cult.deleteMarkedChanges(conh);
        if (!conh.getConnection().getAutoCommit()) {
            conh.getConnection().commit();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "update log clearance finished, tableName=" + distributedTableInfo.getTableName());
        }
    }
}
