package beldetia.jchem.base.storage;

import java.util.Properties;

/**
 * Meta data of one molecular descriptor kept for a structure collection.
 */
public interface StructureCollectionMdMetaData {

    /**
     * @return comment of the descriptor
     */
    String getMDComment() throws PersistenceException;

    /**
     * @return settings of the descriptor (its configuration text)
     */
    String getMDSettings() throws PersistenceException;

    /**
     * @return type name of the descriptor
     */
    String getMDType() throws PersistenceException;

    /**
     * @return true if the descriptor is computed on insert
     */
    boolean getMDUpdateOnInsert() throws PersistenceException;

    /**
     * @return all properties of the descriptor table
     */
    Properties getMdTableProperties() throws PersistenceException;
}
