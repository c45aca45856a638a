package beldetia.jchem.base.search.filter;

import beldetia.util.ConnectionHandler;

/**
 * The database side of a filtered search: the connection, the structure table and how the
 * connection may be used.
 */
public class FilteringDBParams {

    /** true when the search runs inside the database (cartridge) */
    public final boolean cartridgeMode;
    /** the connection the filter queries run on */
    public final ConnectionHandler connectionHandler;
    /** the name of the structure table searched */
    public final String structureTableName;
    /** the database type, as DatabaseOptions gives it */
    public final int rdbmsType;
    /** true when a concurrently running search needs its own copy of the connection */
    public final boolean isConnectionCopyNeeded;

    /**
     * Every field is final and public. A change of settings needs a new instance.
     */
    public FilteringDBParams(boolean cartridgeMode, ConnectionHandler connectionHandler, String structureTableName,
            int rdbmsType, boolean isConnectionCopyNeeded) {
        this.cartridgeMode = cartridgeMode;
        this.connectionHandler = connectionHandler;
        this.structureTableName = structureTableName;
        this.rdbmsType = rdbmsType;
        // When true, a concurrently running search must not share connectionHandler as it is.
        this.isConnectionCopyNeeded = isConnectionCopyNeeded;
    }
}
