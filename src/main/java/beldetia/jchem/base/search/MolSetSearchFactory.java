/*
 * Builds what a database structure search needs: target collections, JChem caches taken from a
 * cache pool, and ready-to-run MolSetSearch instances. Every target-collection factory method
 * constructs a MixedTargetCollection. The StructureCollection overloads first wrap that
 * collection's metadata in CachedTargetCollectionMetaData and then delegate. createSearch builds a
 * cache from the collection's own metadata, attaches it to the collection, configures a new
 * MolSetSearch, and finally asks the collection to load whatever data the options need. The cache
 * is therefore attached before that update step runs.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.search.MixedTargetCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.ComposingCacheFactory;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * MolSetSearch factory. Creates target collections, JChem caches and
 * {@link MolSetSearch} instances over them.
 */
public class MolSetSearchFactory {

    private static final boolean createSqlOnlyTargetCollections = false;

    /**
     * Only this variant passes a StructureLoadErrorHandler on to MixedTargetCollection; the other
     * overloads use the constructors without one.
     */
    public static CurrentTargetCollection createTargetCollectionWithErrorHandler(final ConnectionHandler conh,
            final TargetCollectionMetaData targetCollectionMetaData, final String indexedTable,
            final String indexedColumn, final StructureLoadErrorHandler structureLoadErrorHandler)
            throws SQLException, PersistenceException, DatabaseSearchException {
        return new MixedTargetCollection(conh, targetCollectionMetaData, indexedTable, indexedColumn,
                structureLoadErrorHandler);
    }

    /**
     * Converts the structure collection's metadata into CachedTargetCollectionMetaData, then
     * delegates to the metadata overload, so both entry points yield the same kind of collection
     * over the given table and column.
     */
    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(final ConnectionHandler conh,
            final StructureCollection structureCollection, final String indexedTable, final String indexedColumn)
            throws SQLException, PersistenceException, DatabaseSearchException {
        TargetCollectionMetaData targetCollectionMetaData = new CachedTargetCollectionMetaData(
                structureCollection.getStructureCollectionMetaData());
        return createTargetCollectionOnCartridgeTable(conh, targetCollectionMetaData, indexedTable, indexedColumn);
    }

    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(final ConnectionHandler conh,
            final TargetCollectionMetaData targetCollectionMetaData, final String indexedTable,
            final String indexedColumn) throws SQLException, PersistenceException, DatabaseSearchException {
        return new MixedTargetCollection(conh, targetCollectionMetaData, indexedTable, indexedColumn);
    }

    /**
     * The metadata is read from the target collection itself, so the cache built inside is keyed
     * on the same metadata the collection already carries.
     */
    public static <T> MolSetSearch createSearch(final ConnectionHandler conh,
            final CurrentTargetCollection targetCollection, final JChemSearchOptions searchOptions,
            final String indexedTableName, final String indexedColumnName)
            throws SQLException, PersistenceException, DatabaseSearchException {
        return createMolSetSearchImpl(conh, searchOptions, targetCollection.getMetaData(), targetCollection,
                indexedTableName, indexedColumnName);
    }

    /**
     * Same metadata wrapping as the cartridge-table overload, but the result is bound to no
     * indexed table or column.
     */
    public static CurrentTargetCollection createTargetCollection(final ConnectionHandler conh,
            final StructureCollection structureCollection) throws PersistenceException, SQLException {
        final CachedTargetCollectionMetaData cachedTargetCollectionMetaData = new CachedTargetCollectionMetaData(
                structureCollection.getStructureCollectionMetaData());
        return createTargetCollection(conh, cachedTargetCollectionMetaData);
    }

    public static CurrentTargetCollection createTargetCollection(
            final ConnectionHandler conh,
            final TargetCollectionMetaData targetCollectionMetaData)
            throws PersistenceException, SQLException {
        // Null table and column names leave the collection without an indexed table.
        return new MixedTargetCollection(conh, targetCollectionMetaData, null, null);
    }

    /**
     * Creates the JChem cache for the target collection and a search on it
     * that is ready to use.
     */
    private static MolSetSearch createMolSetSearchImpl(final ConnectionHandler conh,
            final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData,
            final CurrentTargetCollection targetCollection,
            final String indexedTableName, final String indexedColumnName)
            throws PersistenceException, SQLException, DatabaseSearchException {

        // Whether the cache must be registered comes from the search options, not from the caller.
        final JChemCache cache = createJChemCache(conh, targetCollectionMetaData, indexedTableName,
                indexedColumnName, searchOptions.isCacheRegistrationNeeded());
        // The cache is attached before the search is configured, so the collection already has it
        // when updateBeforeSearchIfNeeded runs below.
        targetCollection.setJChemCache(cache);


        // An empty name gives the java.util.logging root logger.
        final MolSetSearch molSetSearch = new MolSetSearch(Logger.getLogger(""));
        molSetSearch.setTargetCollection(targetCollection);
        molSetSearch.setTimer(new DefaultTimer(-1L));
        molSetSearch.setSearchOptions(searchOptions);
        // MolSetSearch.getNeededData derives from the options which data the search will read, and
        // the collection loads it now, so the returned search needs no further setup.
        targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(searchOptions));


        return molSetSearch;
    }

    public static JChemCache createJChemCache(final ConnectionHandler conh,
            final TargetCollectionMetaData targetCollectionMetaData, final String indexedTableName,
            final String indexedColumnName, final boolean registrationNeeded)
                    throws PersistenceException, SQLException, DatabaseSearchException {
        // Uses the process-wide CachePool singleton; callers that manage their own pool use the
        // overload below.
        return createJChemCache(conh, targetCollectionMetaData, CachePool.getInstance(), indexedTableName,
                indexedColumnName, registrationNeeded);
    }

    public static JChemCache createJChemCache(final ConnectionHandler conh,
            final TargetCollectionMetaData targetCollectionMetaData, final CachePool cachePool,
            final String indexedTableName, final String indexedColumnName,
            final boolean registrationNeeded)
                    throws PersistenceException, SQLException, DatabaseSearchException {

        // ComposingCacheFactory receives the pool and the metadata, plus a
        // DefaultJChemCacheFactory it can use to build the cache; that factory carries the
        // connection, the Markush descriptor names, the indexed table and column, and the
        // registration flag.
        final JChemCache cache = ComposingCacheFactory.createCache(cachePool,
                targetCollectionMetaData,
                new ComposingCacheFactory.DefaultJChemCacheFactory(
                        cachePool,
                        conh,
                        targetCollectionMetaData,
                        MarkushTableInfo.getMarkushDescriptorNames(),
                        null,
                        indexedTableName,
                        indexedColumnName,
                        registrationNeeded));


        return cache;
    }

}
