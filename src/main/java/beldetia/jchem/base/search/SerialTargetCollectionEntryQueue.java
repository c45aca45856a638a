/*
 * Hands out target collection entries in order from a single iterator over all data with the named
 * descriptor, up to packageSize entries per take call (one by default). Concurrent callers share
 * the iterator under its monitor. Once the iterator is exhausted it is closed, and every later
 * take returns a one-element list holding the poison marker.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.ArrayList;
import java.util.List;

public class SerialTargetCollectionEntryQueue extends EquallyDividedTargetCollectionEntryQueue {

    private final CloseableExIterator<MolIndexEntry, PersistenceException> iterator;
    int packageSize=1;
    private boolean closed;

    public SerialTargetCollectionEntryQueue(TargetCollection targetCollection, String descriptorName) throws PersistenceException {
        super(targetCollection, 1, 1, null);
        iterator = targetCollection.getAllDataWithMd(descriptorName);
    }

    @Override
    public Iterable<MolIndexEntry> take() throws InterruptedException {
        synchronized (iterator) {
            try {
                if (!closed && iterator.hasNext()) {
                    List<MolIndexEntry> list = new ArrayList<>();
                    list.add(iterator.next());
                    // The first entry has already been added, so the counter allows packageSize-1
                    // more. For example, packageSize 3 yields at most three entries, and fewer at
                    // the end of the data.
                    int counter=packageSize-1;
                    while(iterator.hasNext() && counter>0){
                        list.add(iterator.next());
                        counter--;
                    }
                    return list;
                } else {
                    closeIterator();
                    return List.of(ContextFactory.POISON);
                }
            } catch (PersistenceException e) {
                // A failure while closing is attached to the original exception as suppressed, and
                // the original is then rethrown unchecked.
                try {
                    closeIterator();
                } catch (PersistenceException c) {
                    e.addSuppressed(c);
                }
                throw new RuntimeException(e);
            }
        }
    }

    private void closeIterator() throws PersistenceException {
        // The closed flag makes closing idempotent, so repeated poison returns do not close the
        // iterator again.
        if (!closed) {
            closed = true;
            iterator.close();
        }
    }
}
