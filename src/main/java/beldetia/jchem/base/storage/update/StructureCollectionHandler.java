package beldetia.jchem.base.storage.update;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

/**
 * Reads whole collections, e.g. to fill a cache.
 */
public final class StructureCollectionHandler {

    /**
     * Only static helpers, so no instances.
     */
    private StructureCollectionHandler() {
    }

    /**
     * @param retriever the retriever to read through
     * @param fieldList names of the fields to read
     * @return iterator over every record; the caller closes it
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever retriever, List<String> fieldList) throws PersistenceException {
        // AllAcceptor.INSTANCE makes both overloads share one code path; only the acceptor
        // differs.
        return getAllRecords(retriever, fieldList, AllAcceptor.INSTANCE);
    }

    /**
     * @param retriever the retriever to read through
     * @param fieldList names of the fields to read
     * @param idAcceptor decides which records are read
     * @return iterator over the accepted records; the caller closes it
     */
    public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(
            StructureRecordRetriever retriever, List<String> fieldList, IdAcceptor idAcceptor)
            throws PersistenceException {
        // The caller must close the returned iterator even when it stops reading early, or the
        // resources behind it stay open.
        return retriever.getRecordIterator(null, fieldList, idAcceptor, true);
    }
}
