package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * Adapts a sequential source to concurrent consumption: {@link #next()} may be called from
 * several threads, and hands out the items of {@link #removeNext()} one at a time. The source
 * signals its end by returning {@link #POISON}; after that every call answers null.
 */
public abstract class ConcurrentIteratorAdapter {

    /** The end marker returned by {@link #removeNext()}. */
    protected static final Object POISON = new Object();

    /**
     * Set once and read only under the lock of next(), so removeNext is never called again after
     * the end.
     */
    private boolean finished = false;

    /**
     * Called under the adapter's lock: removes the next item from the source.
     *
     * @return the next item, or {@link #POISON} at the end
     * @throws InterruptedException if the thread is interrupted
     * @throws ExecutionException if reading the item failed
     */
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;

    /**
     * @return the next item, or null at the end
     * @throws InterruptedException if the thread is interrupted
     * @throws ExecutionException if reading the item failed
     */
    public synchronized Object next() throws InterruptedException, ExecutionException {
        if (finished) {
            return null;
        }
        // removeNext runs under this object's lock, so the source is read by one thread at a time.
        Object item = removeNext();
        // A null from the source also ends it, since null is the end signal of next().
        if (item == POISON || item == null) {
            finished = true;
            return null;
        }
        return item;
    }
}
