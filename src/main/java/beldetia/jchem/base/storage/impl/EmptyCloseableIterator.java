package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 *
 * @param <T> type of the (absent) elements
 */
public class EmptyCloseableIterator<T> implements CloseableExIterator<T, PersistenceException> {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        // Follows the Iterator contract: there is never a next element.
        throw new NoSuchElementException();
    }

    /**
     * Safe to call any number of times.
     */
    @Override
    public void close() {
        // nothing to release
    }
}
