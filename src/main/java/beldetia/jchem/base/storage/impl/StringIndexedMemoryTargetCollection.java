/*
 * Keeps an in-memory structure collection whose entries are addressed by caller-chosen string
 * identifiers, each mapped to a numeric id taken from an atomic counter. insertStructure assigns
 * the next id and records the mapping when the insert succeeds. save finds an identifier's cached
 * index entry, rebuilds a StructureRecord from it and writes it, paired with the identifier, as a
 * string row. load reverses that path by inserting the decoded record straight into the cache and
 * registering its identifier. Both insert and load then try to reload the cache, and a reload
 * failure is only logged.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.struc.Molecule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StringIndexedMemoryTargetCollection extends AbstractMemoryTargetCollection {
    
    private static final Logger LOGGER = Logger.getLogger(StringIndexedMemoryTargetCollection.class.getName());
    
    private final PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod;
    
    /**
     * Last id handed out: it starts at 0, so the first inserted structure gets 1, and load raises
     * it to the largest loaded id so later inserts stay above it.
     */
    private final AtomicLong id = new AtomicLong(0);
    
    private Map<String, Long> identifier2IdMap = new HashMap<>();
    
    StringIndexedMemoryTargetCollection(
        StructureCollectionMetaData metadata, 
        PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod,
        JChemCache cache
    ) throws Exception {
        this(metadata, persistencyMethod, cache, new HashMap<String, Long>());
    }
    
    StringIndexedMemoryTargetCollection(
        StructureCollectionMetaData metadata, 
        PersistencyMethod<StructureRecordWithIdentifier, String> persistencyMethod,
        JChemCache cache,
        Map<String, Long> identifier2IdMap
    ) throws Exception {
        super(metadata, cache);
        Objects.requireNonNull(persistencyMethod);
        Objects.requireNonNull(identifier2IdMap);
        this.persistencyMethod = persistencyMethod;
        this.identifier2IdMap = identifier2IdMap;
    }
    
    public boolean isDuplicateChecking() throws PersistenceException {
        return getMetaData().isDuplicateFiltering();
    }
    
    public boolean insertStructure(String identifier, Molecule mol) throws Exception {
        // The id is consumed even when the insert is rejected, so ids can have gaps. An identifier
        // that is already present has its mapping replaced by put.
        final Long newId = id.incrementAndGet();
        final boolean isInserted = insertStructure(newId, mol);
        if (isInserted) {
            identifier2IdMap.put(identifier, newId);
        }
        // The cache reload is attempted whether or not the structure was inserted.
        tryLoadCache();
        return isInserted;
    }
    
    public Collection<String> getAllIdentifiers() {
        // The read-only view is backed by the map's key set, so it reflects later inserts and
        // loads, and its iteration order is that of a HashMap.
        return Collections.unmodifiableCollection(identifier2IdMap.keySet());
    }
    
    public MemoryTargetRow save(String identifier) throws PersistenceException {
        if (!identifier2IdMap.containsKey(identifier)) {
            throw new IllegalArgumentException("Non-existent id was specified for saving: " + identifier);
        }
        final Long currentId = identifier2IdMap.get(identifier);
        // The id is narrowed to int for the cache lookup, and the returned position then indexes
        // the cache store.
        final int index = getCache().findID(currentId.intValue());
        MolIndexEntry molIndexEntry = getCache().getStore().get(index);
        StructureRecord structureRecord = molIndexEntry2StructureRecord(currentId, molIndexEntry);
        StructureRecordWithIdentifier recordWithIdentifier = new StructureRecordWithIdentifier(structureRecord, identifier);
        // get() throws NoSuchElementException if write yields an empty Optional.
        final String persistedResult = persistencyMethod.write(recordWithIdentifier).get();
        return new MemoryTargetRow(persistedResult);
    }
    
    private StructureRecord molIndexEntry2StructureRecord(Long currentId, MolIndexEntry molIndexEntry) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecord.setFingerPrints(molIndexEntry.getFingerprint().asArray());
        structureRecord.setFlags(molIndexEntry.getFlags());
        structureRecord.setHash(molIndexEntry.getHash());
        structureRecord.setId(currentId);
        structureRecord.setStructureAsByteArray(molIndexEntry.getOriginalStructure());
        structureRecord.setScreenDescriptor(molIndexEntry.getScreenDescriptor());
        // How the stored search-structure bytes are interpreted depends on the collection type: a
        // SMARTS string for query structures, raw Markush data plus a descriptor in slot 0 for
        // Markush libraries, and a SMILES string otherwise.
        switch (getMetaData().getCollectionType()) {
            case QUERY_STRUCTURES:
                structureRecord.setSmarts(ByteArrayConverterUtil.convertToString(molIndexEntry.getSearchStructure()));
                break;
            case MARKUSH_LIBRARIES:
                structureRecord.setMarkushData(molIndexEntry.getSearchStructure());
                structureRecord.setMarkushDescriptor(0, molIndexEntry.getMdData());
                break;
            default:
                structureRecord.setSmiles(ByteArrayConverterUtil.convertToString(molIndexEntry.getSearchStructure()));
        }
        structureRecord.setTautomerHash(molIndexEntry.getTautomerHash());
        structureRecord.setTautomerFragmentHash(molIndexEntry.getTautomerFragmentHash());
        return structureRecord;
    }
    
    public void load(MemoryTargetRow persistedStructureRecord) {
        final String persisted = persistedStructureRecord.getData();
        StructureRecordWithIdentifier recordWithIdentifier = persistencyMethod.read(persisted).get();
        final String identifier = recordWithIdentifier.getIdentifier();
        // The duplicate check runs before the cache is touched, so a rejected row leaves the
        // cache, the map and the counter unchanged.
        if (identifier2IdMap.containsKey(identifier)) {
            throw new IllegalArgumentException("Duplicate identifier: " + identifier);
        }
        StructureRecord record = recordWithIdentifier.getRecord();
        ((CacheDirectUpdater)getCache().getCacheUpdater()).insertRecord(record);
        identifier2IdMap.put(identifier, record.getId());
        // Keeps the counter at the maximum: with a counter of 5, loading id 12 sets it to 12,
        // while loading id 3 leaves it at 5.
        id.accumulateAndGet(record.getId(), Math::max);
        tryLoadCache();
    }
    
    /**
     * Exceptions are logged at WARNING and swallowed, so insertStructure and load still return
     * normally when the cache reload fails.
     */
    private void tryLoadCache() {
        try {
            loadCache();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception caught when trying to update cache", e);
        }
    }
}
