/*
 * Serves one node's share of a distributed structure search over RMI. The constructor creates a
 * registry that listens on one host address, exports this object and binds it under the admin,
 * cache and search names. A caller first builds the node cache with one of the create methods;
 * each drops any previous cache, and all but the unconnected one open a connection through the
 * given factory. These methods fill the shared targetCollection, cache and conh fields, which
 * refreshCacheOnNode edits and new searches run on. Each started search is kept under the caller's
 * search id, and the other search methods look that id up and delegate to NodeServices or the
 * JChemSearch. Cache methods are synchronized on this object; search methods are not and read the
 * concurrent map.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The node side of the distributed search: serves the node admin, cache and search services of
 * {@link AvailableNode} in an RMI registry at the host and port of a {@link SearchNode}. The
 * registry and the services listen on that host only (give 127.0.0.1 for this machine). The
 * node keeps its part of one table in a structure cache and runs the searches on it with
 * {@link NodeServices}; the licence check of the search stays in force on the node.
 */
public class SearchNodeServer implements AvailableNode.NodeAdmin, AvailableNode.NodeCache,
        AvailableNode.NodeSearch, AutoCloseable {

    private static final Logger logger = Logger.getLogger(SearchNodeServer.class.getName());

    private final Registry registry;
    /**
     * The node's own pool, so that nodes in one process keep their parts apart.
     */
    private final CachePool cachePool = new CachePool();
    /**
     * Keyed by the search id the caller passes to startSearchOnNode; for an id that is not in the
     * map the lookups below get null.
     */
    private final Map<Integer, JChemSearch> searches = new ConcurrentHashMap<Integer, JChemSearch>();
    /**
     * Set by createCache and cleared by deleteCacheOnNode; searches started while it is null get a
     * null collection.
     */
    private CurrentTargetCollection targetCollection;
    private JChemCache cache;
    /**
     * Kept with conh so that deleteCacheOnNode closes the handler through the factory that created
     * it; conh stays null for an unconnected cache.
     */
    private ConnectionHandlerFactory connectionHandlerFactory;
    private ConnectionHandler conh;

    /**
     * Creates the node's registry and binds the node's services in it.
     *
     * @param searchNode the host and port to serve on
     * @throws IOException if the host is unknown or the port can not be used
     */
    public SearchNodeServer(SearchNode searchNode) throws IOException {
        // A host name or a literal address is accepted; a name that cannot be resolved throws
        // UnknownHostException, an IOException.
        InetAddress address = InetAddress.getByName(searchNode.getHost());
        HostSocketFactory socketFactory = new HostSocketFactory(address);
        // The same factory makes the registry's client and server sockets, so the registry listens
        // only on the resolved address at the node's port.
        registry = LocateRegistry.createRegistry(searchNode.getPort(), socketFactory, socketFactory);
        // Port 0 lets RMI pick a free port, still bound to the address through the factory;
        // exporting before binding means a lookup returns a remote stub rather than this object.
        UnicastRemoteObject.exportObject(this, 0, socketFactory, socketFactory);
        // One object is bound under three names, and each client looks up the interface view it
        // needs.
        registry.rebind(AvailableNode.NODE_ADMIN_NAME, this);
        registry.rebind(AvailableNode.NODE_CACHE_NAME, this);
        registry.rebind(AvailableNode.NODE_SEARCH_NAME, this);
    }

    /**
     * Stops serving: the services and the registry are unexported, the cache is released.
     */
    @Override
    public void close() throws NoSuchObjectException {
        // With force set to true the services are unexported even while calls are in progress; the
        // registry follows, and then the cache is released.
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
        // deleteCacheOnNode does not read its argument, so null is enough here.
        deleteCacheOnNode(null);
    }

    /**
     * Opens sockets to and listens on one address.
     */
    private static class HostSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

        private static final long serialVersionUID = 1L;

        private final InetAddress address;

        HostSocketFactory(InetAddress address) {
            this.address = address;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // The host argument is ignored: stubs made with this factory always connect to the
            // fixed address, whatever host name they carry.
            return new Socket(address, port);
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            // 50 is the backlog of pending connections; the socket accepts only on the given
            // address.
            return new ServerSocket(port, 50, address);
        }

        @Override
        public boolean equals(Object o) {
            // Equality by address lets RMI treat two factories for the same address as one, for
            // example so that exports can share an endpoint.
            return o instanceof HostSocketFactory && ((HostSocketFactory) o).address.equals(address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }

    @Override
    public void setDistributedParameters(boolean loadCacheUsesConnectionOnNodes, boolean searchUseConnection) {
        // Stored in DistributedParameters.INSTANCE, not on this node, so any node in the same
        // process sees the values.
        DistributedParameters.INSTANCE.set(loadCacheUsesConnectionOnNodes, searchUseConnection);
    }

    @Override
    public synchronized boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, String propertyTable)
            throws RemoteException {
        try {
            // connect deletes the previous cache before it opens the new connection.
            ConnectionHandler connection = connect(connectionHandlerFactory, userInfo, propertyTable, tableInfo);
            // The table's metadata is read over the new connection, in cartridge mode or not as
            // the table info says.
            CachedTargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                    PersistenceObjectFactory.createStructureCollectionMetaData(
                            connection, tableInfo.isCartridgeMode(), tableInfo.getTableName()));
            createCache(idAcceptor, tableInfo, metaData, connection);
            // Loading happens only after createCache has attached the cache to the collection,
            // which is where the records go.
            targetCollection.loadCache();
            return true;
        } catch (Exception e) {
            throw remote("createAndLoadCacheOnNode", e);
        }
    }

    @Override
    public synchronized boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData metaData, ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo, String propertyTable) throws RemoteException {
        try {
            // Here the caller supplies the metadata, and the cache is created empty; records
            // arrive later through refreshCacheOnNode.
            createCache(idAcceptor, tableInfo, metaData,
                    connect(connectionHandlerFactory, userInfo, propertyTable, tableInfo));
            return true;
        } catch (Exception e) {
            throw remote("createEmptyConnectedCacheOnNode", e);
        }
    }

    @Override
    public synchronized boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData metaData) throws RemoteException {
        try {
            // This path does not go through connect, so it deletes the old cache itself.
            deleteCacheOnNode(tableInfo);
            // A handler without a connection sends createCache into its read-only branch.
            createCache(idAcceptor, tableInfo, metaData, new ConnectionHandler());
            return true;
        } catch (Exception e) {
            throw remote("createEmptyUnconnectedCacheOnNode", e);
        }
    }

    private ConnectionHandler connect(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo,
            String propertyTable, DistributedTableInfo tableInfo) throws Exception {
        // Deleting first closes the old handler with the old factory before the field is replaced.
        deleteCacheOnNode(tableInfo);
        this.connectionHandlerFactory = connectionHandlerFactory;
        // The class and the table name are passed as a label for the handler.
        conh = connectionHandlerFactory.createConnectionHandler(userInfo, propertyTable, SearchNodeServer.class,
                "node cache-" + tableInfo.getTableName());
        return conh;
    }

    /**
     * The node keeps the records of its acceptor in a cache of the kind its parameters ask for.
     */
    private void createCache(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData metaData, ConnectionHandler connection) throws Exception {
        // The acceptor and the node's default updater type are set on the metadata before the
        // cache is built from it.
        metaData.setIdAcceptor(idAcceptor);
        metaData.setCacheUpdaterType(CacheUpdaterType.getDefaultTypeOnNode());
        cache = MolSetSearchFactory.createJChemCache(connection, metaData, cachePool,
                tableInfo.getIndexedTable(), tableInfo.getIndexedColumn(), false);
        // A null connection marks the unconnected case from createEmptyUnconnectedCacheOnNode.
        if (connection.getConnection() == null) {
            // no database behind the cache: loading it reads no database properties
            cache.setReadOnly(true);
            targetCollection = new CacheTargetCollection(connection, metaData, null);
        } else {
            targetCollection = MolSetSearchFactory.createTargetCollectionOnCartridgeTable(connection, metaData,
                    tableInfo.getIndexedTable(), tableInfo.getIndexedColumn());
        }
        // Links the cache to the collection in either branch; later searches and loadCache work
        // through this link.
        targetCollection.setJChemCache(cache);
    }

    @Override
    public synchronized void deleteCacheOnNode(DistributedTableInfo tableInfo) {
        // Closing the collection and the handler share one try, so if closing the collection fails
        // the handler is not closed; the failure is logged and the fields below are still cleared.
        if (targetCollection != null) {
            try {
                targetCollection.close();
                if (conh != null) {
                    connectionHandlerFactory.closeConnectionHandler(conh);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "closing the node cache failed", e);
            }
        }
        targetCollection = null;
        cache = null;
        conh = null;
        // Only this node's own pool is cleared; pools of other nodes in the process are left
        // alone.
        cachePool.clear();
    }

    @Override
    public synchronized void refreshCacheOnNode(DistributedTableInfo tableInfo, List<StructureRecord> insertRecords,
            List<StructureRecord> updateRecords, int[] deleteRecords) throws RemoteException {
        try {
            // Before any create method cache is null, and the resulting exception reaches the
            // caller as a RemoteException.
            cache.editStructureRecords(insertRecords, updateRecords, deleteRecords);
        } catch (Exception e) {
            throw remote("refreshCacheOnNode", e);
        }
    }

    @Override
    public void startSearchOnNode(int searchId, DistributedSearchParameters searchParameters) throws RemoteException {
        try {
            // Not synchronized: the search runs on whatever collection the field holds at this
            // moment.
            searches.put(searchId, NodeServices.INSTANCE.startSearchOnNodes(targetCollection, searchParameters));
        } catch (Exception e) {
            throw remote("startSearchOnNode", e);
        }
    }

    @Override
    public ResultOnNode getResults(int searchId) {
        return NodeServices.INSTANCE.getResults(searches.get(searchId));
    }

    @Override
    public void dispose(int searchId) throws RemoteException {
        try {
            // The entry leaves the map before disposal, so later calls with this id find nothing
            // even if dispose fails.
            NodeServices.INSTANCE.dispose(searches.remove(searchId));
        } catch (Exception e) {
            throw remote("dispose", e);
        }
    }

    @Override
    public Integer getNumberOfProcessingThreads(int searchId) {
        return searches.get(searchId).getNumberOfProcessingThreads();
    }

    @Override
    public void setNumberOfProcessingThreads(int searchId, int threadCount) {
        searches.get(searchId).setNumberOfProcessingThreads(threadCount);
    }

    @Override
    public Integer getScreenedCount(int searchId) {
        return searches.get(searchId).getScreenedCount();
    }

    @Override
    public Integer getScreenedCountUnique(int searchId) {
        return searches.get(searchId).getScreenedCountUnique();
    }

    @Override
    public Integer getScreenedCountTotal(int searchId) {
        return searches.get(searchId).getScreenedCountTotal();
    }

    @Override
    public Long getScreeningTime(int searchId) {
        return searches.get(searchId).getScreeningTime();
    }

    @Override
    public Long getSearchTime(int searchId) {
        return searches.get(searchId).getSearchTime();
    }

    @Override
    public HitDisplayResultOnNode getHitsAsMolecules(int searchId, int[] idList, String options,
            List<String> dataFieldNames) throws RemoteException {
        try {
            HitColoringAndAlignmentOptions hitOptions = new HitColoringAndAlignmentOptions();
            // The options text is parsed into the fresh options object before the hits are built.
            HitColoringAndAlignmentOptions.setOptions(hitOptions, options);
            return NodeServices.INSTANCE.getHitsAsMolecules(searches.get(searchId), idList, hitOptions, dataFieldNames);
        } catch (Exception e) {
            throw remote("getHitsAsMolecules", e);
        }
    }

    @Override
    public void stopSearch(int searchId) throws RemoteException {
        try {
            NodeServices.INSTANCE.stopSearch(searches.get(searchId));
        } catch (Exception e) {
            throw remote("stopSearch", e);
        }
    }

    /**
     * @return the next hit, or null if the node has no more hits
     */
    @Override
    public Integer getNextHit(int searchId) throws RemoteException {
        try {
            JChemSearch search = searches.get(searchId);
            // hasMoreHits is asked first so that null can mark the end; either call may block and
            // throw InterruptedException.
            return search.hasMoreHits() ? search.getNextHit() : null;
        } catch (InterruptedException e) {
            throw remote("getNextHit", e);
        }
    }

    @Override
    public Boolean hasMoreHits(int searchId) throws RemoteException {
        try {
            return searches.get(searchId).hasMoreHits();
        } catch (InterruptedException e) {
            throw remote("hasMoreHits", e);
        }
    }

    @Override
    public AvailableHitsOnNode getAvailableNewHits(int searchId) throws RemoteException {
        try {
            return NodeServices.INSTANCE.getAvailableNewHits(searches.get(searchId));
        } catch (Exception e) {
            throw remote("getAvailableNewHits", e);
        }
    }

    @Override
    public boolean isRunning(int searchId) {
        return NodeServices.INSTANCE.isRunning(searches.get(searchId));
    }

    @Override
    public void waitUntilSearchComplete(int searchId) throws RemoteException {
        try {
            // Blocks the RMI call thread until the node's search finishes.
            searches.get(searchId).waitUntilSearchComplete();
        } catch (InterruptedException e) {
            throw remote("waitUntilSearchComplete", e);
        }
    }

    private static RemoteException remote(String method, Exception e) {
        // The cause is logged only at FINE level, and it travels to the client inside the
        // RemoteException; its text is included in the message.
        logger.log(Level.FINE, method + " failed on node", e);
        return new RemoteException(method + " failed on node: " + e, e);
    }
}
