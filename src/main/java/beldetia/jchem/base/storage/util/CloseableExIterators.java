package beldetia.jchem.base.storage.util;

import java.util.Iterator;

/**
 * Helpers for {@link CloseableExIterator}s.
 */
public final class CloseableExIterators {

    private CloseableExIterators() {
    }

    /**
     * @param elements elements to iterate over
     * @param <T> type of the elements
     * @param <E> exception type of the result (never thrown)
     * @return an iterator over the elements; closing it does nothing
     */
    public static <T, E extends Exception> CloseableExIterator<T, E> asIterator(Iterable<? extends T> elements) {
        // The iterator is taken once, when this method runs, so the result walks the elements a
        // single time.
        final Iterator<? extends T> iterator = elements.iterator();
        return new CloseableExIterator<T, E>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                // Past the end this fails with the underlying iterator's exception, not with E.
                return iterator.next();
            }

            @Override
            public void close() {
                // nothing to release
            }
        };
    }
}
