/*
 * Reads the settings of one molecular descriptor from the property store. The settings are keyed
 * by the table name and the descriptor name given at construction, and each SQLException from the
 * store is rethrown as a PersistenceException.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;
import java.util.Properties;

public class SqlStructureCollectionMdMetaData implements StructureCollectionMdMetaData {
    private final DatabaseProperties delegate;
    /**
     * Callers pass the schema-qualified table name here, which is the name used for the lookup
     * keys.
     */
    private final String tableName;
    private final String descriptorName;

    public SqlStructureCollectionMdMetaData(DatabaseProperties delegate, String tableName, String descriptorName) {
        this.delegate = delegate;
        this.tableName = tableName;
        this.descriptorName = descriptorName;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    public Properties getMdTableProperties() throws PersistenceException {
        try {
            return delegate.getMdProperties(tableName, descriptorName);
        } catch (SQLException e) {
            throw  new PersistenceException(e);
        }
    }

    @Override
    public String getMDSettings() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Settings");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDType() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Type");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDComment() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Comment");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean getMDUpdateOnInsert() throws PersistenceException {
        try {
            String prop = delegate.getMDTableProperty(tableName, descriptorName, "UpdateOnInsert");
            // Only a case-insensitive "true" enables the flag. A missing (null) or any other value
            // gives false.
            return "true".equalsIgnoreCase(prop);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
}
