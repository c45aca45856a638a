/*
 * Manages the structure tables reached through one connection handler: it drops, checks, lists and
 * creates tables through the table utilities and returns SqlStructureCollectionImpl wrappers that
 * share the same handler. Repository metadata and the metadata-based createCollection are not
 * supported. SQLException is wrapped in PersistenceException, and the messages include this
 * object's string form.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureRepository;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Vector;

public class SqlStructureRepositoryImpl implements StructureRepository {

    private final ConnectionHandler ch;

    public SqlStructureRepositoryImpl(ConnectionHandler ch) {
        this.ch = ch;
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        // Unsupported here. Callers need a collection's metadata for repository-level data.
        throw new UnsupportedOperationException();
    }

    @Override
    public StructureCollection createCollection(String collectionName, CollectionPhysicalConfiguration configuration, StructureCollectionMetaData metaData) throws LicenseException, PersistenceException {
        // Unsupported. Tables are created through the StructureTableOptions overload instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropCollection(String collectionName) throws PersistenceException {
        try {
            TableInfo.deleteTable(ch, collectionName);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during dropping repository " + this, sqle);
        }
    }

    @Override
    public boolean isCollectionExist(String collectionName) throws PersistenceException {
        try {
            return TableUtil.isTableExists(ch.getConnection(), collectionName);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during checking repository existance " + this, sqle);
        }
    }

    @Override
    public StructureCollection getCollection(String collectionName) throws PersistenceException {
        // Does not check that the table exists; it only wraps the name with the shared handler.
        return new SqlStructureCollectionImpl(ch, collectionName);
    }

    @Override
    public String[] getAllCollectionNames() throws PersistenceException {
        try {
            // Reads the names through a non-index property store and copies them into an array in
            // the same order.
            Vector<String> tables = new DatabaseProperties(ch, false).getStructureTableNames();
            String[] ret = new String[tables.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = tables.elementAt(i);
            }
            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollection createCollection(StructureTableOptions structureTableOptions) throws LicenseException, PersistenceException {
        try {
            // The table is created before the wrapper is built, so a creation failure returns no
            // collection.
            TableInfo.createTable(ch, structureTableOptions, null);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during creating repository " + this, sqle);
        }
        return new SqlStructureCollectionImpl(ch, structureTableOptions.getName());
    }
}
