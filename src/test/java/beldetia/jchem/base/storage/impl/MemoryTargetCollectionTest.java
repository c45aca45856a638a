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
        assertFalse(collection.insertStructure(MolImporter.importMol("OCC")));
        assertEquals(2, collection.getCache().getStructureCount());
    }
}
