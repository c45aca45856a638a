package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

/**
 * Shortcuts for reading records through a {@link StructureRecordRetriever}.
 */
public enum StructureRecordRetrieverHelper {

    INSTANCE;

    /**
     * Reads the records of the given ids, accepting every id.
     *
     * @param retriever the retriever to read through
     * @param idList ids to read
     * @param fieldList names of the fields to read
     * @return iterator over the records; the caller closes it
     */
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            StructureRecordRetriever retriever, IntVector idList, List<String> fieldList)
            throws PersistenceException {
        // AllAcceptor means no id filtering, and false means the records are not read to fill a
        // cache.
        return retriever.getRecordIterator(idList, fieldList, AllAcceptor.INSTANCE, false);
    }
}
