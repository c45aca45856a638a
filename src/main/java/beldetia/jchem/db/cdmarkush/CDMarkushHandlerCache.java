package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.db.cdmarkush.serializer.handler.OptimizedCDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.serializer.handler.OptimizedCDMarkushHandler;
import beldetia.struc.Molecule;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads stored Markush data with the handler that wrote it, and keeps the most recently read
 * structures, so that a structure read again (e.g. while displaying hits) is not parsed twice.
 */
public class CDMarkushHandlerCache {

    /**
     * How many parsed structures are kept.
     */
    private static final int MAX_CACHED_STRUCTURES = 256;

    /**
     * The result for missing data (e.g. the source of a non-Markush hit): not searchable.
     */
    private static final CDMarkushFromDB UNSEARCHABLE = new CDMarkushFromDB() {

        @Override
        public Molecule getMarkush() {
            throw new IllegalArgumentException("No Markush data");
        }

        @Override
        public Supergraph getSupergraph() {
            throw new IllegalArgumentException("No Markush data");
        }

        @Override
        public boolean isSearchable() {
            return false;
        }
    };

    /**
     * How the cache and the structures it returns may be used from several threads.
     */
    public enum ThreadSafety {

        /**
         * Every access to the cache and to the returned structures is synchronized, so both may
         * be shared between threads.
         */
        SYNCHRONIZED
    }

    /**
     * When the cache is consulted.
     */
    public enum CacheBehavior {

        /**
         * The cache is looked up first; data is parsed only when it is not there.
         */
        CACHEFIRST
    }

    /**
     * The true flag selects access order, so get moves an entry to the end and the eldest entry is
     * the least recently read. Keys are ByteBuffers because arrays compare by identity, while
     * buffers compare by content.
     */
    private final Map<ByteBuffer, CDMarkushFromDB> cache =
            new LinkedHashMap<ByteBuffer, CDMarkushFromDB>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<ByteBuffer, CDMarkushFromDB> eldest) {
                    // Eviction runs after the put that makes 257 entries, so at most 256 stay.
                    return size() > MAX_CACHED_STRUCTURES;
                }
            };

    /**
     * Each setting has a single value, which this cache always follows: every access is
     * synchronized and the cache is looked up before parsing.
     *
     * @param threadSafety how the cache may be shared between threads
     * @param cacheBehavior when the cache is consulted
     */
    public CDMarkushHandlerCache(ThreadSafety threadSafety, CacheBehavior cacheBehavior) {
    }

    /**
     * @param data stored Markush data, may be null
     * @return the structure read by the handler that wrote the data; for null data a structure
     *         that is not searchable
     * @throws IllegalArgumentException if no handler can read the data
     */
    public synchronized CDMarkushFromDB parseWithCompatibleHandler(byte[] data) {
        if (data == null) {
            // Null is never cached; the one shared unsearchable instance is returned every time.
            return UNSEARCHABLE;
        }
        // wrap does not copy the array. If the caller changes the array later, the key's hash
        // changes and that entry can no longer be found.
        ByteBuffer key = ByteBuffer.wrap(data);
        CDMarkushFromDB result = cache.get(key);
        if (result == null) {
            // The check runs only on a miss. Data found in the cache already passed it when it was
            // stored.
            if (!OptimizedCDMarkushHandler.isCompatibleData(data)) {
                throw new IllegalArgumentException("No Markush handler can read the data");
            }
            // Every caller gets this one instance, and it parses lazily, so it is wrapped to be
            // used under its own lock.
            result = new SynchronizedCDMarkushFromDB(new OptimizedCDMarkushFromDB(data));
            cache.put(key, result);
        }
        return result;
    }

    /**
     * The structures read parse lazily on first access, so a shared one is accessed under its
     * own lock.
     */
    private static final class SynchronizedCDMarkushFromDB implements CDMarkushFromDB {

        private final CDMarkushFromDB delegate;

        SynchronizedCDMarkushFromDB(CDMarkushFromDB delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized Molecule getMarkush() {
            return delegate.getMarkush();
        }

        @Override
        public synchronized Supergraph getSupergraph() {
            return delegate.getSupergraph();
        }

        @Override
        public synchronized boolean isSearchable() {
            return delegate.isSearchable();
        }
    }
}
