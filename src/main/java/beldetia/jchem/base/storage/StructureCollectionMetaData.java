package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.search.options.TautomerEqualityMode;

/**
 * A collection of metadata for structure collections important to the core module.
 */
public interface StructureCollectionMetaData {

    /**
     * Gets containing repository metadata.
     *
     * @return repository metadata
     */
    StructureRepositoryMetaData getRepositoryMetaData();

    /**
     * Loads the metadata of the molecular descriptor having a given name.
     *
     * @param attrName molecular descriptor name
     * @return molecular descriptor metadata object
     * @throws PersistenceException thrown on SQL errors
     */
    StructureCollectionMdMetaData getMdMetaData(final String attrName) throws PersistenceException;

    /**
     * Loads the names of molecular descriptors that have been calculated for calculable terms of the collection.
     *
     * @return calculable term names
     * @throws PersistenceException thrown on SQL errors
     */
    String[] getMolecularDescriptorNames() throws PersistenceException;

    /**
     * Loads Chemical Term mapped to given column (if any).
     *
     * @param collectionFieldName name of mapped column
     * @return Chemical Term
     * @throws PersistenceException thrown on SQL errors
     */
    String getChemTermForColumn(final String collectionFieldName) throws PersistenceException;

    /**
     * Loads Chemical Terms which need to be computed automatically during collection update. Contains array of the
     * column field names of collection.
     *
     * @return  array of Chemical Terms
     * @throws PersistenceException thrown on SQL errors
     */
    String[] getAutoCalculatedChemicalTerms() throws PersistenceException;

    /**
     * Loads names of collection columns auto-maintained from Chemical Terms.
     *
     * @return names of columns
     * @throws PersistenceException thrown on SQL errors
     */
    String[] getChemTermColumns() throws PersistenceException;

    /**
     * Retrieve collection type of the given structure collection.
     *
     * @return collection type enum value
     * @throws PersistenceException thrown on SQL errors
     */
    StructureCollectionType getCollectionType() throws PersistenceException;

    /**
     * Gets tautomer duplicate filtering enabled.
     *
     * @return true if duplication filtering including tautomer equality is enabled
     * @throws PersistenceException thrown on SQL errors
     */
    boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException;

    /**
     * Gets tautomer equality mode.
     *
     * @return tautomer equality mode
     * @throws PersistenceException thrown on SQL errors
     */
    TautomerEqualityMode getTautomerEqualityMode() throws PersistenceException;

    /**
     * Gets duplicate filtering enabled.
     *
     * @return duplicate filtering enabled
     * @throws PersistenceException thrown on SQL errors
     */
    boolean isDuplicateFiltering() throws PersistenceException;

    /**
     * Gets XML of standardizer configuration used in the collection's structure handler.
     * @return xml of standardizer configuration
     */
    String getStandardizerConfig() throws PersistenceException;

    /**
     * Gets XML of standardizer query configuration used in the collection's structure handler.
     * @return xml of standardizer query configuration
     */
    String getStandardizerQueryConfig() throws PersistenceException;

    /**
     * Gets the number of structural fingerprint columns of the collection.
     * @return the number of structural fingerprint columns
     * @throws PersistenceException thrown on SQL errors
     */
    int getNumberOfStructuralFPColumns() throws PersistenceException;

    /**
     * Basic structural keys metadata concatenated to a String.
     *
     * @return keys
     * @throws PersistenceException thrown on SQL errors
     */
    String getStructuralKeys() throws PersistenceException;

    /**
     * Retrieve the number of chemical hashed fingerprint columns.
     *
     * @return number of chemical hashed fingerprint
     * @throws PersistenceException thrown on SQL errors
     */
    int getNumberOfChemicalHashedFPColumns() throws PersistenceException;

    /**
     * Checks the collection structure version.
     *
     * @param prepareForUpdate true if reading version for later update operation (DBCP query)
     * @throws PersistenceException thrown in case of a table structure problem
     */
    void checkCollectionVersion(final boolean prepareForUpdate) throws PersistenceException;

    /**
     * Gets the validity timestamp (short version).
     *
     * @return validity timestamp
     * @throws PersistenceException thrown on database SQL error or mismatch with validity on server
     */
    String getCacheValidityTimestamp() throws PersistenceException;

    /**
     * Gets the validity timestamp (short version).
     *
     * @return validity timestamp
     * @throws PersistenceException thrown on database SQL error
     */
    String getValidityTimestamp() throws PersistenceException;

    /**
     * Updates the validity timestamp with a new value.
     *
     * @throws PersistenceException thrown on SQL errors
     */
    void updateValidityTimestamp() throws PersistenceException;

    /**
     * Retrieve whether the standardizer is set to disregard stereo information.
     *
     * @return true if the standardizer is set to find in-exact matches, false means that standardizer is set to find
     * conserve stereo info (find exact match)
     */
    boolean isAbsoluteStereo() throws PersistenceException;

    /**
     * Number of bits of the collection's fingerprint setup.
     */
    int getNumberOfBits() throws PersistenceException;

    /**
     * Number of ones of the collection's fingerprint setup.
     */
    int getNumberOfOnes() throws PersistenceException;

    /**
     * Number of edges of the collection's fingerprint setup.
     */
    int getNumberOfEdges() throws PersistenceException;

    /**
     * Check version data.
     *
     * @throws PersistenceException
     */
    void checkVersion() throws PersistenceException;

    /**
     * Gets supporting compressed structure field.
     *
     * @return true if compressed structure field is supported
     * @throws PersistenceException
     */
    boolean isCompressedStructureFieldSupported() throws PersistenceException;

    /**
     * Gets the qualified name of the collection.
     */
    String getQualifiedCollectionName() throws PersistenceException;

    /**
     * Tells whether the structure table is an index table.
     * @return true for an index table
     */
    boolean isIndexTable();

    /**
     * @return the cache updater type of the collection
     */
    CacheUpdaterType getCacheUpdaterType() throws PersistenceException;
}
