/*
 * Exposes the stored metadata of one structure table by reading properties through a
 * DatabaseProperties delegate. Version checks, chemical-term columns, fingerprint parameters and
 * collection type are looked up by the schema-qualified table name. That name is resolved once and
 * cached. The standardizer, structural-key, validity, descriptor and cache-updater properties use
 * the table name exactly as given. SQLException is wrapped in PersistenceException throughout.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.TableType;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class SqlStructureCollectionMetaData implements StructureCollectionMetaData {
    private static final String NEWER_DATA_EXCEPTION_MESSAGE = "The structure table contains newer data than what this program version can handle. Please use a later version.";
    private final DatabaseProperties delegate;
    private final String tableName;
    private boolean indexTable;

    /**
     * Filled lazily by getQualifiedCollectionName and reused by the later lookups.
     */
    private String cachedTableNameWithSchema;
    private String[] autoCalculatedChemicalTerms;
    /**
     * Set only by the connection-handler constructor. With the other constructor it stays false,
     * and so does indexTable.
     */
    private boolean compressedStructureFieldSupported;

    /**
     * When created with this constructor the instance will be collection specific, means the operations
     * will work in relation with one given table. 
     * 
     * However, there are some methods which are irrelevant in a collection scope, so those are implemented differently.
     * For example the {@link #getRepositoryMetaData()} method points to whole repository and not to the specific collection.
     */
    public SqlStructureCollectionMetaData(ConnectionHandler ch, boolean indexTable, String tableName) throws PersistenceException {
        try {
            // The connection is checked first. The IllegalArgumentException is not caught by the
            // SQLException handler below, so it reaches the caller unwrapped.
            if( null == ch.getConnection() ) {
                throw new IllegalArgumentException("ConnectionHandler must be connected");
            }
            this.indexTable = indexTable;
            this.delegate = new DatabaseProperties(ch, indexTable);

            DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(ch);
            // Compression counts as supported unless the database options disable it.
            this.compressedStructureFieldSupported = !dbOptions.doNotCompressStructureField;

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        this.tableName = tableName;
    }

    /**
     * Reuses the caller's property store and reads nothing from the database, so both flags keep
     * their default false.
     */
    public SqlStructureCollectionMetaData(DatabaseProperties dbProps, String tableName) throws PersistenceException {
        this.delegate = dbProps;
        this.tableName = tableName;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void checkCollectionVersion(final boolean inserting) throws PersistenceException {
        try {
        	// Code 1 means obsolete data and code 2 means a newer major version. Obsolete data
        	// blocks only inserts, while newer data always fails. The SQLExceptions thrown here
        	// are caught below and wrapped.
        	int regen = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
            if( (regen == 1) && inserting ) {
                throw new SQLException
                        ("The structure table contains obsolete data. Please recalculate the table.");
            }
			if( regen == 2 ) { // major version changed
                throw new SQLException
                        (NEWER_DATA_EXCEPTION_MESSAGE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

	@Override
	public void checkVersion() throws PersistenceException {
        try {
        	int regen = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
			// Unlike checkCollectionVersion, obsolete data fails whether or not anything is being
			// inserted. The PersistenceException bypasses the SQLException catch, so it is not
			// wrapped twice.
			if( regen == 1 ) {
                throw new PersistenceException
                        ("The structure table contains obsolete data. Please recalculate the table.");
            }
			if( regen == 2) { // major version changed
                throw new PersistenceException
                        (NEWER_DATA_EXCEPTION_MESSAGE);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
	}

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        // Returns a new repository-wide view over the same delegate on each call. It is not
        // limited to this table.
        return new SqlStructureRepositoryMetaData(delegate);
    }

    @Override
    public String[] getChemTermColumns() throws PersistenceException {
        try {
            return delegate.getChemTermColumns(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getChemTermForColumn(String columnName) throws PersistenceException {
        try {
            return delegate.getChemTermForColumn(getQualifiedCollectionName(), columnName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    

    @Override
    public String[] getAutoCalculatedChemicalTerms() throws PersistenceException {
        // isOutDated always returns true, so the terms are recomputed on every call and the field
        // only holds the last result.
        if( isOutDated() ) {
            autoCalculatedChemicalTerms = _getAutoCalculatedChemicalTerms();
        }
        
        return autoCalculatedChemicalTerms;
    }


    /**
     * Looks up the term for each chemical-term column with one delegate call per column, then
     * sorts the terms alphabetically. Index i of the result therefore need not match column i.
     */
    private String[] _getAutoCalculatedChemicalTerms() throws PersistenceException {
        String[] ctColumns = getChemTermColumns();
        String[] terms = new String[ctColumns.length];

        for (int i = 0; i < ctColumns.length; i++) {
            terms[i] = getChemTermForColumn(ctColumns[i]);
        }

        Arrays.sort(terms);
        return terms;
    }

    private boolean isOutDated() {
        return true;
    }

    @Override
    public StructureCollectionType getCollectionType() throws PersistenceException {
        try {
            // The legacy code is mapped to the matching collection type. Any other TableType value
            // raises an unwrapped IllegalArgumentException.
            TableType tableType = TableType.fromLegacyCode(delegate.getTableType(getQualifiedCollectionName()));

            switch (tableType) {
                case MOLECULES: return StructureCollectionType.MOLECULES;
                case REACTIONS: return StructureCollectionType.REACTIONS;
                case MARKUSH_LIBRARIES: return StructureCollectionType.MARKUSH_LIBRARIES;
                case ANY_STRUCTURES: return StructureCollectionType.ANY_STRUCTURES;
                case QUERY_STRUCTURES: return StructureCollectionType.QUERY_STRUCTURES;
            }
            throw new IllegalArgumentException("Unexpected table type:" + tableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
        try {
            return delegate.isTautomerDuplicateFilteringEnabled(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public TautomerEqualityMode getTautomerEqualityMode() throws PersistenceException {
        try {
            return delegate.getTautomerEqualityMode(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    private int[] getFingerprintParams() throws PersistenceException {
        try {
            String[] fingerPrintParamsString = delegate.getFingerprintParams(getQualifiedCollectionName());
            // A null first element is taken to mean the table is missing or its fingerprint size
            // is unset, and the message names the property table. Elements 0, 1 and 2 feed the
            // bits, ones and edges getters.
            if (fingerPrintParamsString[0] == null) {

                throw new SQLException("The table \"" + tableName + "\"" + " doesn't exist or size of fingerprint is not properly set in property table \"" +
                    getRepositoryMetaData().getRepositoryRegistry() + "\".");
            }
            int[] fingerPrintParams = new int[fingerPrintParamsString.length];
            for (int i = 0; i < fingerPrintParamsString.length; i++) {
                // A non-numeric element raises NumberFormatException, which is not wrapped.
                fingerPrintParams[i] = Integer.parseInt(fingerPrintParamsString[i]);
            }
            return fingerPrintParams;
        } catch (SQLException e) {
           throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDuplicateFiltering() throws PersistenceException {
        try {
            return delegate.isDuplicateFilteringOption(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfStructuralFPColumns() throws PersistenceException{
        // NumberFormatException is caught before IllegalArgumentException because it is a
        // subclass. If the order were swapped, a malformed value would quietly be reported as 0
        // instead of as an error.
        final String tableName = getQualifiedCollectionName();
        try {
            return delegate.getTableIntProperty(tableName, "fingerprint.numberOfStrucFPCols");
        } catch( NumberFormatException e ) {
            throw new PersistenceException("The number of structural fingerprint columns is not properly set for table \"" + tableName + "\" in property table.", e);
        } catch (IllegalArgumentException e ) {
            return 0; // property not set
        } catch ( SQLException e ) {
            throw new PersistenceException(e);
        }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public int getNumberOfChemicalHashedFPColumns() throws PersistenceException {
        try {
            final String tableName = getQualifiedCollectionName();
            int numberOfBits = getNumberOfBits();
            // Integer.MIN_VALUE is treated as "no fingerprint information". Otherwise the bit
            // count is converted to the number of int columns needed to hold it.
            if (numberOfBits == Integer.MIN_VALUE) {
                throw new SQLException("No fingerprint information for " + tableName + "\n Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }

    @Override
    public String getQualifiedCollectionName() throws PersistenceException {
        // A failed lookup leaves the cache null, so the next call tries again.
        if (cachedTableNameWithSchema == null) {
            try {
                cachedTableNameWithSchema = delegate.getTableNameWithSchema(tableName);
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }
        return cachedTableNameWithSchema;
    }


    @Override
    public String getCacheValidityTimestamp() throws PersistenceException {
        try {
            // This is a repository-wide property, not a property of this table.
            return delegate.getProperty("cache.validity_timestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isAbsoluteStereo() throws PersistenceException {
        try {
            String value = delegate.getTableProperty(getQualifiedCollectionName(),
                "absoluteStereo");
            // A missing property defaults to absolute stereo, and only a case-insensitive "true"
            // enables it when it is set.
            return value == null || value.equalsIgnoreCase("true");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfBits() throws PersistenceException {
        // Each fingerprint getter reads all parameters from the delegate again and does no
        // caching.
        return getFingerprintParams()[0];
    }


    @Override
    public int getNumberOfOnes() throws PersistenceException {
        return getFingerprintParams()[1];
    }

    @Override
    public int getNumberOfEdges() throws PersistenceException {
        return getFingerprintParams()[2];
    }

    @Override
    public String getStandardizerConfig() throws PersistenceException {

        try {
            // Uses the table name as given, not the schema-qualified name used by the version and
            // fingerprint lookups.
            return delegate.getTableProperty(tableName, "standardizerConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getStandardizerQueryConfig() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "standardizerQueryConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getStructuralKeys() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "fingerprint.structuralKeys");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getValidityTimestamp() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "validityTimestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void updateValidityTimestamp() throws PersistenceException {
        try {
            // Timestamp.toString writes the current local time in JDBC escape format, yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            String timeString = new Timestamp(System.currentTimeMillis()).toString();
            delegate.setTableProperty(tableName, "validityTimestamp", timeString);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        // The descriptor view is keyed by the qualified name, so the name is resolved here first.
        return new SqlStructureCollectionMdMetaData(delegate, getQualifiedCollectionName(), descriptorName);
    }

    @Override
    public boolean isCompressedStructureFieldSupported() throws PersistenceException {
        // Returns the value captured at construction, without asking the database again.
        return compressedStructureFieldSupported;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

	@Override
	public String[] getMolecularDescriptorNames() throws PersistenceException {
		try {
			return delegate.getMolecularDescriptorNames(tableName);
		} catch (SQLException e) {
            throw new PersistenceException(e);
		}
	}

	@Override
	public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
		try {
			return delegate.getCacheUpdaterType(tableName);
		} catch (SQLException e) {
            throw new PersistenceException(e);
		}

	}
}
