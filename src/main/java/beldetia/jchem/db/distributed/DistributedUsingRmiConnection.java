/*
 * Spreads a structure table's cache and its searches over a fixed list of remote search nodes,
 * each paired with an id acceptor that decides which record ids it keeps. createCacheOnNodes and
 * refreshCacheOnNodes read the table or its update log and pass batches to
 * sendCacheChangesToNodes, which gives each node the records its acceptor accepts.
 * startSearchOnNodes records in runningSearches whether all nodes or one round-robin node take
 * part, and later calls for that search id ask only those nodes. Node calls run in parallel on the
 * executor, and executeAndWait gathers the replies in node order for NodeServices to merge or for
 * this class to sum.
 */
package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.StructureRecordRetrieverHelper;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.acceptor.ModuloAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.impl.sql.search.SqlOnlyTargetCollection;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * all parts of a search are divided between nodes
 */
public class DistributedUsingRmiConnection
        implements DistributedNodes {

    /**
     * All tracing here is at FINEST and guarded by isLoggable, so the message strings are only
     * built when that level is enabled.
     */
    private static final Logger logger = Logger.getLogger(DistributedUsingRmiConnection.class.getName());

    /**
     * Table being spread over the nodes; its name, indexed table, indexed column and cartridge
     * flag drive metadata creation, record reading and every node call.
     */
    private final DistributedTableInfo distributedTableInfo;

    /**
     * Properties table name passed to every connection handler created here and to node-side cache
     * creation.
     */
    private final String jchemPropertiesTableName;

    /**
     * One entry per node; the list index is the node id given to that node's acceptor at
     * construction, and restartNodes replaces entries in place so indexes never shift.
     */
    private final List<AvailableNode> allNodes;

    /**
     * Runs the per-node callables in parallel; either supplied by the caller or a cached thread
     * pool.
     */
    private final ExecutorService executor;

    /**
     * Index of the node that gets the next single-node search; startSearchOnNodes advances it
     * round robin, keeping it in 0 to allNodes.size()-1.
     */
    private int nextOneNodeSearchId;

    /**
     * Search id to the RunningSearch that records which nodes take part and which still run or
     * have new hits; an id with no entry makes isNodeUsed reject every node.
     */
    private final Map<Integer, RunningSearch> runningSearches;

    /**
     * Field list used for every record read, fetched on first use by createOrGetFieldNameList and
     * reused afterwards.
     */
    private List<String> fieldNameList;


    /**
     * Needs at least one node. Each node is paired with an acceptor built from the node count and
     * its position; the acceptor decides, in sendCacheChangesToNodes, which record ids the node
     * keeps. No remote call is made here; node caches come from createCacheOnNodes.
     */
    public DistributedUsingRmiConnection(List<? extends SearchNode> searchNodes, DistributedTableInfo distributedTableInfo, String jchemPropertiesTableName, ExecutorService executor) throws Exception {
        if (searchNodes == null || searchNodes.size() <= 0) {
            throw new IllegalArgumentException("No connections were set.");
        }

        this.allNodes = new ArrayList<AvailableNode>();

        int nodeCount = searchNodes.size();

        for (int nodeId = 0; nodeId < nodeCount; nodeId++) {
            SearchNode searchNode = searchNodes.get(nodeId);
            // With three nodes, the node at index 1 gets an acceptor built from (3, 1);
            // restartNodes hands the same acceptor to any node that later takes this slot.
            IdAcceptor idAcceptor = new ModuloAcceptor(nodeCount, nodeId);
            allNodes.add(new AvailableNode(searchNode, idAcceptor));
        }
        // A null executor is allowed; the cached thread pool creates threads as concurrent node
        // calls need them.
        if (executor == null){
        	executor = Executors.newCachedThreadPool();
        }
        this.executor = executor;
        this.nextOneNodeSearchId = 0;

        this.runningSearches = new HashMap<Integer, RunningSearch>();

        this.distributedTableInfo = distributedTableInfo;
        this.jchemPropertiesTableName = jchemPropertiesTableName;

    }

    /**
     * Pushes the two global switches, cache loading through a node-side connection and searching
     * through a connection, to every listed node in parallel and returns once all have answered. A
     * failure on any node is rethrown. createCacheOnNodes calls this first so each node already
     * has the mode when its cache is built.
     */
    private void setDistributedParametersOnNode(final List<AvailableNode> nodeList) throws Exception{
    	if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "set distributed parameters on node called, tableName= " + distributedTableInfo.getTableName());
        }
    	List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList){
        	callables.add(new Callable<Object>(){
                @Override
                public Object call() throws Exception {
                	if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "set distributed parameters on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }
                    node.getNodeAdmin().setDistributedParameters(DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes(), DistributedParameters.INSTANCE.isSearchUseConnection());
                	if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "set distributed parameters on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }
                	return null;
                }});
        }
        executeAndWait(callables);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "set distributed parameters on node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    /**
     * Stops at the first failure met in list order.
     */
    private <T> List<T> executeAndWait(List<Callable<T>> callables) throws  Exception{
        return executeAndWait(callables, false);
    }

    /**
     * Submits every non-null callable before waiting on any, so all node calls overlap, then waits
     * on them in list order. A null callable yields a null result in the same slot, keeping result
     * index equal to node index for callers that pass one entry per node. Without forceFinishAll
     * the first failure in list order is rethrown while later calls keep running; with it a failed
     * slot becomes null. Example: [a, null, b] with b failing and forceFinishAll true gives
     * [resultA, null, null].
     */
    private <T> List<T> executeAndWait(List<Callable<T>> callables, boolean forceFinishAll) throws  Exception{
        List<Future<T>> executedResults = new ArrayList<Future<T>>();
        for(Callable<T> callable : callables){
            if (callable == null){
                executedResults.add(null);
            } else {
                executedResults.add(executor.submit(callable));
            }
        }
        List<T> returnedValue = new ArrayList<T>();
        for(Future<T> future : executedResults){
            if (future == null){
                returnedValue.add(null);
            } else {
                T value;
                try {
                    // Blocks until this call ends; an exception thrown by the call arrives wrapped
                    // in an ExecutionException.
                    value = future.get();
                } catch (Exception e){
                    if (!forceFinishAll){
                        throw e;
                    }
                    value = null;
                }
                returnedValue.add(value);
            }
        }
        return returnedValue;
    }

    /**
     * Builds the cache on every node with the configured properties table name.
     */
    @Override
    public void createCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo) throws Exception {
        createCacheOnNodes(allNodes, connectionHandlerFactory, userInfo, jchemPropertiesTableName);
    }

    /**
     * Builds each listed node's cache in stages: parameters are pushed, each node runs a create
     * call in one of three modes, then loading follows. Without node-side loading, nodes that
     * answered true are filled with every table row streamed from here. Nodes that answered false,
     * in any mode, get the logged changes through refreshCacheOnNodes. The update log is cleared
     * last, and the connection handler is closed on every path.
     */
    public void createCacheOnNodes(final List<AvailableNode> nodeList, final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo, final String jchemPropertiesTableName) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "create and load cache on node called, tableName= " + distributedTableInfo.getTableName());
        }
        
        // Must run before the create calls, which take their mode from the same switches.
        setDistributedParametersOnNode(nodeList);

        ConnectionHandler conh = connectionHandlerFactory.createConnectionHandler(userInfo, jchemPropertiesTableName, DistributedUsingRmiConnection.class, "createCacheOnNodes-" + distributedTableInfo.getTableName());
        try {
            final CachedTargetCollectionMetaData metaData;
            // Cartridge mode only changes the flag passed to the metadata factory; both branches
            // wrap the result the same way.
            if (distributedTableInfo.isCartridgeMode()) {
                metaData = new CachedTargetCollectionMetaData(PersistenceObjectFactory.createStructureCollectionMetaData(conh, true, distributedTableInfo.getTableName()));
            } else {
                metaData = new CachedTargetCollectionMetaData(PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, distributedTableInfo.getTableName()));
            }
            // Fetched before any node is called, so a failure here stops the method before a node
            // cache is created.
            List<String> fields = createOrGetFieldNameList(conh);
            List<Callable< Boolean >> callables = new ArrayList<Callable< Boolean >>();
            for(final AvailableNode node : nodeList){
            	callables.add(new Callable<Boolean>(){
                    @Override
                    public Boolean call() throws Exception {
                    	boolean isLoaded;
                    	// The mode is chosen by the global switches: the node loads its own share
                    	// through its own connection, or it gets an empty cache that keeps a
                    	// connection, or an empty unconnected cache built from the metadata read
                    	// here. The returned flag decides what happens to the node afterwards.
                    	if (DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes()){
                    		if (logger.isLoggable(Level.FINEST)) {
	                            logger.log(Level.FINEST, "create and load cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                        }
	                        isLoaded = node.getNodeCache().createAndLoadCacheOnNode(node.getIdAcceptor(), distributedTableInfo, connectionHandlerFactory, userInfo, jchemPropertiesTableName);
	                        if (logger.isLoggable(Level.FINEST)) {
	                            logger.log(Level.FINEST, "create and load cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
	                        }
                    	} else {
                    		if (DistributedParameters.INSTANCE.isSearchUseConnection()){
	                    		if (logger.isLoggable(Level.FINEST)) {
	                                logger.log(Level.FINEST, "create empty connected cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                            }
	                    		isLoaded = node.getNodeCache().createEmptyConnectedCacheOnNode(node.getIdAcceptor(), distributedTableInfo, metaData, connectionHandlerFactory, userInfo, jchemPropertiesTableName);
	                    		if (logger.isLoggable(Level.FINEST)) {
		                            logger.log(Level.FINEST, "create empty connected cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
		                        }
                    		} else {
	                    		if (logger.isLoggable(Level.FINEST)) {
		                            logger.log(Level.FINEST, "create empty unconnected cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
		                        }
			                    isLoaded = node.getNodeCache().createEmptyUnconnectedCacheOnNode(node.getIdAcceptor(), distributedTableInfo, metaData);
		                    	if (logger.isLoggable(Level.FINEST)) {
		                            logger.log(Level.FINEST, "create empty unconnected cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
		                        }
                    		}
                    	}
                    	return isLoaded;
                    }
                });
            }
            // Replies come back in nodeList order, so results.get(i) belongs to nodeList.get(i).
            List<Boolean> results = executeAndWait(callables);
            // With node-side loading off, a true reply means the node holds an empty cache that
            // must be filled from this side.
            if (!DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes()){
            	List<AvailableNode> fullLoadNodes = new ArrayList<AvailableNode>();
	            for(int i=0; i<nodeList.size(); i++){
	            	if (results.get(i)){
	            		fullLoadNodes.add(nodeList.get(i));
	            	}
	            }
	            
	            if (fullLoadNodes.size()>0){
		            // The table is read once for all nodes needing a full load; each node keeps
		            // only the rows its acceptor accepts.
		            StructureRecordRetriever structureRecordRetriever = new SqlStructureRecordRetriever(conh, distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable());
		            
		            List<StructureRecord> insertRecords = new ArrayList<StructureRecord>();
		            CloseableExIterator<StructureRecord, PersistenceException> recordIterator = StructureCollectionHandler.getAllRecords(structureRecordRetriever, fields);
		            try{
				        while (recordIterator.hasNext()){
				            insertRecords.add(recordIterator.next());
				            // At most 100 rows are held here before they are sent: 250 rows go out
				            // as 100, 100, then the last 50 after the loop.
				            if(insertRecords.size()>=100){
				                sendCacheChangesToNodes(fullLoadNodes, insertRecords, null, null);
				                insertRecords.clear();
				            }
				        }
		            } finally {
		            	// Closed in finally, so a failed send still releases the iterator.
		            	recordIterator.close();
			        }
			        // Sends the remainder; if it is empty, no node accepts anything and
			        // sendCacheChangesToNodes makes no remote call.
			        sendCacheChangesToNodes(fullLoadNodes, insertRecords, null, null);
	            }
            }
            // A false reply, whatever the mode, means the node still needs the changes from the
            // update log.
            List<AvailableNode> refreshNodes = new ArrayList<AvailableNode>();
            for(int i=0; i<nodeList.size(); i++){
            	if (!results.get(i)){
            		refreshNodes.add(nodeList.get(i));
            	}
            }
            
            if (refreshNodes.size()>0){
            	refreshCacheOnNodes(refreshNodes, connectionHandlerFactory, userInfo);
            }
            
            // Runs only after every node has been loaded or refreshed.
            NodeServices.INSTANCE.clearUpdateLogTable(conh, distributedTableInfo, metaData.getCacheUpdaterType());
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "create and load cache on node finished, tableName= " + distributedTableInfo.getTableName());
            }
        } finally {
            connectionHandlerFactory.closeConnectionHandler(conh);
        }
    }

    /**
     * Not synchronized; the list fetched by the first successful call is returned by every later
     * call on this object.
     */
    private List<String> createOrGetFieldNameList(ConnectionHandler conh) throws PersistenceException {
        if (fieldNameList == null){
            fieldNameList = SqlOnlyTargetCollection.getFullFieldNameList(conh, distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable(),  distributedTableInfo.getIndexedColumn());
        }
        return fieldNameList;
    }

    @Override
    public void refreshCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo) throws Exception {
        refreshCacheOnNodes(allNodes, connectionHandlerFactory, userInfo);
    }

    /**
     * Reads the update log through a log-table cache updater: markChanges is committed, the marked
     * changes are read, and inserts, updates and deletes are sent to the listed nodes, each
     * keeping what its acceptor accepts. The marked changes are deleted and committed in finally
     * on every path, the early return included.
     */
    public void refreshCacheOnNodes(final List<AvailableNode> nodeList, final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo) throws Exception {
        ConnectionHandler conh = connectionHandlerFactory.createConnectionHandler(userInfo, jchemPropertiesTableName, DistributedUsingRmiConnection.class, "refreshCacheOnNodes-" + distributedTableInfo.getTableName());
        try{
            CacheUpdaterLogTable cult = (CacheUpdaterLogTable) CacheUpdaterType.UPDATE_LOG_TABLE_ALL_IN_CACHE.createCacheUpdater(conh, CacheRegistrationUtil.getCacheID(), distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable());
            StructureRecordRetriever sr = cult.getStructureRecordRetriever(conh);
            cult.markChanges(conh);
            conh.getConnection().commit();
            try {
                CacheChanges cacheChanges = cult.getChanges(conh);
                if (cacheChanges.isLoadAll() || cacheChanges.isLoadByComparingIDList()) {
                    // the log names no records, so the nodes load the table again
                    deleteCacheOnNodes(nodeList);
                    // createCacheOnNodes also clears the update log itself; the finally below
                    // still runs after this return.
                    createCacheOnNodes(nodeList, connectionHandlerFactory, userInfo, jchemPropertiesTableName);
                    return;
                }
                List<String> fields = createOrGetFieldNameList(conh);
                CloseableExIterator<StructureRecord, PersistenceException> insertIterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr, cacheChanges.getInserts(), fields);
                List<StructureRecord> insertRecords = new ArrayList<StructureRecord>();
                while (insertIterator.hasNext()){
                    insertRecords.add(insertIterator.next());
                    // Inserts go in batches of 100 with no updates or deletes; a remainder under
                    // 100 stays in insertRecords and joins the first update batch.
                    if(insertRecords.size()>=100){
                        sendCacheChangesToNodes(nodeList, insertRecords, null, null);
                        insertRecords.clear();
                    }
                }
                insertIterator.close();
                CloseableExIterator<StructureRecord, PersistenceException> updateIterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr, cacheChanges.getUpdates(), fields);
                List<StructureRecord> updateRecords = new ArrayList<StructureRecord>();
                while (updateIterator.hasNext()){
                    updateRecords.add(updateIterator.next());
                    // The batch size counts carried inserts too. Example: 130 inserts and 80
                    // updates are sent as 100 inserts, then 30 inserts with 70 updates, then the
                    // last 10 updates together with all deletes.
                    if(insertRecords.size()+updateRecords.size()>=100){
                        // An empty delete array here; sendCacheChangesToNodes treats it the same
                        // as null, as no deletes.
                        sendCacheChangesToNodes(nodeList, insertRecords, updateRecords, new int[0]);
                        insertRecords.clear();
                        updateRecords.clear();
                    }
                }
                updateIterator.close();
                // Deletes are plain ids and go out in one final call, without batching.
                int[] deleteRecords = cacheChanges.getDeletes().toArray();
                // Skipped when nothing is left, so no node is called for an empty change set.
                if (insertRecords.size()+updateRecords.size()+deleteRecords.length>0){
                    sendCacheChangesToNodes(nodeList, insertRecords, updateRecords, deleteRecords);
                }
            } finally {
                // Removes only what markChanges marked, whether sending succeeded or failed.
                cult.deleteMarkedChanges(conh);
                conh.getConnection().commit();
            }
        } finally {
            connectionHandlerFactory.closeConnectionHandler(conh);
        }
    }

    /**
     * Forwards caller-supplied changes to every node in one call, without batching; null lists or
     * a null array count as empty.
     */
    @Override
    public void addNewRecords(final List<StructureRecord> insertRecords, final List<StructureRecord> updateRecords,
                                 final int[] deleteRecords) throws Exception {
        sendCacheChangesToNodes(allNodes, insertRecords, updateRecords, deleteRecords);
    }

    /**
     * Every node gets the same lists and filters them on this side by its own acceptor, so a node
     * receives only the records whose ids it accepts. Nodes with nothing accepted are not called.
     * Waits for all nodes and rethrows the first failure in node order.
     */
    private void sendCacheChangesToNodes(final List<AvailableNode> nodeList, final List<StructureRecord> insertRecords,
                                         final List<StructureRecord> updateRecords,
                                         final int[] deleteRecords) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "send cache changes to node called, tableName= " + distributedTableInfo.getTableName());
        }
        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList){
        	callables.add(new Callable<Object>(){
                @Override
                public Object call() throws Exception {
                	IdAcceptor acceptor = node.getIdAcceptor();
                	List<StructureRecord> acceptedInsertRecords = new ArrayList<StructureRecord>();
                	if (insertRecords != null){
	                	for(StructureRecord insertRecord : insertRecords){
	                		if (acceptor.isAccepted(insertRecord.getId())){
	                			acceptedInsertRecords.add(insertRecord);
	                		}
	                	}
                	}
	                List<StructureRecord> acceptedUpdateRecords = new ArrayList<StructureRecord>();
	                if (updateRecords != null){
	                	for(StructureRecord updateRecord : updateRecords){
	                		if (acceptor.isAccepted(updateRecord.getId())){
	                			acceptedUpdateRecords.add(updateRecord);
	                		}
	                	}
	                }
	                IntVector acceptedDeleteRecords = new IntVector();
	                if (deleteRecords != null){
	                    for(int j=0; j<deleteRecords.length; j++){
	                        int deletedId = deleteRecords[j];
	                		if (acceptor.isAccepted(deletedId)){
	                			acceptedDeleteRecords.add(deletedId);
	                		}
	                	}
	                }
	                // A batch that falls wholly on other nodes costs this node no remote call.
	                if (acceptedInsertRecords.isEmpty() && acceptedUpdateRecords.isEmpty() && acceptedDeleteRecords.isEmpty()) {
	                	if (logger.isLoggable(Level.FINEST)) {
	                        logger.log(Level.FINEST, "refresh cache on node not called, empty change list, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                    }
	                } else {
	                	if (logger.isLoggable(Level.FINEST)) {
	                        logger.log(Level.FINEST, "refresh cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName()
	                        		+ ", insertRecord count: " + acceptedInsertRecords.size()
	                        		+ ", updateRecord count: " + acceptedUpdateRecords.size()
	                        		+ ", deleteRecord count: " + acceptedDeleteRecords.size());
	                    }
	                    // Accepted delete ids are turned into an int array for the remote call.
	                    node.getNodeCache().refreshCacheOnNode(distributedTableInfo, acceptedInsertRecords, acceptedUpdateRecords, acceptedDeleteRecords.toArray());
	                    if (logger.isLoggable(Level.FINEST)) {
	                        logger.log(Level.FINEST, "refresh cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                    }
	                }
	                return null;
                }
            });
        }
        executeAndWait(callables);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "send cache changes to node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    @Override
    public void deleteCacheOnNodes() throws Exception {
        deleteCacheOnNodes(allNodes);
    }

    /**
     * Deletes the table's cache on each listed node in parallel and returns when all have
     * finished; the first failure in list order is rethrown.
     */
    private void deleteCacheOnNodes(final List<AvailableNode> nodeList) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "delete cache on node called, tableName= " + distributedTableInfo.getTableName());
        }
        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList){
        	callables.add(new Callable<Object>(){
                @Override
                public Object call() throws Exception {
	        		if (logger.isLoggable(Level.FINEST)) {
	                    logger.log(Level.FINEST, "delete cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                }
	                node.getNodeCache().deleteCacheOnNode(distributedTableInfo);
	                if (logger.isLoggable(Level.FINEST)) {
	                    logger.log(Level.FINEST, "delete cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
	                }
	                return null;
                }
            });
        }
        executeAndWait(callables);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "delete cache on node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    @Override
    public void startSearchOnNodes(final int id, final DistributedSearchParameters searchParameters) throws IOException, DatabaseSearchException, SQLException {
    	if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "startSearchOnNodes called, search id= " + id + ", searchParameters= " + searchParameters);
        }
        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        // Both conditions are needed; otherwise every node starts the search.
        boolean onlyOneNodeNeeded = searchParameters.isOnlyOneNodeNeeded() && DistributedParameters.INSTANCE.isSearchUseConnection();
        
        for(int i=0; i<allNodes.size(); i++ ) {
        	// Skipped nodes get no null slot here, since the start replies are not used.
        	if(!onlyOneNodeNeeded || nextOneNodeSearchId == i){
        		final AvailableNode node = allNodes.get(i);
        		callables.add(new Callable<Object>(){
                    @Override
                    public Object call() throws Exception {
                		if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "startSearchOnNodes called, node= " + node + ", search id= " + id);
                        }
                        node.getNodeSearch().startSearchOnNode(id, searchParameters);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "startSearchOnNodes returned, node= " + node + ", search id= " + id);
                        }
                        return null;
                    }
                });
        	}
        }
        
        int usedNode;
        if(onlyOneNodeNeeded){
        	usedNode = nextOneNodeSearchId;
        	// Advanced only after the callables are built, so the node started is the one recorded
        	// as usedNode.
        	nextOneNodeSearchId = (nextOneNodeSearchId+1) % allNodes.size();
        } else {
        	// -1 marks a search that uses every node, which isNodeUsed checks for.
        	usedNode = -1;
        }
        
        // Sized by node count, so its per-node arrays line up with allNodes indexes.
        RunningSearch runningSearch = new RunningSearch(allNodes.size(), usedNode);
        runningSearches.put(id, runningSearch);
        try{
            executeAndWait(callables);
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "startSearchOnNodes finished, search id= " + id);
        }
    }

	@Override
	public SearchCoreReturnedValue getResults(final int id) throws  DatabaseSearchException {
        DistributedNodeCall<ResultOnNode> distributedNodeCall = new DistributedNodeCall<ResultOnNode>() {
            @Override
            public ResultOnNode callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getResults(id);
            }

            @Override
            public String getMethodName() {
                return "getResults";
            }
        };
        try{
            List<ResultOnNode> results = runMethodOnNodes(id, distributedNodeCall);
            return NodeServices.INSTANCE.reduceResults(results);
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
	}


    /**
     * True for every node when usedNode is -1, only for the chosen node otherwise, and false for
     * all nodes when the id has no RunningSearch.
     */
    private boolean isNodeUsed(RunningSearch runningSearch, int nodeId){
        return runningSearch != null && (runningSearch.getUsedNode() == nodeId || runningSearch.getUsedNode() == -1);
    }

    @Override
    public void dispose(final int id) throws SQLException, IOException, DatabaseSearchException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {
            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().dispose(id);
                return null;
            }

            @Override
            public String getMethodName() {
                return "dispose";
            }
        };
        try{
            runMethodOnNodes(id, distributedNodeCall);
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
    }

    @Override
    public int getNumberOfProcessingThreads(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {
            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getNumberOfProcessingThreads(id);
            }

            @Override
            public String getMethodName() {
                return "getNumberOfProcessingThreads";
            }
        };
        try{
            int numberOfProcessingThreads = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for (Integer result : results) {
                numberOfProcessingThreads += result;
            }
            return numberOfProcessingThreads;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void setNumberOfProcessingThreads(final int id, final int threads) {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {
            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().setNumberOfProcessingThreads(id, threads);
                return null;
            }

            @Override
            public String getMethodName() {
                return "setNumberOfProcessingThreads";
            }
        };
        try{
            runMethodOnNodes(id, distributedNodeCall);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getScreenedCount(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {
            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCount(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCount";
            }
        };
        try{
            int screenedCount = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for (Integer result : results) {
                screenedCount += result;
            }
            return screenedCount;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getScreenedCountUnique(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {
            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCountUnique(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCountUnique";
            }
        };
        try{
            int screenedCountUnique = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for (Integer result : results) {
                screenedCountUnique += result;
            }
            return screenedCountUnique;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getScreenedCountTotal(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {
            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCountTotal(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCountTotal";
            }
        };
        try{
            int screenedCountTotal = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for (Integer result : results) {
                screenedCountTotal += result;
            }
            return screenedCountTotal;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getScreeningTime(final int id) {
        DistributedNodeCall<Long> distributedNodeCall = new DistributedNodeCall<Long>() {
            @Override
            public Long callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreeningTime(id);
            }

            @Override
            public String getMethodName() {
                return "getScreeningTime";
            }
        };
        try{
            long screeningTime = Integer.MAX_VALUE;
            List<Long> results = runMethodOnNodes(id, distributedNodeCall);
            for (Long result : results) {
                if (screeningTime > result){
                    screeningTime = result;
                }
            }
            return screeningTime;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getSearchTime(final int id) {
        DistributedNodeCall<Long> distributedNodeCall = new DistributedNodeCall<Long>() {
            @Override
            public Long callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getSearchTime(id);
            }

            @Override
            public String getMethodName() {
                return "getSearchTime";
            }
        };
        try{
            long searchTime = Integer.MAX_VALUE;
            List<Long> results = runMethodOnNodes(id, distributedNodeCall);
            for (Long result : results) {
                if (searchTime > result){
                    searchTime = result;
                }
            }
            return searchTime;
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Molecule[] getHitsAsMolecules(final int id, final int[] idList, final HitColoringAndAlignmentOptions options,
    									 final List<String> dataFieldNames, List<Object[]> dataFieldValues) throws IOException, SearchException, SupergraphException, DatabaseSearchException, SQLException {
        DistributedNodeCall<HitDisplayResultOnNode> distributedNodeCall = new DistributedNodeCall<HitDisplayResultOnNode>() {
            @Override
            public HitDisplayResultOnNode callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getHitsAsMolecules(id, idList, options.toString(), dataFieldNames);
            }

            @Override
            public String getMethodName() {
                return "getHitsAsMolecules";
            }
        };
        try{
	        List<HitDisplayResultOnNode> hitDisplayResultOnNodeList = runMethodOnNodes(id, distributedNodeCall);
	        return NodeServices.INSTANCE.reduceHitsAsMolecules(hitDisplayResultOnNodeList, idList, options, dataFieldNames, dataFieldValues);
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
    }

	@Override
	public void stopSearch(final int id) throws SQLException, IOException, DatabaseSearchException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {
            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().stopSearch(id);
                return null;
            }

            @Override
            public String getMethodName() {
                return "stopSearch";
            }
        };
        try{
            runMethodOnNodes(id, distributedNodeCall);
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
	}

	@Override
	public int getNextHit(final int id) throws InterruptedException {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {
            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getNextHit(id);
            }

            @Override
            public String getMethodName() {
                return "getNextHit";
            }
        };
        try{
            RunningSearch runningSearch = runningSearches.get(id);
            for (int i = 0; i < allNodes.size(); i++) {
                AvailableNode node = allNodes.get(i);
                if (isNodeUsed(runningSearch, i) && node.getNodeSearch().hasMoreHits(id)) {
                    Integer result = distributedNodeCall.callOnNode(node);
                    if (result != null){
                        return result.intValue();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        throw new NoSuchElementException();
	}

	@Override
	public boolean hasMoreHits(final int id) throws InterruptedException {
        DistributedNodeCall<Boolean> distributedNodeCall = new DistributedNodeCall<Boolean>() {
            @Override
            public Boolean callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().hasMoreHits(id);
            }

            @Override
            public String getMethodName() {
                return "hasMoreHits";
            }
        };
        try{
            List<Boolean> hasMoreHitsList = runMethodOnNodes(id, distributedNodeCall);
            for (Boolean nodeHasMoreHits : hasMoreHitsList) {
                if (nodeHasMoreHits){
                    return true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
	}

    @Override
    public int[] getAvailableNewHits(final int id, final int arraySize) throws DatabaseSearchException, InterruptedException {
    	if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits called, search id= " + id + ", array size= " + arraySize);
        }
    	
        final IntVector hits = new IntVector();
        
        RunningSearch runningSearch = runningSearches.get(id);
        
        boolean hasRunningNode = runningSearch != null;
        
        try {
            // The size is tested only between rounds, so this method does not trim what a single
            // round adds.
            while (hasRunningNode && hits.size() < arraySize){
                List<Callable<AvailableHitsOnNode>> callables = new ArrayList<Callable<AvailableHitsOnNode>>();
                for(int i=0; i<allNodes.size(); i++){
                    final AvailableNode node = allNodes.get(i);
                    if (runningSearch.getAvailableNewHitsArray()[i]){
                        callables.add(new Callable<AvailableHitsOnNode>() {
                            @Override
                            public AvailableHitsOnNode call() throws Exception {
                            	if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits called, node= " + node + ", search id= " + id);
                                }
                            	AvailableHitsOnNode availableHitsOnNode = node.getNodeSearch().getAvailableNewHits(id);
                            	if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits returned, node= " + node + ", search id= " + id
                                    		+ ", result= " + availableHitsOnNode);
                                }
                                return availableHitsOnNode;
                            }
                        });
                    } else {
                        // The null keeps the slot, so reply i still lines up with flag i in the
                        // reducer.
                        callables.add(null);
                    }
                }

                List<AvailableHitsOnNode> returnedValues = executeAndWait(callables);
                AvailableHitsOnNode[] availableHitsOnNodes = new AvailableHitsOnNode[returnedValues.size()];
                returnedValues.toArray(availableHitsOnNodes);
                hasRunningNode = NodeServices.INSTANCE.reduceAvailableNewHits(runningSearch.getAvailableNewHitsArray(), hits, availableHitsOnNodes);
            }
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits finished, search id= " + id + ", result size= " + hits.size());
        }
        return hits.toArray();
    }

    /**
     * Asks only the nodes still flagged as running and writes each reply back into that flag, so a
     * node that once reports stopped is not asked again for this id. NodeServices.reduceIsRunning
     * then combines the whole reply list, null slots included. For an unknown id the reducer gets
     * an empty list.
     */
    @Override
    public boolean isRunning(final int id) throws DatabaseSearchException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "isRunning called, search id= " + id);
        }
        
        List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
        RunningSearch runningSearch = runningSearches.get(id);
        if (runningSearch != null) {
        	boolean[] isRunning = runningSearch.getIsRunningArray();
	        for(int i=0; i<allNodes.size(); i++){
	            if (isRunning[i]){
	            	final AvailableNode node = allNodes.get(i);
	                callables.add(new Callable<Boolean>() {
	                    @Override
	                    public Boolean call() throws Exception {
	                        if (logger.isLoggable(Level.FINEST)) {
	                            logger.log(Level.FINEST, "isRunning called, node= " + node + ", search id= " + id);
	                        }
	                        boolean isNodeRunning = node.getNodeSearch().isRunning(id);
	                        if (logger.isLoggable(Level.FINEST)) {
	                            logger.log(Level.FINEST, "isRunning returned, node= " + node + ", search id= " + id
	                            		+ ", result= " + isNodeRunning);
	                        }
	                        return isNodeRunning;
	                    }
	                });
	            } else {
	                callables.add(null);
	            }
            }
        }

        try{
            List<Boolean> isRunningList = executeAndWait(callables);
            if (runningSearch != null) {
            	boolean[] isRunning = runningSearch.getIsRunningArray();
                for(int i=0; i<isRunningList.size(); i++){
                    if (isRunning[i]){  // same as: isRunningList[i]!=null
                        isRunning[i] = isRunningList.get(i);
                    }
                }
            }
            boolean reducedIsRunning = NodeServices.INSTANCE.reduceIsRunning(isRunningList);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isRunning finished, search id= " + id + ", result= " + reducedIsRunning);
            }
            return reducedIsRunning;
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
    }

	@Override
	public void waitUntilSearchComplete(final int id) throws InterruptedException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {
            @Override
            public Callable<Object> callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().waitUntilSearchComplete(id);
                return null;
            }
            @Override
            public String getMethodName() {
                return "waitUntilSearchComplete";
            }
        };
        try {
            runMethodOnNodes(id, distributedNodeCall);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * One remote call on one node, plus a name for log lines; runMethodOnNodes wraps it in a
     * callable for each used node.
     */
    private interface DistributedNodeCall <T>{
        T callOnNode(AvailableNode node) throws RemoteException;
        String getMethodName();
    }

    /**
     * Stops at the first failing node in node order.
     */
    private <T> List<T> runMethodOnNodes(final int id, DistributedNodeCall<T> distributedNodeCall) throws Exception{
        return runMethodOnNodes(id, distributedNodeCall, false);
    }

    /**
     * Builds callables only for nodes that isNodeUsed accepts, with no null placeholders, so the
     * result holds one value per used node in node order but is not indexed like allNodes. With
     * forceFinishAll, failed nodes give null entries instead of an exception.
     */
    private <T> List<T> runMethodOnNodes(final int id, final DistributedNodeCall<T> distributedNodeCall, boolean forceFinishAll) throws Exception{
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " called, search id= " + id);
        }
        List<Callable<T>> callables = new ArrayList<Callable<T>>();
        RunningSearch runningSearch = runningSearches.get(id);
        for(int i=0; i<allNodes.size(); i++){
            if (isNodeUsed(runningSearch, i)){
                final AvailableNode node = allNodes.get(i);
                callables.add(new Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " called, node= " + node + ", search id= " + id);
                        }
                        try {
                            T value = distributedNodeCall.callOnNode(node);
                            if (logger.isLoggable(Level.FINEST)) {
                                // Collections and arrays are logged by size, not by content.
                                String valueString;
                                if (value == null){
                                    valueString = null;
                                } else if (value instanceof Collection){
                                    valueString = "size: " + ((Collection)value).size();
                                } else if (value.getClass().isArray()){
                                    valueString = "size: " + Array.getLength(value);
                                } else {
                                    valueString = value.toString();
                                }
                                logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " returned, node= " + node + ", search id= " + id
                                        + ", result= " + valueString);
                            }
                            return value;
                        } catch (Exception e){
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " returned with exception, node= " + node + ", search id= " + id
                                        + " class= " + e.getClass().getName() + ", message= " +e.getMessage());
                                e.printStackTrace();
                            }
                            // Rethrown after logging so executeAndWait decides whether the failure
                            // ends the call or becomes a null slot.
                            throw e;
                        }
                    }
                });
            }
        }
        List<T> result = executeAndWait(callables, forceFinishAll);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " finished, search id= " + id
                    + ", result= " + result);
        }
        return result;
    }

	@Override
	public synchronized void restartNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, List<? extends SearchNode> newSearchNodes) throws Exception {
		try{
	        stopAllRunningSearches();
		} catch (Exception e) {
			e.printStackTrace();
	    }
        List<AvailableNode> keptNodes = new ArrayList<AvailableNode>();
        for (int i = 0; i < allNodes.size(); i++) {
            if (allNodes.get(i).isSame(newSearchNodes.get(i))) {
                keptNodes.add(allNodes.get(i));
            }
        }
        // Needed only when some nodes stay and some are replaced; if all stay nothing is reloaded,
        // and if all are replaced each gets a full load below.
        if (!keptNodes.isEmpty() && keptNodes.size() < allNodes.size()) {
            // the kept nodes take the logged changes before the load of a new node clears the log
            refreshCacheOnNodes(keptNodes, connectionHandlerFactory, userInfo);
        }
        for (int i = 0; i < allNodes.size(); i++) {
	        AvailableNode oldAvailableNode = allNodes.get(i);
	        SearchNode newSearchNode = newSearchNodes.get(i);
	        if (!oldAvailableNode.isSame(newSearchNode)) {
        		// The new node reuses the old acceptor, so it covers the same record ids as the
        		// node it replaces.
        		AvailableNode newAvailableNode = getNewNode(oldAvailableNode, newSearchNode);
                // Replaced in place so the slot keeps its index, which RunningSearch arrays and
                // the round-robin counter use.
                allNodes.set(i, newAvailableNode);
                // Replacements are rebuilt one after another, each with its own delete and create
                // calls.
                deleteCacheOnNodes(Arrays.asList(newAvailableNode));
                createCacheOnNodes(Arrays.asList(newAvailableNode), connectionHandlerFactory, userInfo, jchemPropertiesTableName);
	        }
		}
	}

	/**
	 * Pairs the new node with the old node's acceptor; building the AvailableNode may throw
	 * RemoteException.
	 */
	private synchronized AvailableNode getNewNode(AvailableNode oldAvailableNode, SearchNode newNode) throws RemoteException{
		IdAcceptor idAcceptor = oldAvailableNode.getIdAcceptor();
		AvailableNode newAvailableNode = new AvailableNode(newNode, idAcceptor);
		return newAvailableNode;
	}

	/**
	 * Disposes every registered search id; the first dispose that fails ends the loop with its
	 * exception.
	 */
	private void stopAllRunningSearches() throws Exception{
		for (Integer id : runningSearches.keySet()) {
			dispose(id.intValue());
		}
	}
	
    @Override
    public List<byte[]> getAvailableExtraInformation(final int id, final int arraySize) throws DatabaseSearchException, InterruptedException {
    	if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableExtraInformation called, search id= " + id + ", array size= " + arraySize);
        }
    	
        List<byte[]> hits = new ArrayList<byte[]>();
        
        RunningSearch runningSearch = runningSearches.get(id);
        
        boolean hasRunningNode = runningSearch != null;
        
        try {
            // As with hits, arraySize is checked only between rounds.
            while (hasRunningNode && hits.size() < arraySize){
                List<Callable<AvailableHitsOnNode>> callables = new ArrayList<Callable<AvailableHitsOnNode>>();
                for(int i=0; i<allNodes.size(); i++){
                    final AvailableNode node = allNodes.get(i);
                    if (runningSearch.getAvailableNewHitsArray()[i]){
                        callables.add(new Callable<AvailableHitsOnNode>() {
                            @Override
                            public AvailableHitsOnNode call() throws Exception {
                            	if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits called, node= " + node + ", search id= " + id);
                                }
                            	AvailableHitsOnNode availableHitsOnNode = node.getNodeSearch().getAvailableNewHits(id);
                            	if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits returned, node= " + node + ", search id= " + id
                                    		+ ", result= " + availableHitsOnNode);
                                }
                                return availableHitsOnNode;
                            }
                        });
                    } else {
                        callables.add(null);
                    }
                }

                List<AvailableHitsOnNode> returnedValues = executeAndWait(callables);
                AvailableHitsOnNode[] availableHitsOnNodes = new AvailableHitsOnNode[returnedValues.size()];
                returnedValues.toArray(availableHitsOnNodes);
                hasRunningNode = NodeServices.INSTANCE.reduceAvailableExtraInformation(runningSearch.getAvailableNewHitsArray(), hits, availableHitsOnNodes);
            }
        } catch (Exception e){
            throw new DatabaseSearchException(e);
        }
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableExtraInformation finished, search id= " + id + ", result size= " + hits.size());
        }
        return hits;
    }

}
