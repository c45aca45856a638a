/*
 * Gives repository-wide metadata by delegating to a DatabaseProperties store: the property table
 * name, its identifier, the chemical-term column and cache-registration settings, the read-only
 * state and the dbms type. The public methods wrap SQLException in PersistenceException.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;

public class SqlStructureRepositoryMetaData implements StructureRepositoryMetaData {
    private final DatabaseProperties delegate;

    public SqlStructureRepositoryMetaData(DatabaseProperties delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getRepositoryRegistry() {
        // Reports the property table's name, which the delegate supplies without a checked
        // exception.
        return delegate.getPropertyTableName();
    }

    @Override
    public String getRepositoryUUID() throws PersistenceException {
        try {
            // The repository identifier is stored as an ordinary property of the property table.
            return delegate.getProperty("propertytable.identifier");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isChemTermColumnDefined() throws PersistenceException {
        try {
            return delegate.isChemTermColumnDefined();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getCacheRegistrationResourceName() throws PersistenceException {
        try {
            return delegate.getCacheRegistrationTableName();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDatabaseReadOnly() throws PersistenceException {
        try {
            return delegate.isDatabaseReadonly();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * Package-private, and unlike the public methods it passes SQLException on unwrapped.
     */
    int getDbmsType() throws SQLException{
        return delegate.getDbmsType();
    }

}
