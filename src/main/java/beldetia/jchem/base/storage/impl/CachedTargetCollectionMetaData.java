/*
 * Takes a one-time snapshot of a StructureCollectionMetaData into serializable fields, so later
 * reads return stored values instead of asking the source again. The constructor copies every
 * scalar and array. It keeps only the UUID from a private cached copy of the repository metadata.
 * It copies each molecular descriptor's metadata into a map keyed by descriptor name.
 * isCollectionValidFor loads fresh metadata through a ConnectionHandler and compares it with the
 * snapshot. Only the cache updater type and the id acceptor can change after construction, through
 * their setters.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <code>TargetCollectionMetaData</code> implementation that creates a meta
 * data cache at construction time.
 * 
 * 
 */
public class CachedTargetCollectionMetaData implements TargetCollectionMetaData, Serializable {

    private static final long serialVersionUID = 3121227459536033520L;
    private final String repositoryMetaDataUUID;
    private final String[] autoCalculatedChemicalTerms;
    private final String[] autoCalculatedChemicalTermsColumns;
    private final StructureCollectionType collectionType;
    private final String qualifiedCollectionName;
    private final boolean indexTable;
    private final String validityTimestamp;
    private final boolean duplicateFiltering;
    /**
     * Repository metadata copied eagerly from a base object; its getters only return these fields
     * and never call the base again, so the PersistenceException they declare is not thrown from
     * here.
     */
    private static class CachedStructureRepositoryMetaData implements StructureRepositoryMetaData, Serializable {

        private static final long serialVersionUID = 6130549302514675375L;
        private final String repositoryRegistry;
		private final String repositoryUUID;
        private final boolean chemTermColumnDefined;
        private final boolean databaseReadonly;
        private final String cacheRegistrationResourceName;

        /**
         * Any PersistenceException from the base propagates out of the constructor, so no
         * half-filled copy is ever returned.
         */
        CachedStructureRepositoryMetaData(StructureRepositoryMetaData base) throws PersistenceException {
            repositoryUUID = base.getRepositoryUUID();
            chemTermColumnDefined = base.isChemTermColumnDefined();
            databaseReadonly = base.isDatabaseReadOnly();
            cacheRegistrationResourceName = base.getCacheRegistrationResourceName();
            repositoryRegistry = base.getRepositoryRegistry();
        }

        @Override
        public String getCacheRegistrationResourceName() throws PersistenceException {
            return cacheRegistrationResourceName;
        }

        @Override
        public boolean isDatabaseReadOnly() throws PersistenceException {
            return databaseReadonly;
        }

        @Override
        public boolean isChemTermColumnDefined() throws PersistenceException {
            return chemTermColumnDefined;
        }

        @Override
        public String getRepositoryUUID() throws PersistenceException {
            return repositoryUUID;
        }

		@Override
		public String getRepositoryRegistry() {
			return repositoryRegistry;
		}
    }
    /**
     * Molecular descriptor metadata copied from a base object at construction; the Properties
     * reference is stored as the base returned it, not cloned here.
     */
    private static class CachedStructureCollectionMdMetaData implements StructureCollectionMdMetaData, Serializable {

        private static final long serialVersionUID = -2348769816676531557L;
        private final boolean mdUpdateOnInsert;
        private final String mdComment;
        private final String mdType;
        private final String mdSettings;
        private final Properties mdTableProperties;

        CachedStructureCollectionMdMetaData(StructureCollectionMdMetaData base) throws PersistenceException {
            mdUpdateOnInsert = base.getMDUpdateOnInsert();
            mdComment = base.getMDComment();
            mdType = base.getMDType();
            mdSettings = base.getMDSettings();
            mdTableProperties = base.getMdTableProperties();
        }

        @Override
        public boolean getMDUpdateOnInsert() throws PersistenceException {
            return mdUpdateOnInsert;
        }

        @Override
        public String getMDComment() throws PersistenceException {
            return mdComment;
        }

        @Override
        public String getMDType() throws PersistenceException {
            return mdType;
        }

        @Override
        public String getMDSettings() throws PersistenceException {
            return mdSettings;
        }

        @Override
        public Properties getMdTableProperties() throws PersistenceException {
            return mdTableProperties;
        }
    }
    /**
     * Filled only by the constructor; keys are descriptor names and lookups match them exactly,
     * since HashMap compares with equals.
     */
    private final Map<String, StructureCollectionMdMetaData> mdMetaDataMap = new HashMap<String, StructureCollectionMdMetaData>();
    private final int numberOfBits;
    private final int numberOfOnes;
    private final int numberOfEdges;
    private final int numberOfStructuralFPColumns;
    private final String standardizerConfig;
    private final String standardizerQueryConfig;
    private final boolean tautomerDuplicateFilteringEnabled;
    private final TautomerEqualityMode tautomerEqualityMode;
    private final String structuralKeys;
    private final boolean absoluteStereo;
    /**
     * Not final: starts as the base's value and can be replaced through setCacheUpdaterType.
     */
    private CacheUpdaterType cacheUpdaterType;
    /**
     * Not final: starts as AllAcceptor.INSTANCE and can be replaced through setIdAcceptor.
     */
    private IdAcceptor idAcceptor;
	/**
	 * Holds the value of the base's getNumberOfChemicalHashedFPColumns and is returned by
	 * getNumberOfChemicalHashedFPColumns.
	 */
	private final int numberOfCombinedFPColumns;

