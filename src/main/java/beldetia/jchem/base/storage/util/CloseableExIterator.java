package beldetia.jchem.base.storage.util;

/**
 * An iterator over resources that must be closed (e.g. a database result), whose methods may
 * fail with the checked exception {@code E}.
 *
 * @param <T> type of the elements
 * @param <E> exception thrown on failure
 */
public interface CloseableExIterator<T, E extends Exception> {

    /**
     * @return true if there is a next element
     */
    boolean hasNext() throws E;

    /**
     * @return the next element
     */
    T next() throws E;

    /**
     * Releases the resources of the iterator.
     */
    void close() throws E;
}
