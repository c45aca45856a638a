/*
 * Stand-in for the chemistry toolkit's screening long sequence view (not part of this program).
 */
package com.beldetia.search.screen.util;

/**
 * A read-only sequence of longs.
 */
public interface LongSequence {

    /**
     * @param index the index
     * @return the long at the index
     */
    long get(int index);

    /** @return the number of longs */
    int size();
}
