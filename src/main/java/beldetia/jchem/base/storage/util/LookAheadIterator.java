package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.NoSuchElementException;

/**
 * Base of iterators that find their next element one step ahead: {@link #lookAhead()} produces
 * the next element, or calls {@link #setExhausted()} at the end. Failures of the look-ahead are
 * reported as {@link PersistenceException}.
 *
 * @param <T> type of the elements
 */
public abstract class LookAheadIterator<T> implements CloseableExIterator<T, PersistenceException> {

    private T next;

    private boolean ready;

    private boolean exhausted;

    /**
     * Produces the next element.
     *
     * @return the next element, or the result of {@link #setExhausted()} if there are no more
     */
    protected abstract T lookAhead() throws Exception;

    /**
     * Marks the end of the elements; called from {@link #lookAhead()}.
     *
     * @return null, to be returned by {@link #lookAhead()}
     */
    protected final T setExhausted() {
        exhausted = true;
        return null;
    }

    @Override
    public boolean hasNext() throws PersistenceException {
        // Repeated hasNext calls do not advance. lookAhead runs once per element and never again
        // after setExhausted.
        if (!ready && !exhausted) {
            try {
                next = lookAhead();
            } catch (PersistenceException e) {
                // Passed on as is, so a PersistenceException is not wrapped twice.
                throw e;
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
            // If lookAhead threw, ready stays false and exhausted is unchanged, so the next
            // hasNext calls lookAhead again.
            ready = !exhausted;
        }
        return ready;
    }

    @Override
    public T next() throws PersistenceException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        T result = next;
        // Cleared so the iterator keeps no reference to an element it has already handed out.
        next = null;
        return result;
    }
}
