/*
 * Singleton enum that builds memory-backed target collections on a JChemCache, with no database
 * table behind them. StructureTableOptions are wrapped in an anonymous StructureCollectionMetaData
 * that reads the options on every call and returns fixed values for table, timestamp and version
 * items. createCache snapshots that metadata into CachedTargetCollectionMetaData and passes it,
 * with a new ConnectionHandler, to MolSetSearchFactory. The collection itself keeps the live
 * metadata object. The type-only and string-indexed factory methods set the updater type to
 * DIRECT_UPDATER_UNSTORED first.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

public enum MemoryTargetCollectionFactory {

	INSTANCE;

	/**
	 * Uses the caller's metadata as given; its cache updater type is not changed here.
	 */
	public MemoryTargetCollection createMemoryTargetCollection(StructureCollectionMetaData structureCollectionMetaData) throws Exception {
		JChemCache cache = createCache(structureCollectionMetaData);
		return new MemoryTargetCollection(structureCollectionMetaData, new SerializableToStringPersistencyMethod<>(), cache);
	}

	public MemoryTargetCollection createMemoryTargetCollection(StructureTableOptions structureTableOptions) throws Exception {
		StructureCollectionMetaData structureCollectionMetaData = createStructureCollectionMetaData(structureTableOptions);
		JChemCache cache = createCache(structureCollectionMetaData);
		return new MemoryTargetCollection(structureCollectionMetaData, new SerializableToStringPersistencyMethod<>(), cache);
	}
	
	public MemoryTargetCollection createMemoryTargetCollection(StructureCollectionType structureCollectionType) throws Exception {
		// Builds options named "dummy", which becomes the collection's qualified name through
		// getQualifiedCollectionName.
		StructureTableOptions structureTableOptions = new StructureTableOptions("dummy", structureCollectionType.getTableTypeConstant());
		structureTableOptions.setCacheUpdaterType(CacheUpdaterType.DIRECT_UPDATER_UNSTORED);
		return createMemoryTargetCollection(structureTableOptions);
	}

	/**
	 * Changes the caller's options object: its cache updater type stays DIRECT_UPDATER_UNSTORED
	 * after this returns.
	 */
	public StringIndexedMemoryTargetCollection createStringIndexedMemoryTargetCollection(StructureTableOptions structureTableOptions) throws Exception {
		structureTableOptions.setCacheUpdaterType(CacheUpdaterType.DIRECT_UPDATER_UNSTORED);
		StructureCollectionMetaData structureCollectionMetaData = createStructureCollectionMetaData(structureTableOptions);
		JChemCache cache = createCache(structureCollectionMetaData);
		return new StringIndexedMemoryTargetCollection(structureCollectionMetaData, new SerializableToStringPersistencyMethod(), cache);
	}

	/**
	 * The cache receives a snapshot taken now, so options changed later are seen by the
	 * collection's live metadata but not by the cache's copy.
	 */
	private JChemCache createCache(StructureCollectionMetaData structureCollectionMetaData) throws PersistenceException, SQLException,
	DatabaseSearchException {
		return MolSetSearchFactory.createJChemCache(new ConnectionHandler(), new CachedTargetCollectionMetaData(structureCollectionMetaData), null, null, false);
	}

	/**
	 * The anonymous metadata holds a reference to the options and reads them on each call; it has
	 * no database behind it, so the update and version-check methods do nothing.
	 */
	public StructureCollectionMetaData createStructureCollectionMetaData(final StructureTableOptions structureTableOptions) {
		return new StructureCollectionMetaData() {
			
			@Override
			public void updateValidityTimestamp() throws PersistenceException {
				//nothing
			}
			
			@Override
			public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
				return structureTableOptions.isTautomerDuplicateChecking();
			}
			
			@Override
			public boolean isIndexTable() {
				return false;
			}
			
			@Override
			public boolean isDuplicateFiltering() throws PersistenceException {
				return structureTableOptions.isDuplicateFiltering();
			}
			
			@Override
			public boolean isCompressedStructureFieldSupported() throws PersistenceException {
				return false;
			}
			
			@Override
			public boolean isAbsoluteStereo() throws PersistenceException {
				return structureTableOptions.isAbsoluteStereo();
			}
			
			@Override
			public String getValidityTimestamp() throws PersistenceException {
				return "";
			}
			
			@Override
			public String getStructuralKeys() throws PersistenceException {
				// A missing structural key config gives null keys here and zero structural
				// fingerprint columns below.
				if(structureTableOptions.getStructuralKeyConfig() == null) {
					return null;
				} else {
					return structureTableOptions.getStructuralKeyConfig().getConfig();
				}
			}
			
			@Override
			public String getStandardizerQueryConfig() throws PersistenceException {
				return null;
			}
			
			@Override
			public String getStandardizerConfig() throws PersistenceException {
				return structureTableOptions.getStandardizerConfig();
			}
			
			@Override
			public StructureRepositoryMetaData getRepositoryMetaData() {
				return new StructureRepositoryMetaData() {
					
					@Override
					public boolean isDatabaseReadOnly() throws PersistenceException {
						return false;
					}
					
					@Override
					public boolean isChemTermColumnDefined() throws PersistenceException {
						// True as soon as at least one chemical term column is configured.
						return structureTableOptions.getChemTermColsConfig().size() > 0;
					}
					
					@Override
					public String getRepositoryUUID() throws PersistenceException {
						// Built from the identity hash of this repository object;
						// getRepositoryMetaData creates a new object each call, so repeated calls
						// can report different UUIDs, and CachedTargetCollectionMetaData keeps the
						// one it read first.
						return Integer.toHexString(System.identityHashCode(this));
					}
					
					@Override
					public String getRepositoryRegistry() {
						return null;
					}
					
					@Override
					public String getCacheRegistrationResourceName() throws PersistenceException {
						return null;
					}
				};
			}
			
			@Override
			public String getQualifiedCollectionName() throws PersistenceException {
				return structureTableOptions.getName();
			}
			
			@Override
			public int getNumberOfStructuralFPColumns() throws PersistenceException {
				if(structureTableOptions.getStructuralKeyConfig() == null) {
					return 0;
				} else {
					return structureTableOptions.getStructuralKeyConfig().getNumberOfIntegersNeeded();
				}
			}
			
			@Override
			public int getNumberOfOnes() throws PersistenceException {
				return structureTableOptions.getFpNumberOfOnes();
			}
			
			@Override
			public int getNumberOfEdges() throws PersistenceException {
				return structureTableOptions.getFpNumberOfEdges();
			}
			
			@Override
			public int getNumberOfChemicalHashedFPColumns() throws PersistenceException {
				// Derived from getNumberOfBits rather than read from the options; for example 16
				// ints give 512 bits, which BinaryDataUtil then turns back into an int count.
				return BinaryDataUtil.translateBitCountToIntCount(getNumberOfBits());
			}
			
			@Override
			public int getNumberOfBits() throws PersistenceException {
				// The options store the fingerprint length in 32-bit ints; for example 16 ints
				// give 512 bits.
				return structureTableOptions.getFpNumberOfInts()*32;
			}
			
			@Override
			public String[] getMolecularDescriptorNames() throws PersistenceException {
				// Only Markush library collections report a descriptor, "MSCR"; all other types
				// report none, so CachedTargetCollectionMetaData caches one entry or none.
				if(getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES) {
					return new String[] {"MSCR"};
				} else {
					return new String[] {};
				}
			}
			
			// The name is ignored; the result is the Markush descriptor metadata or null, and the
			// null never reaches CachedTargetCollectionMetaData's loop because non-Markush
			// collections list no descriptor names.
			@Override
			public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
				return createStructureCollectionMdMetaData(structureTableOptions);
			}
			
			@Override
			public StructureCollectionType getCollectionType() throws PersistenceException {
				return StructureCollectionType.fromTableTypeConstant(structureTableOptions.getTableType());
			}
			
			@Override
			public String getChemTermForColumn(String columnName) throws PersistenceException {
				return structureTableOptions.getChemTermColsConfig().get(columnName);
			}
			
			@Override
			public String[] getChemTermColumns() throws PersistenceException {
				// The array follows the key set's iteration order, and
				// getAutoCalculatedChemicalTerms builds on that order.
				Set<String> chemTermsSet = structureTableOptions.getChemTermColsConfig().keySet();
				String[] chemTermColumns = new String[chemTermsSet.size()];
				chemTermsSet.toArray(chemTermColumns);
				return chemTermColumns;
			}
			
			@Override
			public String getCacheValidityTimestamp() throws PersistenceException {
				return "";
			}
			
			@Override
			public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
				return structureTableOptions.getCacheUpdaterType();
			}
			
			@Override
			public String[] getAutoCalculatedChemicalTerms() throws PersistenceException {
				// Each column's term is looked up and the terms are then sorted alphabetically, so
				// terms[i] need not belong to getChemTermColumns()[i].
				String[] ctColumns = getChemTermColumns();
				String[] terms = new String[ctColumns.length];
				for (int i = 0; i < ctColumns.length; i++) {
					terms[i] = structureTableOptions.getChemTermColsConfig().get(ctColumns[i]);
				}
				Arrays.sort(terms);
				return terms;
			}
			
			@Override
			public void checkVersion() throws PersistenceException {
				//nothing
			}
			
			@Override
			public void checkCollectionVersion(boolean inserting) throws PersistenceException {
				//nothing
			}

			@Override
			public TautomerEqualityMode getTautomerEqualityMode() throws PersistenceException {
				return structureTableOptions.getTautomerEqualityMode();
			}
		};
	}

	/**
	 * Markush library tables get fixed internal descriptor metadata; every other table type gets
	 * null.
	 */
	private StructureCollectionMdMetaData createStructureCollectionMdMetaData(StructureTableOptions structureTableOptions) {
		if(StructureCollectionType.fromTableTypeConstant(structureTableOptions.getTableType()) == StructureCollectionType.MARKUSH_LIBRARIES) {
			return new StructureCollectionMdMetaData() {
				@Override
				public Properties getMdTableProperties() throws PersistenceException {
					// Builds a new Properties object on each call from the four getters below, so
					// it always matches them.
					Properties props = new Properties();
					props.setProperty("Settings", getMDSettings());
					props.setProperty("Type", getMDType());
					props.setProperty("Comment", getMDComment());
					props.setProperty("UpdateOnInsert", Boolean.toString(getMDUpdateOnInsert()));
					return props;
				}
				
				@Override
				public boolean getMDUpdateOnInsert() throws PersistenceException {
					return true;
				}
				
				@Override
				public String getMDType() throws PersistenceException {
					return MarkushDescriptor.class.getName();
				}
				
				@Override
				public String getMDSettings() throws PersistenceException {
					// The settings are the default document frame of a new
					// MarkushDescriptorParameters instance.
					return new MarkushDescriptorParameters().getDefaultDocumentFrame();
				}
				
				@Override
				public String getMDComment() throws PersistenceException {
					return "Internal markush descriptor table";
				}
			};
		} else {
			return null;
		}
	}
}