    /**
     * Converts <code>StructureCollectionMetaData</code> instance to a cached object.
     * @param base
     * @throws PersistenceException
     */
    public CachedTargetCollectionMetaData(StructureCollectionMetaData base) throws PersistenceException {
        qualifiedCollectionName = base.getQualifiedCollectionName();
        numberOfBits = base.getNumberOfBits();
        numberOfEdges = base.getNumberOfEdges();
        numberOfOnes = base.getNumberOfOnes();
        numberOfStructuralFPColumns = base.getNumberOfStructuralFPColumns();
        numberOfCombinedFPColumns = base.getNumberOfChemicalHashedFPColumns();
        // The cached repository wrapper lives only inside the constructor; of it only the UUID is
        // kept, and isCollectionValidFor compares against that UUID.
        StructureRepositoryMetaData repositoryMetaData = new CachedStructureRepositoryMetaData(base.getRepositoryMetaData());
        repositoryMetaDataUUID = repositoryMetaData.getRepositoryUUID();
        autoCalculatedChemicalTerms = base.getAutoCalculatedChemicalTerms();
        autoCalculatedChemicalTermsColumns = base.getChemTermColumns();
        collectionType = base.getCollectionType();
        indexTable = base.isIndexTable();
        validityTimestamp = base.getValidityTimestamp();
        duplicateFiltering = base.isDuplicateFiltering();
        // One map entry per descriptor name reported by the base; if a name repeats, the later
        // metadata replaces the earlier entry, and a failure fetching any descriptor aborts
        // construction.
        for (String descriptorName : base.getMolecularDescriptorNames()) {
            mdMetaDataMap.put(descriptorName, new CachedStructureCollectionMdMetaData(base.getMdMetaData(descriptorName)));
        }
        standardizerConfig = base.getStandardizerConfig();
        standardizerQueryConfig = base.getStandardizerQueryConfig();
        tautomerDuplicateFilteringEnabled = base.isTautomerDuplicateFilteringEnabled();
        tautomerEqualityMode = base.getTautomerEqualityMode();
        structuralKeys = base.getStructuralKeys();
        absoluteStereo = base.isAbsoluteStereo();
        cacheUpdaterType = base.getCacheUpdaterType();
        // The id acceptor is not taken from the base; every snapshot starts with
        // AllAcceptor.INSTANCE until setIdAcceptor is called.
        idAcceptor = AllAcceptor.INSTANCE;
    }
    
    /**
     * Loads the named collection's current metadata on every call and requires repository UUID,
     * qualified name and validity timestamp to all equal the snapshot; for example, if only the
     * validity timestamp of the live collection changed, the result is false; the indexTable
     * parameter hides the field of the same name and is only passed on.
     */
    @Override
    public boolean isCollectionValidFor(ConnectionHandler ch, boolean indexTable,
            String collectionName) throws PersistenceException {
        StructureCollectionMetaData otherMeta = PersistenceObjectFactory.createStructureCollectionMetaData(
                ch, indexTable, collectionName);
        return otherMeta.getRepositoryMetaData().getRepositoryUUID().equals(repositoryMetaDataUUID)
                && otherMeta.getQualifiedCollectionName().equals(qualifiedCollectionName)
                && otherMeta.getValidityTimestamp().equals(validityTimestamp);
    }

    @Override
    public String[] getAutoCalculatedChemicalTerms() {
        return autoCalculatedChemicalTerms;
    }

    @Override
    public String[] getAutoCalculatedChemicalTermsColumns() {
        return autoCalculatedChemicalTermsColumns;
    }

    @Override
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    @Override
    public String getRepositoryMetaDataUUID() {
        return repositoryMetaDataUUID;
    }

    @Override
    public String getQualifiedCollectionName() {
        return qualifiedCollectionName;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

    @Override
    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    /**
     * Unknown descriptor names raise a PersistenceException rather than returning null, so callers
     * need not check for null.
     */
    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        StructureCollectionMdMetaData mdMetaData = mdMetaDataMap.get(descriptorName);
        if (mdMetaData == null) {
            throw new PersistenceException("Descriptor data of " + descriptorName + " was not found.");
        }
        return mdMetaData;
    }

    @Override
    public int getNumberOfBits() {
        return numberOfBits;
    }

    @Override
    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    @Override
    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    @Override
    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    @Override
    public int getNumberOfChemicalHashedFPColumns() {
        return numberOfCombinedFPColumns;
    }
    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public String getStandardizerQueryConfig() {
        return standardizerQueryConfig;
    }
    @Override
    public boolean isTautomerDuplicateFilteringEnabled() {
        return tautomerDuplicateFilteringEnabled;
    }
    
    @Override
    public String getStructuralKeys() {
        return structuralKeys;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    /**
     * Overrides the updater type copied from the base; later calls to getCacheUpdaterType return
     * this value.
     */
    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
        this.cacheUpdaterType = cacheUpdaterType;
    }

    @Override
    public IdAcceptor getIdAcceptor() {
        return idAcceptor;
    }

    /**
     * Replaces the default AllAcceptor.INSTANCE set by the constructor.
     */
    public void setIdAcceptor(IdAcceptor idAcceptor) {
        this.idAcceptor = idAcceptor;
    }
    
    @Override
    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
}
