/*
 * Defines the read side of a structure collection that searches run against. It covers metadata,
 * fetching stored sources and index entries by ID, listing all IDs, and building search contexts
 * for a configuration. Hits stream as int IDs through HitIterator, whose close releases the
 * underlying source; the SQL implementations, for example, close their result set there. Read and
 * write locks are handed out for coordinating access.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * API for accessing targets in a structure collection.
 *
 *
 */
public interface TargetCollection {

    TargetCollectionMetaData getMetaData();

    @Deprecated
    OriginalStructure getOriginalStructureInBytes(int cdId) throws PersistenceException;

    byte[][] fetchSources(int[] cdIds, List<String> fieldNames, List<Object[]> extraData, boolean[] isMarkush, boolean getSupergraph) throws PersistenceException;

    AutocalcCtValueFilter createAutocalcCtValueFilter(int[] configCtValues) throws PersistenceException;

    TargetCollection.IndexLimits getIndexLimits() throws PersistenceException;

    TargetCollection.HitIterator getAllIDs() throws PersistenceException;

    int[] getSimilarityDescriptor(int id) throws PersistenceException;

    CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String mdName) throws PersistenceException;

    MolIndexEntry getIndexEntry(int id) throws PersistenceException;

    CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(ConfigurationContext configContext) throws PersistenceException;

    MolIndexEntry getIndexEntryOfCdId(int id) throws PersistenceException;

    byte[] getExtraInformation(int id) throws PersistenceException;

    boolean isValid(int id) throws PersistenceException;

    interface IndexLimits {
        int getMin();
        int getMax();
    }

    /* locking */
    Lock getReadLock();

    Lock getWriteLock();

    MolIndexEntry getIndexEntry(int i, String s) throws PersistenceException;

    /**
     * Primitive int iterator; every method may throw PersistenceException, so callers handle
     * failures during iteration, not just at creation.
     */
    interface HitIterator {
        boolean hasNext() throws PersistenceException;
        int next() throws PersistenceException;
        void close() throws PersistenceException;
    }

    enum NEEDED_DATA {
        ALL,
        MD_DATA,
        HASH_AND_ORIGINAL_STRUCTURE;}

}
