/*
 * Turns a stream of screened cd_ids into search contexts, skipping ids for which the target
 * collection returns no index entry. hasNext looks ahead and buffers one entry in indexEntry. next
 * builds the context from that entry and then clears the buffer.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

public class ScreenedItemsIterator implements CloseableExIterator<SearchContext, PersistenceException> {

    private final TargetCollection.HitIterator screenedCdIds;
    private final ConfigurationContext configContext;
    private final TargetCollection targetCollection;
    /**
     * Entry found by hasNext and not yet consumed; null means nothing is buffered.
     */
    private MolIndexEntry indexEntry;

    public ScreenedItemsIterator(TargetCollection.HitIterator screenedCdIds,
                                 ConfigurationContext configContext,
                                 TargetCollection targetCollection) {
        this.screenedCdIds = screenedCdIds;
        this.configContext = configContext;
        this.targetCollection = targetCollection;
        indexEntry = null;
    }

    @Override
    public void close() throws PersistenceException {
        screenedCdIds.close();
    }

    @Override
    public boolean hasNext() throws PersistenceException {
        // Repeated hasNext calls report the buffered entry instead of consuming more ids.
        if (indexEntry != null) {
            return true;
        }
        if (!screenedCdIds.hasNext()) {
            return false;
        }
        // Consumes ids until one resolves to an entry or the ids run out. For ids 5, 7 and 9,
        // where 7 has no entry, contexts come from 5 and then 9.
        do {
            int cdId = screenedCdIds.next();
            indexEntry = targetCollection.getIndexEntryOfCdId(cdId);
        } while (indexEntry == null && screenedCdIds.hasNext());
        return indexEntry != null;
    }

    @Override
    public SearchContext next() throws PersistenceException {
        if (!hasNext()) {
            throw new IllegalStateException("No more element");
        }
        SearchContext searchContext = ContextFactory.createSearchContext(configContext, indexEntry);
        // Clearing the buffer makes the following hasNext advance to the next id.
        indexEntry = null;
        return searchContext;
    }
}
