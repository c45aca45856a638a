package beldetia.jchem.base.storage;

/**
 * A collection of metadata for structure repositories, important for the core module.
 */
public interface StructureRepositoryMetaData {


    /**
     * Gets the resource name for cache registration.
     *
     * @return resource name for cache registration
     * @throws PersistenceException thrown on SQL errors
     */
    String getCacheRegistrationResourceName() throws PersistenceException;


    /**
     * Loads the read-only status of the database.
     *
     * @return true if the database is read-only
     */
    boolean isDatabaseReadOnly() throws PersistenceException;

    /**
     * Gets information about column data generated from 'chemterm' attribute in configuration.xml.
     *
     * @return true if at least a column is defined with 'chemterm'
     */
    boolean isChemTermColumnDefined() throws PersistenceException;

    /**
     * Gets the UUID of the database.
     *
     * @return UUID
     * @throws PersistenceException thrown on SQL errors
     */
    String getRepositoryUUID() throws PersistenceException;

    /**
     * Gets the repository registry (only for local caches).
     *
     * @return repository registry
     */
    String getRepositoryRegistry();
}
