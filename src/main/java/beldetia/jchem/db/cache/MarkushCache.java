/*
 * Cache variant for Markush structure tables. It hands its arguments to JChemCache with a true
 * flag and the Markush descriptor table names, then reports which kinds of data it holds. SMILES
 * and SMARTS are never reported as cached, and Markush data always is. Hash, original structure
 * and molecular descriptor data count as cached only once the updater reports that all data is
 * stored in memory.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

public final class MarkushCache extends JChemCache {
    
    
    public MarkushCache(
            ConnectionHandler conh,
            TargetCollectionMetaData metaData,
            int columnsToCache,
            CachePool cachePool,            
            String[] markushDescriptorTables,
            Boolean pinned,            
            String indexedTableName, 
            String indexedColumnName, 
            boolean registrationNeeded) throws SQLException, DatabaseSearchException, PersistenceException, IOException, StructureRecordMakerException {
        // columnsToCache and cachePool are passed to the superclass in the opposite order from
        // this constructor's parameters.
        super(conh, metaData, cachePool, columnsToCache, pinned, indexedTableName, indexedColumnName, registrationNeeded, true, markushDescriptorTables);
    }

    @Override
    public boolean isSmilesCached() {
        return false;
    }

    @Override
    public boolean isSmartsCached() {
        return false;
    }

    @Override
    public boolean isMarkushCached() {        
        return true;
    }

    @Override
    public boolean isHashCached() {        
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isOriginalStructureCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isMdDataCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isCached(CdTableField cdTableField) {
        // Tautomer fragment hash, tautomer hash and screen descriptor fields are always reported
        // as cached. Any other field depends on whether the full data set has been loaded.
        return  cdTableField == CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD
                || cdTableField == CdTableField.TAUTOMER_HASH_FIELD
                || cdTableField == CdTableField.SCREEN_DESCRIPTOR_FIELD
                || cacheUpdater.isAllDataStoredInCache();
    }    
}
