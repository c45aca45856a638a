package beldetia.jchem.db.cache;

import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.CdTableField;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Cache of molecule, reaction and query collections (every collection type but Markush
 * libraries).
 */
public final class GeneralCache extends JChemCache {

    public GeneralCache(
            ConnectionHandler conh,
            TargetCollectionMetaData metaData,
            int columnsToCache,
            CachePool cachePool,
            Boolean pinned,
            String indexedTableName,
            String indexedColumnName,
            boolean registrationNeeded) throws SQLException, PersistenceException, IOException, StructureRecordMakerException {
        // The argument order differs from this constructor's own: cachePool comes before
        // columnsToCache.
        super(conh, metaData, cachePool, columnsToCache, pinned, indexedTableName, indexedColumnName,
                registrationNeeded, false, null);
    }

    /**
     * Query collections keep their search structures as SMARTS, the others as SMILES.
     */
    @Override
    boolean isSmilesCached() {
        // This check and isSmartsCached must stay complementary, so that each collection type
        // caches exactly one of SMILES and SMARTS.
        return collectionType != StructureCollectionType.QUERY_STRUCTURES;
    }

    @Override
    boolean isSmartsCached() {
        return collectionType == StructureCollectionType.QUERY_STRUCTURES;
    }

    @Override
    boolean isMarkushCached() {
        // Markush libraries have their own cache class and never use this one.
        return false;
    }

    /**
     * The hash codes are cached only when the updater keeps all data in the cache; otherwise
     * duplicate and exact searches screen on them in the database.
     */
    @Override
    public boolean isHashCached() {
        // The updater is asked on every call, so the answer follows its current setting rather
        // than a value fixed at construction.
        return cacheUpdater.isAllDataStoredInCache();
    }

    /**
     * Original structures and descriptor data are cached only when the updater keeps all data in
     * the cache.
     */
    @Override
    public boolean isOriginalStructureCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isMdDataCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    /**
     * Every structure table has the tautomer hash, tautomer fragment hash and screen descriptor
     * columns, so they are all cached.
     */
    @Override
    public boolean isCached(CdTableField cdTableField) {
        return true;
    }
}
