/*
 * In-memory structure collection built on AbstractMemoryTargetCollection; edits go to the
 * inherited JChemCache or its cache updater rather than to a database. Structures arrive one at a
 * time, as batches of StructureRecords, or read from a file. A record can be turned into a string
 * through the persistency method and later inserted from that string, so both steps rely on the
 * same method. The string-based methods cast the cache updater to CacheDirectUpdater.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

public class MemoryTargetCollection extends AbstractMemoryTargetCollection {

    /**
     * Converts StructureRecords to and from strings for createInsertString and
     * insertStructure(String).
     */
    private final PersistencyMethod<StructureRecord, String> structureRecordPersitencyMethod;

    MemoryTargetCollection(StructureCollectionMetaData structureCollectionMetaData, PersistencyMethod<StructureRecord, String> structureRecordPersistencyMethod, JChemCache cache) throws Exception {
        super(structureCollectionMetaData, cache);
        this.structureRecordPersitencyMethod = structureRecordPersistencyMethod;
    }

    public void editStructureRecords(List<StructureRecord> insertRecords, List<StructureRecord> updateRecords, int[] deleteRecords) throws PersistenceException {
        getCache().editStructureRecords(insertRecords, updateRecords, deleteRecords);
    }

    /**
     * Delegates to the inherited two-argument insertStructure with null as the first argument.
     */
    public boolean insertStructure(Molecule mol) throws Exception {
        return insertStructure(null, mol);
    }

    /**
     * Returns false and changes nothing when the molecule would be a disallowed duplicate; a clone
     * is handed to the updater so later changes to the caller's molecule do not reach the cache.
     */
    public boolean updateStructure(long id, Molecule mol) throws Exception {
        if (isNotAllowedDuplicate(mol, id)) {
            return false;
        }
        getCacheUpdater().updateRecord(id, mol.clone());
        return true;
    }

    public void deleteStructure(long id) throws Exception {
        getCacheUpdater().deleteRecord(id);
    }

    /**
     * Inserts records until getRecord returns null; the stream is closed even if an insert throws,
     * but records inserted before the failure stay in the cache.
     */
    public void importMolecules(String fileName) throws Exception {
        try (FileInputStream is = new FileInputStream(fileName)) {
            ImportFileHandler importFileHandler = new ImportFileHandler(is, Collections.emptyList(), fileName);
            MolRecord record;
            while ((record = importFileHandler.getRecord()) != null) {
                insertMolRecord(record);
            }
        }

    }

    public void clear() {
        getCache().resetCache();
    }

    /**
     * Builds the record the direct updater would insert for this id and molecule and serializes
     * it; a cache updater that is not a CacheDirectUpdater causes a ClassCastException.
     */
    public String createInsertString(long id, Molecule molecule) throws Exception {
        StructureRecord sr = ((CacheDirectUpdater) getCache().getCacheUpdater()).getInsertStructureRecord(id, molecule);
        return structureRecordPersitencyMethod.write(sr).get();
    }

    /**
     * Reverses createInsertString: reads the string back into a StructureRecord and inserts it
     * directly through the CacheDirectUpdater.
     */
    public void insertStructure(String createdInsertString) throws Exception {
        ((CacheDirectUpdater) getCache().getCacheUpdater()).insertRecord(structureRecordPersitencyMethod.read(createdInsertString).get());
    }
}
