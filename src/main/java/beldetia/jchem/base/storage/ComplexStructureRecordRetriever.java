package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.util.ConnectionHandler;

import java.util.List;

/**
 * A {@link StructureRecordRetriever} with ordered reads, filtered reads and a replaceable
 * connection.
 */
public interface ComplexStructureRecordRetriever extends StructureRecordRetriever {

    /**
     * @param idList ids to read, or null for every record
     * @param fieldNameList names of the fields to read
     * @param ordered whether the records must come in ascending id order
     * @param dbCache whether the records are read to fill a cache
     * @return iterator over the records; the caller closes it
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldNameList, boolean ordered, boolean dbCache) throws PersistenceException;

    /**
     * @param fieldNameList names of the fields to read
     * @param filterColumn only rows whose column of this name equals filterValue are read
     * @param filterValue value of the filter column
     * @param maxRecordCount at most this many records are read (0: no limit)
     * @return iterator over the records; the caller closes it
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> fieldNameList,
            String filterColumn, int filterValue, int maxRecordCount) throws PersistenceException;

    /**
     * @param idList ids to read, or null for every record
     * @param fieldNameList names of the fields to read
     * @param ordered whether the records must come in ascending id order
     * @param acceptor decides which ids are read
     * @param dbCache whether the records are read to fill a cache
     * @return iterator over the records; the caller closes it
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldNameList, boolean ordered, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException;

    /**
     * @param ch the connection handler to read through from now on
     */
    void setConnectionHandler(ConnectionHandler ch);
}
