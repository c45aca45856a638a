package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A read-only queue that hands out the entries of one equal slice of a target collection, in
 * packages. Used when the workers read the collection themselves instead of taking screened
 * candidates. Once the slice is exhausted, every take returns the poison package
 * ({@link ContextFactory#POISON}), so the worker stops.
 */
public class EquallyDividedTargetCollectionEntryQueue extends AbstractQueue<Iterable<MolIndexEntry>>
        implements BlockingQueue<Iterable<MolIndexEntry>> {

    /**
     * This is the maximal number of entries per package. The last package of a slice may be
     * smaller.
     */
    private static final int PACKAGE_SIZE = 100;

    private final TargetCollection targetCollection;
    private final int part;
    private final int partCount;
    private final String descriptorName;

    private boolean initialized;
    private int nextIndex;
    private int endIndex;

    /**
     * @param targetCollection the collection to read
     * @param part the index of the slice, from 0 to partCount - 1
     * @param partCount the number of slices the collection is divided into
     * @param descriptorName the descriptor whose data the entries must carry, or null
     */
    public EquallyDividedTargetCollectionEntryQueue(TargetCollection targetCollection, int part, int partCount,
            String descriptorName) {
        this.targetCollection = targetCollection;
        this.part = part;
        this.partCount = partCount;
        this.descriptorName = descriptorName;
    }

    /**
     * The index limits are read on the first call, so a queue that is never used costs nothing.
     * Example: limits 0 to 9 in 3 slices give the index ranges [0,3), [3,6) and [6,10).
     */
    private void init() throws PersistenceException {
        if (!initialized) {
            TargetCollection.IndexLimits limits = targetCollection.getIndexLimits();
            // The size is computed in long so that max - min + 1 cannot overflow int. Limits with
            // max below min give size 0, which leaves every slice empty.
            long size = Math.max(0L, (long) limits.getMax() - limits.getMin() + 1);
            // Example: limits 5 to 104 in 4 slices give size 100. Slice 2 gets [5 + 200 / 4, 5 +
            // 300 / 4) = [55, 80). The product is taken in long, and the slice bounds meet, so
            // every index falls into exactly one slice.
            nextIndex = (int) (limits.getMin() + size * part / partCount);
            endIndex = (int) (limits.getMin() + size * (part + 1) / partCount);
            initialized = true;
        }
    }

    /**
     * Returns the next package of valid entries, or the poison package at the end of the slice.
     */
    private synchronized Iterable<MolIndexEntry> nextPackage() throws PersistenceException {
        // This is synchronized so that concurrent takes never hand out the same index twice.
        init();
        List<MolIndexEntry> entries = new ArrayList<>(PACKAGE_SIZE);
        while (nextIndex < endIndex && entries.size() < PACKAGE_SIZE) {
            int index = nextIndex++;
            // Invalid indexes are skipped but still consumed, so a package may hold fewer entries
            // than the indexes read.
            if (!targetCollection.isValid(index)) {
                continue;
            }
            MolIndexEntry entry = descriptorName == null
                    ? targetCollection.getIndexEntry(index)
                    : targetCollection.getIndexEntry(index, descriptorName);
            // Indexes that give no entry are skipped as well.
            if (entry != null) {
                entries.add(entry);
            }
        }
        // The loop runs until the package is full or the slice ends, so an empty package means the
        // slice is exhausted. From then on every call returns poison.
        if (entries.isEmpty()) {
            return List.of(ContextFactory.POISON);
        }
        return entries;
    }

    @Override
    public Iterable<MolIndexEntry> take() throws InterruptedException {
        // This never blocks, since take is the same as poll.
        return poll();
    }

    /**
     * Never blocks: entries are read from the collection on demand.
     */
    @Override
    public Iterable<MolIndexEntry> poll() {
        try {
            return nextPackage();
        } catch (PersistenceException e) {
            // Wrapped because the queue methods may not throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterable<MolIndexEntry> poll(long timeout, TimeUnit unit) throws InterruptedException {
        // This returns at once without waiting for the timeout, as poll never blocks.
        return take();
    }

    @Override
    public Iterable<MolIndexEntry> peek() {
        throw new UnsupportedOperationException("peek");
    }

    @Override
    public boolean offer(Iterable<MolIndexEntry> e) {
        throw new UnsupportedOperationException("The queue is read-only.");
    }

    @Override
    public boolean offer(Iterable<MolIndexEntry> e, long timeout, TimeUnit unit) {
        return offer(e);
    }

    @Override
    public void put(Iterable<MolIndexEntry> e) {
        offer(e);
    }

    @Override
    public int remainingCapacity() {
        // This is always 0 because nothing can be added to the queue.
        return 0;
    }

    @Override
    public int drainTo(Collection<? super Iterable<MolIndexEntry>> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super Iterable<MolIndexEntry>> c, int maxElements) {
        throw new UnsupportedOperationException("drainTo");
    }

    @Override
    public Iterator<Iterable<MolIndexEntry>> iterator() {
        throw new UnsupportedOperationException("iterator");
    }

    /**
     * @return the number of indexes of the slice not read yet
     */
    @Override
    public synchronized int size() {
        try {
            init();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
        // This counts unread indexes, including invalid ones, so it can be larger than the number
        // of entries still to come.
        return Math.max(0, endIndex - nextIndex);
    }
}
