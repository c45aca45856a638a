package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivateCacheRegistrationUtil extends CacheRegistrationBase { 
    private static final Logger logger = Logger.getLogger(PrivateCacheRegistrationUtil.class.getName());

    /**
     * <p>Property cache.registration_sensitivity controls the exception handling regarding the
     * registration of chemical caches. Possible values are:</p>
     * <ul><li>EXCEPTION: the exception of a failed registration is rethrown</li>
     *     <li>LOG: the failure of the registration is not thrown</li>
     *     <li>NONE: the failure of the registration is not thrown</li>
     * </ul>
     * <p>If the property is not set, the exception is rethrown.</p>
     */
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
    /** Possible value of property {@link #PROP_CACHE_REGISTRATION_SENSITIVITY},
     * an exception will be thrown if registering through JDBC fails */
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
    /** Possible value of property {@link #PROP_CACHE_REGISTRATION_SENSITIVITY}, 
     * failure of registering through JDBC is not thrown */
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";
    /** Possible value of property {@link #PROP_CACHE_REGISTRATION_SENSITIVITY},
     * failure of registering through JDBC is ignored */
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";

    private static final String UNREGISTER_SQL = "DELETE FROM [TABLENAME] WHERE cache_id= ?";
    private static final String GET_TIMESTAMP_SQL = "SELECT prop_value FROM [TABLENAME] WHERE prop_name = 'cache.validity_timestamp'";
    private static final String INSERT_TIMESTAMP_SQL = "INSERT INTO [TABLENAME] (prop_name, prop_value) VALUES ('cache.validity_timestamp', ?)";
    private static final String UPDATE_TIMESTAMP_SQL = "UPDATE [TABLENAME] SET prop_value = ? WHERE prop_name ='cache.validity_timestamp'";
    private static final String IS_REGISTERED_SQL = "SELECT cache_id FROM [TABLENAME] WHERE cache_id = ?";
    private static final String CACHE_REGISTRATION_INSERT_SQL = "INSERT INTO [TABLENAME] (cache_id, registration_time, is_protected) VALUES (?,?,?)";

    protected static String cacheID = generateRandomID();
    protected static boolean permanent = false;
    private static boolean rowIdNeeded = false;
    private ConnectionHandler conh = null;

    public PrivateCacheRegistrationUtil(ConnectionHandler conh) throws SQLException{
        super(conh.getConnection(), conh.getPropertyTable());
        this.conh = conh;
    }

    /**
     * Registers this ConnectionHandler as a cache owner with the current cache ID.
     * @throws SQLException If a table access error occurs while the registration of the
     * cache.
     */
    public void registerCache() throws SQLException {
    	// Uses the process-wide cache ID and permanence flag, so every instance in this JVM
    	// registers under the same ID until it is reset or replaced.
    	registerCache(cacheTable, cacheID, permanent, propertyTable, new Timestamp(System.currentTimeMillis()).toString(), true);
    }
    
    public void registerPermanentCache( String cacheID ) throws SQLException {
        // Overwrites the shared static ID, so later calls to registerCache and unRegisterCache
        // from any instance use this ID too.
        PrivateCacheRegistrationUtil.cacheID = cacheID;
        registerCache(cacheTable, cacheID, true, propertyTable,  new Timestamp(System.currentTimeMillis()).toString(), true);
    }

    /**
     * Registers a cache owner.
     * 
     * @param registerTablename name of table in the database for registering cache information
     * @param cacheID identifier of this cache
     * @param permanent whether the cache is permanent
     * @param propertyTableName name of the property table
     * @throws SQLException if a table access error occurs while the registration of the cache
     */
    public void registerCache( String registerTablename, String cacheID, 
                               boolean permanent, String propertyTableName, 
                               String timestamp, boolean updateTimestamp) throws SQLException {
    	Connection c = null;
    	boolean ownConnection = false;
    	// Registration is written through the caller's connection only when it commits on its own
    	// (auto-commit) or the handler is allowed to commit; otherwise a commit here would end the
    	// caller's open transaction.
    	if (con.getAutoCommit() || conh.isCommitable()) {
    		c = con;
    	}
    	else {
    		// A separate connection needs a URL to reopen, and DBMS type 3 is excluded from that
    		// path, so both cases fail instead of writing a registration that could never be
    		// committed.
    		if (conh.getUrl() == null || DatabaseOptions.getDBMSType(con) == DatabaseOptions.MYSQL) {
    			throw new CacheRegistrationException(CacheRegistrationException.Reason.CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE);
    		}
    		// a separate connection is opened so that the registration can be committed
    		ownConnection = true;
    		c = DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
    	}

    	try {
    		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(c, CACHE_REGISTRATION_INSERT_SQL, registerTablename);
    		try {
    			if (logger.isLoggable(Level.FINER)) {
    				logger.log(Level.FINER, "\nCache registration on table " + registerTablename + ", cache id: " + cacheID + ", timestamp: " + timestamp + ", permanent: " + permanent);
    			}
    			stmt.setString( 1, cacheID );
    			stmt.setString( 2, timestamp );
    			// The is_protected column is filled from the permanent parameter.
    			stmt.setInt( 3, permanent ? 1 : 0 );
    			stmt.execute();
    			// The validity timestamp is written on the same connection as the insert so that
    			// both are committed together by the commit below.
    			if (updateTimestamp) {
    				updateValidityTimestamp(timestamp, c);
    			}
    			// On an auto-commit connection each statement is already committed, and calling
    			// commit there is rejected by JDBC drivers.
    			if (!c.getAutoCommit()) {
    				c.commit();
    			}
    		}
    		finally {
    			stmt.close();
    		}
    	}
    	catch( SQLException e ) {
    		DatabaseProperties dp = new DatabaseProperties( conh, false );
    		String sensitivity = dp.getProperty( PrivateCacheRegistrationUtil.PROP_CACHE_REGISTRATION_SENSITIVITY );
    		if( sensitivity == null || sensitivity.equalsIgnoreCase( PrivateCacheRegistrationUtil.CACHE_REGISTRATION_SENSITIVITY_EXCEPTION ) ) {
    			throw e;
    		}
    	}
    	finally {
    		// Only a connection opened here is closed; the handler's own connection stays open for
    		// the caller.
    		if (ownConnection && c != null) {
       			c.close();
       		}
    	}
    }

    /**
     * Unregisters this ConnectionHandler as a cache owner.
     * @throws SQLException If a table access error occurs while the deleting from register table
     */
    public void unRegisterCache( ) throws SQLException {
       	unRegisterCache(cacheTable, cacheID, propertyTable);
    }

    /**
     * Unregisters a ConnectionHandler as a cache owner.
     * @param cacheID The cache's identifier.
     * @throws SQLException if a table access error occurs while the deleting from register table
     */
    public void unRegisterCache( String cacheID ) throws SQLException {
        unRegisterCache(cacheTable, cacheID, propertyTable);
    }
        
    /**
     * Unregisters a cache from the register table
     * 
     * @param registerTablename name of the register table
     * @param cacheID identifier of the cache
     * 
     * @throws SQLException if a table access error occurs while the deleting from register table
     */
    public void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
        // Deletes every row with this cache_id; removing an ID that is not registered deletes
        // nothing and still changes the timestamp and clears the logs below.
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, 
        			SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, UNREGISTER_SQL, registerTablename));
       	if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nCache unregistration, register table name: " + registerTablename + ", cache id: " + cacheID);
		}
        try {
        	stmt.setString( 1, cacheID );
        	stmt.execute();
        }
        finally {
            stmt.close();
        }
		// The timestamp is updated, not inserted, so if the property row is missing this update
		// matches no rows.
		updateTimestamp(new Timestamp(System.currentTimeMillis()).toString(), con);
		ArrayList<String> del_id = new ArrayList<>();
		del_id.add(cacheID);
		// Logs are removed for the unregistered ID twice, once with each value of the final flag,
		// so both kinds of log are cleared.
		CachePool.removeLogsForExpiredCaches( conh, del_id, false );
		CachePool.removeLogsForExpiredCaches( conh, del_id, true);
    }

    /**
     * Modifies the timestamp property in the property table of the database.
     * @param timestamp The current timestamp
     * @throws SQLException if a database error occurs while updating
     */
    public void updateValidityTimestamp(String timestamp) throws SQLException {
		updateValidityTimestamp(timestamp, con);
    }

    /**
     * Checks first, then inserts or updates, because the property table holds at most one
     * cache.validity_timestamp row that the select below reads; each failure is logged with its
     * step and rethrown unchanged.
     */
    public void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
        boolean timestampExists;
        try {
        	timestampExists = timestampExists(c);
        }
        catch( SQLException sqlException ) {
        	if (logger.isLoggable(Level.WARNING)) {
        		logger.warning("The timestamp couldn't be checked in " + propertyTable);
        	}
            throw sqlException;
        }
        if (!timestampExists) {
            try {
            	addTimestamp(timestamp, c);
            } 
            catch( SQLException sqlException ) {
            	if (logger.isLoggable(Level.WARNING)) {
            		logger.warning("The timestamp couldn't be added in " + propertyTable);
            	}
                throw sqlException;
            }
        } 
        else {
            try {
            	updateTimestamp(timestamp,c);
            } 
            catch( SQLException sqlException ) {
            	if (logger.isLoggable(Level.WARNING)) {
            		logger.warning("The timestamp couldn't be updated in " + propertyTable);
            	}
                throw sqlException;
            }
        }
    }

    /**
     * Checks whether the timestamp property is in the database.
     * @return Whether it exists or not.
     * @throws SQLException if a database error occurs while checking.
     */
    public boolean timestampExists(Connection c) throws SQLException {
        // A row whose stored value is SQL NULL also counts as missing here, which leads to a
        // second row being inserted.
        return getTimestamp(c) != null;
    }

    /**
     * Returns the IDs of all registered caches.
     * @throws SQLException if a database error occurs while checking.
     * @return a list of cache ids from private registration table
     */
    public List<String> getRegisteredCacheIDs() throws SQLException {
    	if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nCall to CacheRegistrationBase.getCacheRegistrationInfos()");
		}
    	List<CacheRegistrationInfo> cri = getCacheRegistrationInfos();
    	List<String> ret = new ArrayList<String>();
    	for (CacheRegistrationInfo cacheRegistrationInfo : cri) {
    		ret.add(cacheRegistrationInfo.getCacheId());
    	}
        return ret;
    }

    /**
     * Returns true when at least one row has this ID; duplicates are not detected.
     */
    public boolean isCacheIDRegistered(String cacheID) throws SQLException {
    	if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nSQL for checking existence of registered cache ID: " + cacheID + ", property table: " + propertyTable);
		}
        CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh, 
        		SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, IS_REGISTERED_SQL, cacheTable));
        try {
        	pstmt.setString( 1, cacheID );
        	try (ResultSet rs = pstmt.executeQuery()) {
        		return rs.next();
        	}
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * Returns the timestamp property's value of the dababase.
     * @return The timestamp property's value.
     * @throws SQLException if a database error occurs while checking.
     */
    public String getTimestamp(Connection c) throws SQLException {
        String ret = null;
        // The statement is prepared on the handler's connection, not on the connection passed in,
        // so a read during registration on a separate connection does not see that connection's
        // uncommitted work.
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, 
        		SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_TIMESTAMP_SQL, propertyTable));
        try {
            if (logger.isLoggable(Level.FINER)) {
            	logger.log(Level.FINER, "\nChecking existence of timestamp, property table:" + propertyTable);
            }
            try (ResultSet rs=stmt.executeQuery()) {
            	// Only the first row is read; if several rows exist, which one is returned depends
            	// on the database.
            	if (rs.next()) {
            		ret = rs.getString( 1 );
            	}
            }
        }
        finally {
            stmt.close();
        }
        return ret;
    }

    /**
     * Adds a timestamp property to the database.
     * @param timestamp The value for the timestamp property.
     * @throws SQLException if a database error occurs while updating
     */
    public void addTimestamp (String timestamp, Connection c) throws SQLException{
        // Prepared on the passed connection, so the write is part of that connection's work.
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, 
        		SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(c, INSERT_TIMESTAMP_SQL, propertyTable));
        if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nAdding timestamp, property table: " + propertyTable + ", timestamp: " + timestamp);
		}
        try {
            stmt.setString( 1, timestamp );
            stmt.execute();
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Updates the timestamp property's value in the database.
     * @param timestamp The new value for timestamp property.
     * @throws SQLException if a database error occurs while updating
     */
    public void updateTimestamp(String timestamp, Connection c) throws SQLException {
        CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, 
        		SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(c, UPDATE_TIMESTAMP_SQL, propertyTable));
        if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nUpdating timestamp, property table: " + propertyTable + ", timestamp: " + timestamp);
		}
        try {
            stmt.setString( 1, timestamp );
            stmt.executeUpdate();
        }
        finally {
            stmt.close();
        }
    }

    private String getCacheRegisterer(String registerTablename, String cacheID, String timestamp, boolean isProtected){
        return "INSERT INTO " + registerTablename +" (cache_id, registration_time, is_protected) " +
                " VALUES ('" + cacheID + "', '" + timestamp + "', " + (isProtected?1:0) + ")" ;
    }

    public static String generateRandomID() {
    	// A random UUID without its four hyphens is 32 hexadecimal characters, which matches the
    	// 32-character limit in setPermanentCacheID.
    	return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Sets a permanent cache identifier to be used as a common identifier by different instances.
     * @param cacheIdentifier the cache identifier
     * @throws IllegalArgumentException if cacheIdentifier is <code>null</code>, empty or
     * longer than 32 characters
     */
    public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException {
    	if (cacheIdentifier == null) {
    	    throw new IllegalArgumentException("Cache ID cannot be null!");
    	}
        if (cacheIdentifier.isEmpty()) {
            throw new IllegalArgumentException("Cache ID cannot be empty!");
        }
        // The limit follows the 32-character form produced by generateRandomID.
        if (cacheIdentifier.length()>32) {
            throw new IllegalArgumentException("Cache ID cannot be longer than 32 characters!");
        }
        if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nPermanent cache ID set to " + cacheIdentifier);
		}
        cacheID = cacheIdentifier;
        permanent = true;        
    }
    
	public static String getCacheID() {
		return cacheID;
	}

	public static boolean isPermanent() {
		return permanent;
	}

    /**
     * A new random ID is generated, but permanent is left as it was, so a cache that was permanent
     * keeps that flag under the new ID.
     */
    public static void resetCacheID() {
        cacheID = generateRandomID();
        if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nCache ID set to " + cacheID);
		}
    }

	public static void setRowIdNeeded(boolean rowIdNeeded) {
		PrivateCacheRegistrationUtil.rowIdNeeded = rowIdNeeded;
	}

	public static boolean isRowIdNeeded() {
		return rowIdNeeded;
	}
}
