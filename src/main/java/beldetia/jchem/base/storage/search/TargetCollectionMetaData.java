package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

/**
 * Meta data of a search structure table, with definitions determining the
 * behavior of the search engine.
 *
 * <p>The following metainformation is stored:
 * <ul>
 * <li>configuration and algorithm options of the search operations (e.g.: the input structure
 *     of the search operation has to be standardized before search, while the stored structures
 *     have to be standardized when they are being loaded into the database);</li>
 * <li>name and data types of custom index fields which my be searched;</li>
 * <li>the structure type of the stored data (molecule, reaction).</li>
 * </ul></p>
 *
 *
 */
public interface TargetCollectionMetaData {


    /**
     * Checks whether this metadata still applies on the given connection, optionally against the
     * validity timestamp.
     */
    boolean isCollectionValidFor(ConnectionHandler con, boolean checkValidity, String timestamp) throws PersistenceException;

    /**
     * Returns descriptors of the auto-calculated chemical terms that has to be included in the search context.
     * A descriptor is the Java class name of a chemical term followed by the # chatacter roughly + modification.
     *
     * @return descriptor array
     */
    String[] getAutoCalculatedChemicalTerms();

    String[] getAutoCalculatedChemicalTermsColumns();

    /**
     * This value is used by the search engine to determine how to process the
     * structure input string associated with the search query. See the description
     * of {@link StructureCollectionType} for details.
     *
     *
     * @return the type of the structures stored in the table
     */
    StructureCollectionType getCollectionType();

    String getRepositoryMetaDataUUID();

    String getQualifiedCollectionName();

    /**
     * True puts the SQL collections into cartridge mode.
     */
    boolean isIndexTable();


    String getValidityTimestamp();

    boolean isDuplicateFiltering();


    StructureCollectionMdMetaData getMdMetaData(String metadataName) throws PersistenceException;

    /**
     * Fingerprint sizing used to build and compare stored fingerprints.
     */
    int getNumberOfBits();

    int getNumberOfOnes();

    int getNumberOfEdges();

    int getNumberOfStructuralFPColumns();

    int getNumberOfChemicalHashedFPColumns();

    String getStandardizerConfig();

    /**
     * The configuration used when standardizing query input, as opposed to stored structures.
     */
    String getStandardizerQueryConfig();

    boolean isTautomerDuplicateFilteringEnabled();

    /**
     * Used together with tautomer duplicate filtering when matching tautomers.
     */
    TautomerEqualityMode getTautomerEqualityMode();

    String getStructuralKeys();

    boolean isAbsoluteStereo();

    CacheUpdaterType getCacheUpdaterType();

    IdAcceptor getIdAcceptor();

}
