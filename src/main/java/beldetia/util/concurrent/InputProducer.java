package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Producer of input items for concurrent processing. Several consumer threads may call
 * {@link #next()} at the same time.
 */
public interface InputProducer {

    /**
     * @return the next input item, or null when there are no more
     * @throws InterruptedException if the thread is interrupted while waiting
     * @throws ExecutionException if producing the item failed
     */
    Object next() throws InterruptedException, ExecutionException;
}
