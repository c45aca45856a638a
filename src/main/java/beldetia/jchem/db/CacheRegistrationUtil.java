/*
 * Exposes cache registration as a public API by forwarding every instance call to a
 * PrivateCacheRegistrationUtil and every static call to that class's static methods, so this class
 * holds no logic of its own. The constructor hands the handler's connection and property table to
 * CacheRegistrationBase and builds the delegate from the same handler. Callers therefore see one
 * object, while all registration, unregistration and timestamp work happens in the delegate.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@PublicApi
public class CacheRegistrationUtil extends CacheRegistrationBase {
	/**
	 * Property key; the three constants after it are candidate values for it, though no code in
	 * this class reads any of them.
	 */
	public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
	public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
	public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";
	public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";
	
	/**
	 * Set once in the constructor and never replaced, so every instance call on this object
	 * reaches the same delegate.
	 */
	private final PrivateCacheRegistrationUtil delegate;
	
	public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
    	// Must run first as the super call; if getConnection throws, the SQLException propagates
    	// and no delegate is created.
    	super(conh.getConnection(), conh.getPropertyTable());
    	delegate = new PrivateCacheRegistrationUtil(conh);
    }
	
	public void registerCache() throws SQLException {
		delegate.registerCache();
	}
	
	public void registerPermanentCache(String cacheID) throws SQLException {
		delegate.registerPermanentCache(cacheID);
	}

	/**
	 * Package-private overload that takes explicit table names and a timestamp, so only code in
	 * beldetia.jchem.db can register against arbitrary tables.
	 */
	void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName, String timestamp,
            boolean updateTimestamp) throws SQLException {
		delegate.registerCache(registerTablename, cacheID, permanent, propertyTableName, timestamp, updateTimestamp);
	}

	public void unRegisterCache() throws SQLException {
		delegate.unRegisterCache();
	}
	
	public void unRegisterCache(String cacheID) throws SQLException {
		delegate.unRegisterCache(cacheID);
	}

	void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
		delegate.unRegisterCache(registerTablename, cacheID, propertyTablename);
	}

	void updateValidityTimestamp(String timestamp) throws SQLException {
		delegate.updateValidityTimestamp(timestamp);
	}

	/**
	 * Same as the one-argument form but runs on the given connection instead of the one the
	 * delegate holds.
	 */
	void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
		delegate.updateValidityTimestamp(timestamp, c);
	}

	/**
	 * Protected so subclasses can query timestamp state on a connection they choose.
	 */
	protected boolean timestampExists(Connection c) throws SQLException {
		return delegate.timestampExists(c);
	}

	public List<String> getRegisteredCacheIDs() throws SQLException {
		return delegate.getRegisteredCacheIDs();
	}

	public boolean isCacheIDRegistered(String cacheID) throws SQLException {
		return delegate.isCacheIDRegistered(cacheID);
	}

	protected String getTimestamp(Connection c) throws SQLException {
		return delegate.getTimestamp(c);
	}

	protected void addTimestamp(String timestamp, Connection c) throws SQLException {
		delegate.addTimestamp(timestamp, c);
	}

	protected void updateTimestamp(String timestamp, Connection c) throws SQLException {
		delegate.updateTimestamp(timestamp, c);
	}
	
	/**
	 * Static and forwarded, so it can be called without a connection or an instance.
	 */
	public static String generateRandomID() {
		return PrivateCacheRegistrationUtil.generateRandomID();
	}
	
	public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException{
		PrivateCacheRegistrationUtil.setPermanentCacheID(cacheIdentifier);
	}

	public static String getCacheID() {
		return PrivateCacheRegistrationUtil.getCacheID();
	}
	
	public static boolean isPermanent() {
		return PrivateCacheRegistrationUtil.isPermanent();
	}

	/**
	 * Forwards to the delegate class, so the effect is shared by every caller of these static
	 * methods, not tied to one instance.
	 */
	public static void resetCacheID() {
		PrivateCacheRegistrationUtil.resetCacheID();
	}
	
	/**
	 * Sets whether rowId containing queries must be created.
	 * @param needed - boolean
	 */
	public static void setRowIdNeeded(boolean needed){
		PrivateCacheRegistrationUtil.setRowIdNeeded(needed);
	}
	
	public static boolean isRowIdNeeded(){
		return PrivateCacheRegistrationUtil.isRowIdNeeded();
	}
}
