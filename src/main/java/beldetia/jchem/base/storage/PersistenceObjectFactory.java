package beldetia.jchem.base.storage;

import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.base.storage.impl.sql.SqlCollectionPhysicalConfiguration;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the SQL based persistence objects (collections, their meta data and descriptor stores)
 * for a connection.
 */
public final class PersistenceObjectFactory {

    /**
     * This class only holds static factory methods, so it is never instantiated.
     */
    private PersistenceObjectFactory() {
    }

    /**
     * @param con database connection
     * @param tableName name of the structure table
     * @return the physical configuration of the table
     */
    public static SqlCollectionPhysicalConfiguration createCollectionPhysicalConfiguration(Connection con,
            String tableName) throws PersistenceException {
        // Unlike the other factory methods, this one takes a bare Connection rather than a
        // ConnectionHandler.
        return new SqlCollectionPhysicalConfiguration(con, tableName);
    }

    /**
     * @param ch connection handler
     * @param tableName name of the structure table
     * @return the collection stored in the table
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String tableName)
            throws PersistenceException {
        return new SqlStructureCollectionImpl(ch, tableName);
    }

    /**
     * @param ch connection handler
     * @param tableName name of the structure table
     * @param indexedTable name of the table indexed by the structure table, may be null
     * @param indexedColumn name of the indexed column, may be null
     * @return the collection stored in the table
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String tableName,
            String indexedTable, String indexedColumn) throws PersistenceException {
        return new SqlStructureCollectionImpl(ch, tableName, indexedTable, indexedColumn);
    }

    /**
     * @param ch connection handler
     * @param mdTableName name of the descriptor table
     * @return a writer of descriptor data into the table
     */
    public static StructureCollectionMdData createStructureCollectionMdData(ConnectionHandler ch,
            String mdTableName) throws SQLException {
        // The writer receives this connection, not the handler, so a connection the handler hands
        // out later is not used by it. Unlike its siblings, this method throws SQLException, not
        // PersistenceException.
        Connection con = ch.getConnection();
        // Only the ORACLE type sets this flag; every other DBMS passes false.
        boolean oracle = DatabaseOptions.getDBMSType(con) == DatabaseOptions.ORACLE;
        return new SqlStructureCollectionMdData(con, mdTableName, oracle, false);
    }

    /**
     * @param dbProps database properties to read the meta data from
     * @param tableName name of the structure table
     * @return meta data of the collection
     */
    public static StructureCollectionMetaData createStructureCollectionMetaData(DatabaseProperties dbProps,
            String tableName) throws PersistenceException {
        return new SqlStructureCollectionMetaData(dbProps, tableName);
    }

    /**
     * @param ch connection handler
     * @param indexTable whether the table is an index table
     * @param tableName name of the structure table
     * @return meta data of the collection
     */
    public static StructureCollectionMetaData createStructureCollectionMetaData(ConnectionHandler ch,
            boolean indexTable, String tableName) throws PersistenceException {
        return new SqlStructureCollectionMetaData(ch, indexTable, tableName);
    }
}
