package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

/**
 * Reads structure records of a collection.
 */
public interface StructureRecordRetriever {

    /**
     * @param idList ids of the records to read, or null for every record
     * @param fieldList names of the fields to read
     * @param idAcceptor decides which ids are read
     * @param dbCache whether the records are read to fill a cache
     * @return iterator over the records; the caller closes it
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldList, IdAcceptor idAcceptor, boolean dbCache) throws PersistenceException;
}
