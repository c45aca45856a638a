package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

/**
 * Flattens a sequence of iterators into one; each next iterator is requested with the last value
 * of the previous one, so a subclass can continue where the previous batch ended.
 */
public abstract class LookAheadIteratorChain<T> extends LookAheadIterator<T> {
    private LookAheadIterator<T> lookAheadIterator = null;
    private T lastValue = null;

    /**
     * Returns with the next iterator of the chain. The last visited object
     * from the previous iterator is given as previousValue.
     *
     * @param previousValue Last object from previous iterator or null
     * @return Returns with the new iterator, or null if the chain is exhausted
     * @throws PersistenceException
     */
    protected abstract LookAheadIterator<T> nextLookAheadIterator(T previousValue) throws PersistenceException;

    /**
     * Closes the resources actually held by this chain.
     *
     * @throws PersistenceException
     */
    protected abstract void closeChain() throws PersistenceException;


    protected LookAheadIteratorChain() throws PersistenceException {
        // Called from the constructor, so subclass fields are not yet initialized when
        // nextLookAheadIterator runs for the first time.
        lookAheadIterator = nextLookAheadIterator(null);
    }

    @Override
    public void close() throws PersistenceException {
        if (lookAheadIterator != null) {
            lookAheadIterator.close();
        }
        closeChain();
    }

    @Override
    protected T lookAhead() throws PersistenceException {
        // lookAheadIterator is null here when the chain's first iterator was null; the chain is
        // then exhausted.
        if (lookAheadIterator == null) {
            return setExhausted();
        }
        if (lookAheadIterator.hasNext()) {
            lastValue = lookAheadIterator.next();
            return lastValue;
        }
        lookAheadIterator.close();

        // lastValue stays from earlier iterators when the current one was empty, so an empty
        // iterator does not reset the position passed on.
        lookAheadIterator = nextLookAheadIterator(this.lastValue);
        if (lookAheadIterator == null) {
            return setExhausted();
        }

        // Recurses through empty iterators until one yields a value or the chain returns null; a
        // long run of empty iterators deepens the stack.
        return lookAhead();
    }
}
