package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;

/**
 * A search node as used by the master: the remote services looked up in the node's RMI
 * registry, and the acceptor that tells which records belong to the node.
 */
public class AvailableNode {

    /**
     * The names the node's services are bound under in its registry.
     */
    public static final String NODE_ADMIN_NAME = "NodeAdmin";
    /**
     * These must match the names the node binds in its registry. A mismatch shows up as
     * NotBoundException, which the constructor rethrows as RemoteException.
     */
    public static final String NODE_CACHE_NAME = "NodeCache";
    public static final String NODE_SEARCH_NAME = "NodeSearch";

    /**
     * Settings of the node.
     */
    public interface NodeAdmin extends Remote {

        void setDistributedParameters(boolean loadCacheUsesConnectionOnNodes, boolean searchUseConnection)
                throws RemoteException;
    }

    /**
     * The cache of the node's part of the table.
     */
    public interface NodeCache extends Remote {

        /**
         * The node loads its records itself. Returns false if the node needs a refresh from the
         * update log afterwards.
         */
        boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
                ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, String propertyTable)
                throws RemoteException;

        /**
         * The node creates an empty cache that keeps a connection. Returns true if the master has
         * to send all records.
         */
        boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
                CachedTargetCollectionMetaData metaData, ConnectionHandlerFactory connectionHandlerFactory,
                UserInfo userInfo, String propertyTable) throws RemoteException;

        /**
         * The node creates an empty cache without a connection. Returns true if the master has to
         * send all records.
         */
        boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
                CachedTargetCollectionMetaData metaData) throws RemoteException;

        void deleteCacheOnNode(DistributedTableInfo tableInfo) throws RemoteException;

        /**
         * Inserts and updates travel as full records, deletions only as cd_id values. RMI
         * serializes the arguments, so the node works on copies and never on the master's lists.
         */
        void refreshCacheOnNode(DistributedTableInfo tableInfo, List<StructureRecord> insertRecords,
                List<StructureRecord> updateRecords, int[] deleteRecords) throws RemoteException;
    }

    /**
     * The searches running on the node, each addressed by the id the master gave it.
     */
    public interface NodeSearch extends Remote {

        /**
         * The master chooses searchId, and every later call about this search must pass the same
         * id.
         */
        void startSearchOnNode(int searchId, DistributedSearchParameters searchParameters) throws RemoteException;

        ResultOnNode getResults(int searchId) throws RemoteException;

        void dispose(int searchId) throws RemoteException;

        /**
         * The boxed return types let the node answer null, so unboxing the result without a check
         * can throw NullPointerException.
         */
        Integer getNumberOfProcessingThreads(int searchId) throws RemoteException;

        void setNumberOfProcessingThreads(int searchId, int threadCount) throws RemoteException;

        Integer getScreenedCount(int searchId) throws RemoteException;

        Integer getScreenedCountUnique(int searchId) throws RemoteException;

        Integer getScreenedCountTotal(int searchId) throws RemoteException;

        Long getScreeningTime(int searchId) throws RemoteException;

        Long getSearchTime(int searchId) throws RemoteException;

        /**
         * @param options the hit display options in their string form
         */
        HitDisplayResultOnNode getHitsAsMolecules(int searchId, int[] idList, String options,
                List<String> dataFieldNames) throws RemoteException;

        void stopSearch(int searchId) throws RemoteException;

        Integer getNextHit(int searchId) throws RemoteException;

        Boolean hasMoreHits(int searchId) throws RemoteException;

        AvailableHitsOnNode getAvailableNewHits(int searchId) throws RemoteException;

        boolean isRunning(int searchId) throws RemoteException;

        void waitUntilSearchComplete(int searchId) throws RemoteException;
    }

    /**
     * All fields are final and set only in the constructor. The stubs are shared by every caller
     * of the getters.
     */
    private final SearchNode searchNode;
    private final IdAcceptor idAcceptor;
    private final NodeAdmin nodeAdmin;
    private final NodeCache nodeCache;
    private final NodeSearch nodeSearch;

    /**
     * Looks up the node's services.
     *
     * @param searchNode the node
     * @param idAcceptor tells which records belong to the node
     * @throws RemoteException if the registry can not be reached or a service is not bound
     */
    public AvailableNode(SearchNode searchNode, IdAcceptor idAcceptor) throws RemoteException {
        this.searchNode = searchNode;
        this.idAcceptor = idAcceptor;
        // getRegistry does not contact the node. The first network access is the first lookup
        // below, which throws RemoteException if the node can not be reached.
        Registry registry = LocateRegistry.getRegistry(searchNode.getHost(), searchNode.getPort());
        try {
            // The casts throw ClassCastException, not RemoteException, if a name is bound to an
            // object of another type.
            nodeAdmin = (NodeAdmin) registry.lookup(NODE_ADMIN_NAME);
            nodeCache = (NodeCache) registry.lookup(NODE_CACHE_NAME);
            nodeSearch = (NodeSearch) registry.lookup(NODE_SEARCH_NAME);
        } catch (NotBoundException e) {
            // NotBoundException is not a RemoteException, so it is wrapped to keep RemoteException
            // as the only checked exception of the constructor.
            throw new RemoteException("Service not bound on search node " + searchNode, e);
        }
    }

    public IdAcceptor getIdAcceptor() {
        return idAcceptor;
    }

    public NodeAdmin getNodeAdmin() {
        return nodeAdmin;
    }

    public NodeCache getNodeCache() {
        return nodeCache;
    }

    public NodeSearch getNodeSearch() {
        return nodeSearch;
    }

    /**
     * @param other a search node
     * @return whether this is the given node
     */
    public boolean isSame(SearchNode other) {
        // Equality follows SearchNode.equals only; the acceptor and the looked-up services play no
        // part.
        return searchNode.equals(other);
    }

    @Override
    public String toString() {
        return searchNode.toString();
    }
}
