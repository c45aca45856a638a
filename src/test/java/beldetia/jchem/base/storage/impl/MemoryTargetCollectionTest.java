/*
 * Builds memory-only target collections through MemoryTargetCollectionFactory and checks two
 * behaviours of their cache. With duplicate filtering on, inserting a structure already stored
 * returns false and adds nothing. A string-indexed collection rebuilt from per-key saves of
 * another collection keeps those rows when a new one is inserted, and gives the same saved data
 * for a shared key.
 */
package beldetia.jchem.base.storage.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.StructureTableOptions;

/**
 * A collection kept only in memory: its cache is loaded without any database.
 */
class MemoryTargetCollectionTest {

    @Test
    void duplicateFilteringCollectionRefusesAStoredStructure() throws Exception {
        StructureTableOptions options = new StructureTableOptions("memory", 0);
        options.setCacheUpdaterType(CacheUpdaterType.DIRECT_UPDATER_UNSTORED);
        options.setDuplicateFiltering(true);
        MemoryTargetCollection collection = MemoryTargetCollectionFactory.INSTANCE.createMemoryTargetCollection(options);

        assertTrue(collection.insertStructure(MolImporter.importMol("CCO")));
        assertTrue(collection.insertStructure(MolImporter.importMol("c1ccccc1")));
        // OCC is another SMILES for ethanol, so it is refused as a duplicate and the count stays
        // at 2.
        assertFalse(collection.insertStructure(MolImporter.importMol("OCC")));
        assertEquals(2, collection.getCache().getStructureCount());
    }

    @Test
    void structureInsertedAfterLoadingSavedRowsKeepsTheLoadedOnes() throws Exception {
        StringIndexedMemoryTargetCollection saved = MemoryTargetCollectionFactory.INSTANCE
                .createStringIndexedMemoryTargetCollection(new StructureTableOptions("memory", 0));
        saved.insertStructure("a", MolImporter.importMol("CCO"));
        saved.insertStructure("b", MolImporter.importMol("c1ccccc1"));

        StringIndexedMemoryTargetCollection loaded = MemoryTargetCollectionFactory.INSTANCE
                .createStringIndexedMemoryTargetCollection(new StructureTableOptions("memory", 0));
        // save(key) gives one row's data and load adds it to the collection, so the two loads
        // rebuild both rows before the insert. A count of 3 shows the new row was added beside
        // them rather than replacing them.
        loaded.load(saved.save("a"));
        loaded.load(saved.save("b"));
        assertTrue(loaded.insertStructure("c", MolImporter.importMol("CN")));

        assertEquals(3, loaded.getCache().getStructureCount());
        assertEquals(saved.save("a").getData(), loaded.save("a").getData());
    }
}
