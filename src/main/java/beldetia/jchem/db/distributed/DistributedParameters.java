package beldetia.jchem.db.distributed;

/**
 * How distributed search is set up in this process. The values are read once from system
 * properties, all false by default:
 * <ul>
 * <li>{@code distributed}: the process is the master of distributed searches</li>
 * <li>{@code distributed.loadCacheUsesConnectionOnNodes}: the nodes load their caches over their
 * own database connections, instead of receiving the records from the master</li>
 * <li>{@code distributed.searchUseConnection}: the nodes use their database connections while
 * searching</li>
 * </ul>
 */
public enum DistributedParameters {

    INSTANCE;

    /**
     * This is read once when the enum is initialized. It is final: set does not change the master
     * role.
     */
    private final boolean distributed = Boolean.getBoolean("distributed");
    /**
     * These are volatile so that values set by a remote call on one thread are seen by search
     * threads.
     */
    private volatile boolean loadCacheUsesConnectionOnNodes =
            Boolean.getBoolean("distributed.loadCacheUsesConnectionOnNodes");
    private volatile boolean searchUseConnection = Boolean.getBoolean("distributed.searchUseConnection");

    /**
     * A search node takes the values of its master.
     */
    void set(boolean loadCacheUsesConnectionOnNodes, boolean searchUseConnection) {
        // The two fields are written one after the other. A reader in between can see one new
        // value and one old value.
        this.loadCacheUsesConnectionOnNodes = loadCacheUsesConnectionOnNodes;
        this.searchUseConnection = searchUseConnection;
    }

    /**
     * @return whether this process is the master of distributed searches
     */
    public boolean isDistributed() {
        return distributed;
    }

    /**
     * @return whether the nodes load their caches over their own database connections
     */
    public boolean isLoadCacheUsesConnectionOnNodes() {
        return loadCacheUsesConnectionOnNodes;
    }

    /**
     * @return whether the nodes use their database connections while searching
     */
    public boolean isSearchUseConnection() {
        return searchUseConnection;
    }
}
