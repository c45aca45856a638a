package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.license.LicenseException;

/**
 * A store of structure collections (a database holding structure tables).
 */
public interface StructureRepository {

    /**
     * Creates a collection from table options.
     *
     * @param structureTableOptions options of the new collection
     * @return the new collection
     */
    StructureCollection createCollection(StructureTableOptions structureTableOptions)
            throws PersistenceException, LicenseException;

    /**
     * Creates a collection from a physical configuration and meta data.
     *
     * @param collectionName name of the new collection
     * @param configuration physical configuration
     * @param metaData meta data
     * @return the new collection
     */
    StructureCollection createCollection(String collectionName, CollectionPhysicalConfiguration configuration,
            StructureCollectionMetaData metaData) throws PersistenceException, LicenseException;

    /**
     * @param collectionName name of the collection to drop
     */
    void dropCollection(String collectionName) throws PersistenceException;

    /**
     * @return names of all collections of the repository
     */
    String[] getAllCollectionNames() throws PersistenceException;

    /**
     * @param collectionName name of a collection
     * @return the collection of that name
     */
    StructureCollection getCollection(String collectionName) throws PersistenceException;

    /**
     * @return meta data of the repository
     */
    StructureRepositoryMetaData getRepositoryMetaData();

    /**
     * @param collectionName name of a collection
     * @return true if the collection exists
     */
    boolean isCollectionExist(String collectionName) throws PersistenceException;
}
