package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.List;

/**
 * Reads the stored values of the automatically calculated Chemical Terms columns of the
 * structures, so that expressions can use them instead of computing them again.
 */
public interface AutocalcCtValueFilter {

    /**
     * Releases the resources of the filter.
     */
    void close() throws PersistenceException;

    /**
     * @param cdId id of a structure
     * @return the stored values of the structure, in the order the filter was made for
     */
    List<Object> getCtValues(int cdId) throws PersistenceException;
}
