package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.db.DuplicateSearcher;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the structure collections kept only in memory: the structures live in a
 * {@link JChemCache} whose {@link CacheDirectUpdater} takes the changes, and a change is applied
 * to the cache by {@link #loadCache()}.
 */
public abstract class AbstractMemoryTargetCollection {

    private final StructureCollectionMetaData metaData;

    private final JChemCache cache;

    /** A handler without connection: nothing is read from a database. */
    private final ConnectionHandler connectionHandler = new ConnectionHandler();

    /** The last id given to a structure; new structures without id get the next one. */
    private final AtomicLong nextId = new AtomicLong(0);

    /**
     * @param metaData meta data of the collection
     * @param cache the cache holding the structures; its updater must be a CacheDirectUpdater
     */
    protected AbstractMemoryTargetCollection(StructureCollectionMetaData metaData, JChemCache cache)
            throws Exception {
        this.metaData = metaData;
        this.cache = cache;
        // No database behind the cache: it is read-only, so loading neither reads database
        // properties nor registers, and the direct updater's changes are still applied.
        cache.setReadOnly(true);
        // A mutable copy of the descriptor names; the same list is passed for both name arguments
        // below.
        List<String> descriptorNames = new ArrayList<>(Arrays.asList(metaData.getMolecularDescriptorNames()));
        Map<String, String> descriptorTypes = new HashMap<>();
        Map<String, String> descriptorSettings = new HashMap<>();
        for (String descriptorName : descriptorNames) {
            StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(descriptorName);
            // A descriptor without its own meta data gets no entry in the type and settings maps.
            if (mdMetaData != null) {
                descriptorTypes.put(descriptorName, mdMetaData.getMDType());
                descriptorSettings.put(descriptorName, mdMetaData.getMDSettings());
            }
        }
        // Runs once, in the constructor, so it is set up before any insert can reach the updater.
        getCacheUpdater().createStructureRecordMaker(metaData, descriptorNames, descriptorNames, descriptorTypes,
                descriptorSettings);
    }

    /**
     * @return the cache holding the structures
     */
    protected JChemCache getCache() {
        return cache;
    }

    /**
     * @return the updater of the cache
     */
    protected CacheDirectUpdater getCacheUpdater() {
        return (CacheDirectUpdater) cache.getCacheUpdater();
    }

    /**
     * @return meta data of the collection
     */
    protected StructureCollectionMetaData getMetaData() {
        return metaData;
    }

    /**
     * Applies the changes taken by the updater to the cache.
     */
    protected void loadCache() throws Exception {
        cache.loadCache(connectionHandler);
    }

    /**
     * Inserts a structure read from a file, unless it is a duplicate the collection does not
     * allow.
     *
     * @param molRecord the record read
     */
    protected void insertMolRecord(MolRecord molRecord) throws Exception {
        if (metaData.isDuplicateFiltering()) {
            // Built in insert mode; it is closed in the finally block even when the insert throws.
            DuplicateSearcher duplicateSearcher = createDuplicateSearcher(false);
            try {
                getCacheUpdater().insertRecord(nextId.incrementAndGet(), molRecord, duplicateSearcher);
            } finally {
                duplicateSearcher.close();
            }
        } else {
            getCacheUpdater().insertRecord(nextId.incrementAndGet(), molRecord);
        }
        // Without this the cache would not show the new structure.
        loadCache();
    }

    /**
     * Inserts a structure, unless it is a duplicate the collection does not allow.
     *
     * @param id id of the new structure, or null for the next free id
     * @param mol the structure; a clone is stored
     * @return true if the structure was inserted
     */
    protected boolean insertStructure(Long id, Molecule mol) throws Exception {
        // A null id is passed as 0, so the check treats the structure as new rather than as a
        // replacement.
        if (isNotAllowedDuplicate(mol, id == null ? 0L : id.longValue())) {
            return false;
        }
        long newId;
        if (id == null) {
            newId = nextId.incrementAndGet();
        } else {
            newId = id.longValue();
            // Raises the counter to at least the given id, so generated ids never reuse it. For
            // example, with the counter at 5, inserting id 10 makes the next generated id 11. A
            // given id below the counter leaves the counter as it is.
            nextId.accumulateAndGet(newId, Math::max);
        }
        // Stores a clone, so later changes to the caller's molecule do not reach the cache.
        getCacheUpdater().insertRecord(newId, mol.clone());
        loadCache();
        return true;
    }

    /**
     * @param mol a structure to store
     * @param id id the structure would get or replace (0 or less: a new structure)
     * @return true if duplicate filtering is on and another structure of the collection equals
     *         this one
     */
    protected boolean isNotAllowedDuplicate(Molecule mol, long id) throws Exception {
        // With filtering off or an empty cache there is nothing to compare against, so no searcher
        // is built.
        if (!metaData.isDuplicateFiltering() || cache.getStructureCount() == 0) {
            return false;
        }
        // A positive id means update mode, and the id is passed as the record being replaced;
        // otherwise null is passed.
        DuplicateSearcher duplicateSearcher = createDuplicateSearcher(id > 0);
        try {
            return duplicateSearcher.hasDuplicate(mol, id > 0 ? Long.valueOf(id) : null);
        } finally {
            duplicateSearcher.close();
        }
    }

    private DuplicateSearcher createDuplicateSearcher(boolean isUpdate) throws PersistenceException {
        // A fresh target collection over the same in-memory cache for each check, using the
        // connectionless handler.
        CacheTargetCollection targetCollection = new CacheTargetCollection(connectionHandler, metaData, null);
        targetCollection.setJChemCache(cache);
        return new DuplicateSearcher(targetCollection, null, null, isUpdate);
    }
}
