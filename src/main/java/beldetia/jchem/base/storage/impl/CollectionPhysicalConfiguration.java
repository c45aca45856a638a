package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;

/**
 * Where and how a structure collection is stored: its qualified table name and its columns.
 */
public interface CollectionPhysicalConfiguration {

    /**
     * @return the columns of the collection table
     */
    CollectionFieldMetaData<SqlCollectionFieldType> getCollectionFieldMetaData() throws PersistenceException;

    /**
     * @return the table name, prefixed with the schema where the database has one
     */
    String getNameWithSchema() throws PersistenceException;

    /**
     * @return the PostgreSQL schema of the table, or null
     */
    String getPgSchemaName() throws PersistenceException;
}
