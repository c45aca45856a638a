/*
 * Writes cache-change log rows into a helper table through one reused prepared statement, one row
 * per registered cache, and mirrors each change in an in-memory UpdateLogCache. Inserts and
 * updates are counted rather than logged one by one. A switch from one kind to the other triggers
 * flush, which writes the count as a single coded entry. On Oracle, insert ids are also gathered
 * into strings of up to ten and written as each string fills. Deletes are written at once, and
 * close releases the statement.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.persist.cache.impl.UpdateLogCache;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the updates for {@link CacheUpdaterLogTable}.
 *
 */
public class CacheUpdateRecordHolderLogTable implements CacheUpdateRecordHolder {
	
	private PreparedStatement storeUpdateLogPrepStmt;
	private int bufferedIdsNo;
	private StringBuffer bufferedLogString = new StringBuffer();
	private final UpdateLogCache updateLogCache = new UpdateLogCache();
	/**
	 * True only on Oracle; inserts are then logged by id, and needsReturnIdOnInsert reports true.
	 */
	private final boolean singleInsertLog;
	
	
	private final ConnectionHandler ch;
	private final String logTableName;
	private final String seqName;

	/**
	 * Starts false, so the first storeInsert calls flush, which returns at once because counter is
	 * still 0.
	 */
	private boolean lastModificationIsInsert;
	/**
	 * Number of inserts or updates since the last successful flush.
	 */
	private int counter = 0;
	private long lastId;

