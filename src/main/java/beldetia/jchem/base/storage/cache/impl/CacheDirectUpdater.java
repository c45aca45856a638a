/*
 * Keeps pending structure-record changes in memory instead of in a database log. Each insert,
 * update or delete puts the record into a map keyed by int id and adds the id to one of three id
 * lists. The overloads that take a MolRecord or Molecule first build the record with the structure
 * record maker, so one of the createStructureRecordMaker methods must run before them. getChanges
 * hands out copies of the three lists, and the retriever from getStructureRecordRetriever then
 * consumes the matching records and ids, so each change is read once. All mutating methods and the
 * retriever's bookkeeping share the instance lock.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerCreator;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DuplicateSearcher;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements a {@link CacheUpdater} which keeps track of database updates (inserts, updates and deletions)
 * and records them in hashmaps and vectors.
 * 
 */
public class CacheDirectUpdater implements CacheUpdater {

	/**
	 * Latest record per id: a later insert or update for the same id replaces the stored record,
	 * and a delete removes it.
	 */
	private final Map<Integer, StructureRecord> records = new HashMap<Integer, StructureRecord>();
	private final IntVector inserts = new IntVector();
	private final IntVector updates = new IntVector();
	private final IntVector deletes = new IntVector();
	
	private final String tableName;
	private final String indexedTableName;
	private StructureRecordMaker structureRecordMaker;
	private final boolean storedInDB;
	private final boolean storedAllInCache;
	private boolean isCachePreferred;
	/**
	 * Counter for ids generated here; it starts at 0, so the first generated id is 1, and ids
	 * passed in by callers do not move it.
	 */
	private final AtomicLong nextId = new AtomicLong(0);
	
	/**
	 * Creates a new instance of CacheDirectUpdater.
	 * @param tableName the table name
	 * @param indexedTableName the name of the database table that stores the dictionary-based indexed
	 * fields
	 * @param cacheID not used
	 * @param storedInDB the indicator if the records are stored in the database
	 * @param storeAllInCache if true, save all structure records to the cache
	 */
	public CacheDirectUpdater(String tableName, String indexedTableName, String cacheID, boolean storedInDB, 
			boolean storeAllInCache) {
		this.tableName = tableName;
		this.indexedTableName = indexedTableName;
		this.storedInDB = storedInDB;
		this.storedAllInCache = storeAllInCache;
		// The cache is preferred by default only when records are not also stored in the database;
		// setCachePreferred can change this later.
		isCachePreferred = !storedInDB;
	}
	
	
	public synchronized void insertRecord(StructureRecord structureRecord) {
		// The long id is narrowed with intValue, so the map key and the list entry use its low 32
		// bits.
		int id = structureRecord.getId().intValue();
		records.put(id, structureRecord);
		// Inserting the same id twice adds it to inserts twice, while the map keeps only the last
		// record.
		inserts.add(id);
	}

	public synchronized long insertRecord(MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = new StructureRecordImpl();
		// addAndGet increments before returning, so successive calls yield 1, 2, 3 and so on.
		long id = nextId.addAndGet(1);
		structureRecordMaker.setId(id);
		structureRecordMaker.insertRecord(molRecord, structureRecord);
		// Setting the id after the maker has filled the record makes the record carry this id
		// whatever the maker wrote.
		structureRecord.setId(id);
		insertRecord(structureRecord);
		return id;
	}
	
	
	public synchronized void insertRecord(long id, MolRecord molRecord, DuplicateSearcher duplicateSearcher) throws Exception {
		StructureRecord structureRecord = new StructureRecordImpl();
		structureRecordMaker.setId(id);
		structureRecordMaker.insertRecord(molRecord, structureRecord);
		structureRecord.setId(id);
		// The duplicate check uses the molecule the maker has just built; when a duplicate exists,
		// nothing is recorded and no exception is raised.
		if (!duplicateSearcher.hasDuplicate(structureRecordMaker.getMolecule(), Long.valueOf(id))) {
			insertRecord(structureRecord);
		}
	}

	public synchronized void insertRecord(long id, MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = new StructureRecordImpl();
		structureRecordMaker.setId(id);
		structureRecordMaker.insertRecord(molRecord, structureRecord);
		structureRecord.setId(id);
		insertRecord(structureRecord);
	}
	
