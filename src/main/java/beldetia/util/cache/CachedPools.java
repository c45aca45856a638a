package beldetia.util.cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyed pools of reusable objects that are expensive to create. An item is taken from the pool
 * of its key with {@link #getCreatePoolItem(Object)} (created with {@link #createPoolItem(Object)}
 * when the pool is empty) and given back with {@link #recyclePoolItem(Object, Object)}.
 * At most {@link #setMaxSize(int) maxSize} idle items are kept in all.
 *
 * @param <K> the key type
 * @param <V> the item type
 */
public abstract class CachedPools<K, V> {

    private final Map<K, Deque<V>> pools = new HashMap<>();
    private int maxSize = 100;
    /**
     * Idle items across all pools together. It always equals the sum of the deque sizes, and it is
     * what maxSize limits.
     */
    private int idleCount = 0;

    /**
     * @param maxSize the largest number of idle items kept
     */
    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Creates a new item for the key.
     *
     * @param key the key
     * @return the new item
     * @throws Exception if the item cannot be created
     */
    protected abstract V createPoolItem(K key) throws Exception;

    /**
     * @param key the key
     * @return an idle item of the key, or a new one
     * @throws Exception if a new item cannot be created
     */
    public Object getCreatePoolItem(K key) throws Exception {
        // Only the lookup is locked. createPoolItem runs outside the lock, so a slow creation does
        // not block threads that take or give back items.
        synchronized (this) {
            Deque<V> pool = pools.get(key);
            if (pool != null && !pool.isEmpty()) {
                idleCount--;
                V item = pool.pop();
                // An emptied deque is removed, so the map only holds keys that have idle items.
                if (pool.isEmpty()) {
                    pools.remove(key);
                }
                return item;
            }
        }
        return createPoolItem(key);
    }

    /**
     * Gives an item back to the pool of its key. It is dropped when the pools are full.
     *
     * @param key the key the item was obtained with
     * @param item the item
     */
    public synchronized void recyclePoolItem(K key, V item) {
        // A null item is never pooled. Once the pools are full, items are dropped rather than
        // queued. Lowering maxSize below idleCount keeps the items already pooled but refuses new
        // ones until enough are taken.
        if (item == null || idleCount >= maxSize) {
            return;
        }
        pools.computeIfAbsent(key, k -> new ArrayDeque<>()).push(item);
        idleCount++;
    }
}