	public CacheUpdateRecordHolderLogTable(ConnectionHandler ch, String tableName) 
	throws PersistenceException {
		try {
			this.ch = ch;
			seqName = CacheUpdaterLogTable.getHelperSeqName(tableName);
			logTableName = CacheUpdaterLogTable.getHelperTableName(tableName);
			// 1: Oracle
			this.singleInsertLog = DatabaseOptions.getDBMSType(ch.getConnection()) == DatabaseOptions.ORACLE;
		}  catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public synchronized void close() throws PersistenceException {
		if (storeUpdateLogPrepStmt != null) {
			try {
				storeUpdateLogPrepStmt.close();
				storeUpdateLogPrepStmt = null;
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
	}
	
	private synchronized void storeUpdate(String update, List<String> caches) throws PersistenceException {
		// The statement is built lazily on first use and kept in the field only after a run
		// without error.
		PreparedStatement pstmt = this.storeUpdateLogPrepStmt;
		Connection con = null;
		boolean autoCommit = false;
		try {
			con = ch.getConnection();
			// Autocommit is switched off so all rows of the batch commit together, and it is
			// restored afterwards; when it was already off, the caller's transaction decides.
			autoCommit = con.getAutoCommit();
			if (autoCommit){
				con.setAutoCommit(false);
			}

			if (pstmt == null) {
				int dbms = DatabaseOptions.getDBMSType(con);
				String sql;
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("TABLENAME", logTableName);
				// Oracle fills the key from a sequence and Firebird from a generator, while other
				// databases name only the two value columns.
				if (dbms == DatabaseOptions.ORACLE) {
					// Oracle
					sql = "INSERT INTO [TABLENAME] VALUES ([SEQUENCENAME].NEXTVAL , ?, ?)";
					parameters.put("SEQUENCENAME", seqName);
				} else if (dbms == DatabaseOptions.INTERBASE) {
					// Firebird
					sql = "INSERT INTO [TABLENAME] VALUES (gen_id([GENIDNAME], 1), ?, ?)";
					parameters.put("GENIDNAME", "GEN_" + logTableName + "_UPDATE_ID");
				} else {
					sql = "INSERT INTO [TABLENAME] (update_info, cache_id) VALUES (?, ?)";
				}
				pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters);
			}

			pstmt.setString(1, update);
			// One row per cache with the same update text; with null or empty caches nothing is
			// written, though the statement is still prepared and kept.
			if (caches != null && !caches.isEmpty()) {
				for (int i = 0; i < caches.size(); i++) {
					pstmt.setString(2, caches.get(i));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				if (autoCommit){
					con.commit();
				}
				pstmt.clearBatch();
			}
			
			if (autoCommit){
				con.setAutoCommit(true);
			}
			storeUpdateLogPrepStmt = pstmt;
		} catch (SQLException e) {
			// On failure the batch is cleared, and a rollback happens only if this method turned
			// autocommit off.
			if (pstmt != null) {
				try {
					pstmt.clearBatch();
				} catch (SQLException ignored) {
					// keep the original exception
				}
			}
			if (autoCommit) {
				try {
					con.rollback();
					con.setAutoCommit(true);
				} catch (SQLException ignored) {
					// keep the original exception
				}
			}
			throw new PersistenceException(e);
		}
	}

	@Override
	public void storeDelete(long id, List<String> caches) throws PersistenceException {
		// For example, id 42 is logged as "Deleted:42".
		String updateString = "Deleted:" + id;
		storeUpdate(updateString, caches);
	} 

	@Override
	public void storeMultipleDeletes(List<String> caches) throws PersistenceException {
		String updateString = "Deletes";
		storeUpdate(updateString, caches);
	} 
	
	private void storeUpdatesForCaches(byte updateCode, String updateType, long id, CacheProvider newCacheGetter) 
	throws SQLException, PersistenceException {
		// A null updateType means there is nothing to write yet, such as an unfilled insert
		// string, but the in-memory log is still updated when id is positive.
		if (updateType != null) {
			List<String> newCaches = newCacheGetter.getNewCaches();
			storeUpdate(updateType, newCacheGetter.getAllRegisteredCaches());
			if (newCaches != null && !newCaches.isEmpty()) {
				// New caches are logged through the statement that storeUpdate has just stored in
				// the field.
				updateLogCache.logsForNewCaches(newCaches, storeUpdateLogPrepStmt);
			}
		}
		if (id > 0) {
			updateLogCache.storeUpdate(updateCode, Long.valueOf(id).intValue());
		}
	} 

	@Override
	public synchronized void storeInsert(StructureRecord structureRecord, CacheProvider newCacheGetter) 
	throws PersistenceException {
		
		if (!lastModificationIsInsert) {
			flush(newCacheGetter);
			lastModificationIsInsert = true;
		}
		// A null id counts as 0, which skips the in-memory log entry because of the id > 0 check.
		lastId = (structureRecord.getId() == null) ? 0 : structureRecord.getId().longValue();
		if (singleInsertLog) {
			// 4: insert of a single record
			byte updateCode = 4;
			String updateType = addInsertLogString(lastId);
			try {
				storeUpdatesForCaches(updateCode, updateType, lastId, newCacheGetter);
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
		} 
		counter++;
	}


	@Override
	public synchronized void storeUpdate(StructureRecord structureRecord, CacheProvider newCacheGetter) 
	throws PersistenceException {
		if (lastModificationIsInsert) {
			flush(newCacheGetter);
			lastModificationIsInsert = false;
		}
		lastId = (structureRecord.getId() == null) ? 0 : structureRecord.getId().longValue();
		counter++;
	}

	/**
	 * Example: ids 3 then 4 give "Insert:3;4" and return null; the tenth id returns the full
	 * string and starts a new one.
	 */
	private String addInsertLogString(long id) {
		bufferedIdsNo++;
		if (bufferedIdsNo == 1) {
			bufferedLogString = new StringBuffer("Insert:" + id);
		} else {
			bufferedLogString.append(";" + id);
		}
		if (bufferedIdsNo == 10) {
			bufferedIdsNo = 0;
			String ret = bufferedLogString.toString();
			bufferedLogString = new StringBuffer();
			return ret;
		}
		return null;
	}

	private String flushInsertLogString() {
		if (bufferedIdsNo > 0) {
			bufferedIdsNo = 0;
			String ret = bufferedLogString.toString();
			bufferedLogString = new StringBuffer();
			return ret;
		}
		return null;
	}
	
	@Override
	public synchronized void flush(CacheProvider newCacheGetter) throws PersistenceException {
		if (counter == 0) {
			return;
		}
		
		String cacheType;
		int cacheID;
		byte updateCode;
		// On Oracle after inserts, flush writes only the unfinished id string; if that string is
		// empty, it returns without resetting counter.
		if (singleInsertLog && lastModificationIsInsert) {
			cacheType = flushInsertLogString();
			cacheID = Long.valueOf(lastId).intValue();
			if (cacheType == null) {
				return;
			}
			updateCode = 4;
		}  else {
			// update codes: 4 single insert, 5 multiple inserts, 1 multiple updates, 0 single update
			if (lastModificationIsInsert) {
				// Example: one insert of id 12 gives code 4 with 12, and three inserts give code 5
				// with -1. Two updates give code 1 with -1, and one gives code 0 with its id. A
				// single insert with id 0 falls to code 5.
				if (counter <= 1 && lastId != 0) {
					updateCode = 4;
					cacheID = Long.valueOf(lastId).intValue();
				} else {
					updateCode = 5;
					cacheID = -1;
				}
			} else {
				if (counter > 1) {
					updateCode = 1;
					cacheID = -1;
				} else {
					updateCode = 0;
					cacheID = Long.valueOf(lastId).intValue();
				}
			}
			cacheType = UpdateLogCache.createLogInfo(updateCode, cacheID, true);
		} 
		
		try {
			storeUpdatesForCaches(updateCode, cacheType, cacheID, newCacheGetter);
			// The counter is reset only after the write succeeds, so a failed flush is retried on
			// the next call.
			counter = 0;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public boolean needsReturnIdOnInsert() {
		return singleInsertLog;
	}
	
	
}