	public synchronized void insertRecord(long id, Molecule molecule) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = getInsertStructureRecord(id, molecule);
		insertRecord(structureRecord);
	}


	public synchronized long insertRecord(Molecule molecule) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = getInsertStructureRecord(molecule);
		insertRecord(structureRecord);
		// The generated long id goes through intValue before being returned as a long.
		return structureRecord.getId().intValue();
	}

	public synchronized void updateRecord(StructureRecord structureRecord) {
		int id = structureRecord.getId().intValue();
		records.put(id, structureRecord);
		updates.add(id);
	}


	public synchronized void updateRecord(long id, MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = new StructureRecordImpl();
		// Unlike the insert paths, the id goes on the record before the maker runs, and the
		// maker's setId is not called.
		structureRecord.setId(id);
		structureRecordMaker.updateRecord(molRecord, structureRecord);
		updateRecord(structureRecord);
	}

	
	public synchronized void updateRecord(long id, MolRecord molRecord, DuplicateSearcher duplicateSearcher) throws Exception {
		StructureRecord structureRecord = new StructureRecordImpl();
		structureRecord.setId(id);
		structureRecordMaker.updateRecord(molRecord, structureRecord);
		if (!duplicateSearcher.hasDuplicate(structureRecordMaker.getMolecule(), Long.valueOf(id))) {
			updateRecord(structureRecord);
		}
	}

	
	public synchronized void updateRecord(long id, Molecule molecule) throws PersistenceException, StructureRecordMakerException {
		StructureRecord structureRecord = getUpdateStructureRecord(id, molecule);
		updateRecord(structureRecord);
	}	
	
	
	public synchronized void deleteRecord(long id) {
		// The record leaves the map, but an id already queued in inserts or updates stays there;
		// the retriever then finds no record for it.
		int intId = Long.valueOf(id).intValue();
		records.remove(Integer.valueOf(intId));
		deletes.add(intId);
	}	
	
	
	
	@Override
	public synchronized boolean isValid(ConnectionHandler ch) {
    	// Valid only while nothing is pending; the connection handler is not consulted.
    	if (inserts.size() > 0)
    		return false;
    	
    	if (updates.size() > 0)
    		return false;
    	
    	if (deletes.size() > 0)
    		return false;    	
    	
    	return true;
	}
	
	
	@Override
	public synchronized void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) {
		//no-op
	}
	

	@Override
	public synchronized CacheChanges getChanges(ConnectionHandler ch) {
		// Copies are returned, so callers cannot change the pending lists; the lists are emptied
		// only as records are read through the retriever.
		return new CacheChanges(updates.clone(), inserts.clone(), deletes.clone(), false, false);
	}

	@Override
	public void markChanges(ConnectionHandler ch) {
	}
	
	@Override
	public void deleteMarkedChanges(ConnectionHandler ch) {
	}

	@Override
	public synchronized StructureRecordRetriever getStructureRecordRetriever(final ConnectionHandler ch) {
		return new StructureRecordRetriever() {
			@Override
			public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
					List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache) throws PersistenceException {
				// Collecting into a set returns records in hash order rather than idList order.
				Set<StructureRecord> structureRecordsReturned = new HashSet<StructureRecord>();
				synchronized (CacheDirectUpdater.this) {
				if (idList == null) {
					// A full read with the data in the database and a live connection drops every
					// pending change and reads the whole table via SQL instead.
					if (storedInDB && ch.getConnection() != null) {
						records.clear();
						inserts.clear();
						updates.clear();
						deletes.clear();
						return new SqlStructureRecordRetriever(ch, tableName, indexedTableName).getRecordIterator(null,
								fieldNameList, acceptor, dbCache);
					}

					// Otherwise a full read takes every cached id and recurses, so it also
					// consumes every pending record.
					IntVector generatedIdList = new IntVector();
					for (Integer key : records.keySet()) {
						generatedIdList.add(key);
					}
					return getRecordIterator(generatedIdList, fieldNameList, acceptor, dbCache);
				}
				
				
				for (int i = 0; i < idList.size(); i++) {
					int id = idList.get(i);
					
					// Example: id 7 inserted then updated is removed from inserts, and updates
					// still contains it, so its record stays in the map and 7 stays in updates for
					// a later read. Id 8 only updated is removed from updates, and its record
					// leaves the map.
					boolean wasInserted = inserts.removeElement(id);
					boolean wasUpdated;
					if (!wasInserted) {
						wasUpdated = updates.removeElement(id);
					} else {
						wasUpdated = updates.contains(id);
					}

					StructureRecord structureRecord;
					if (wasInserted && wasUpdated) {
						// a record that was inserted and updated right after is kept in the map
						structureRecord = records.get(id);
					} else {
						// Every other case removes the record, so it is handed out once.
						structureRecord = records.remove(Integer.valueOf(id));
					}

					// A deleted id has no record, so nothing is returned for it and the acceptor
					// is not asked.
					if (structureRecord != null) {
						if (acceptor == null || acceptor.isAccepted(id)) {
							structureRecordsReturned.add(structureRecord);
						}
					}
					
					// The delete marker is dropped whether or not a record was found.
					deletes.removeElement(id);
				}
				}
				
				// The iterator walks a local set built under the lock, so iterating does not hold
				// the lock; close has nothing to release.
				final Iterator<StructureRecord> structureRecordIterator = structureRecordsReturned.iterator();
				return new CloseableExIterator<StructureRecord, PersistenceException>() {

					@Override
					public StructureRecord next() throws PersistenceException {
						return structureRecordIterator.next();
					}

					@Override
					public boolean hasNext() throws PersistenceException {
						return structureRecordIterator.hasNext();
					}

					@Override
					public void close() throws PersistenceException {
					}
				};
			}
		};
	}
	

	
	public void createStructureRecordMaker(ConnectionHandler ch) throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
		// Passes null for both the indexed table and the indexed column.
		createStructureRecordMaker(ch, null, null);
	}

	public void createStructureRecordMaker(ConnectionHandler ch, String indexedTable, String indexedColumn) 
	throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
		structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, tableName, indexedTable, indexedColumn);
		// Empty structures are allowed, so records can be built for molecules with no atoms.
		this.structureRecordMaker.setEmptyStructuresAllowed(true);
	}
	
	public void createStructureRecordMaker(StructureCollectionMetaData scmd, List<String> insertDescrpitorNames,
			List<String> updateDescriptorNames, Map<String, String> descriptorTypes, Map<String, String> descriptorSettings)
			throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
		// Builds the maker from collection metadata and descriptor settings rather than from a
		// connection.
		UpdateHandlerMetaData uhmd = new UpdateHandlerMetaData(scmd, true, insertDescrpitorNames, updateDescriptorNames,
				descriptorTypes, descriptorSettings);
		structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(false, uhmd, tableName);
		structureRecordMaker.setEmptyStructuresAllowed(true);
	}

	@Override
	public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
		// This updater never asks for a full reload, whatever the counts.
		return false;
	}

	@Override
	public boolean isDataStoredInDB() {
		return storedInDB;
	}
	
	@Override
	public boolean isAllDataStoredInCache() {
		return storedAllInCache;
	}

	@Override
	public boolean isCachePreferred() {
		return isCachePreferred;
	}
	
	public void setCachePreferred(boolean isCachePreferred) {
		this.isCachePreferred = isCachePreferred;
	}

	@Override
	public boolean isDbUsedForUpdate() {
		// Changes are kept only in memory, so the database is never reported as used for updates.
		return false;
	}
	
	
	@Override
	public void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler conh)throws PersistenceException{
		//no-op
	}
	
	/**
	 * Builds the record only; nothing is recorded until the result is passed to insertRecord.
	 */
	public StructureRecord getInsertStructureRecord(long id, Molecule molecule) throws StructureRecordMakerException, PersistenceException {
		StructureRecord structureRecord = new StructureRecordImpl();
		structureRecordMaker.setId(id);
		structureRecordMaker.insertRecord(molecule, structureRecord);
		structureRecord.setId(id);
		return structureRecord;
	}
	

	public StructureRecord getInsertStructureRecord(Molecule molecule) throws StructureRecordMakerException, PersistenceException {
		// A new id is used up even when the maker then throws.
		long id = nextId.addAndGet(1);
		return getInsertStructureRecord(id, molecule);
	}

	/**
	 * Like getInsertStructureRecord, but the maker's update path fills the record.
	 */
	public StructureRecord getUpdateStructureRecord(long id, Molecule molecule) throws StructureRecordMakerException, PersistenceException {
		StructureRecord structureRecord = new StructureRecordImpl();
		structureRecordMaker.setId(id);
		structureRecordMaker.updateRecord(molecule, structureRecord);
		structureRecord.setId(id);
		return structureRecord;
	}

}
