/*
 * Stand-in for the chemistry toolkit's screening int sequence view (not part of this program).
 */
package com.beldetia.search.screen.util;

/**
 * A read-only sequence of ints.
 */
public interface IntSequence {

    /**
     * @param index the index
     * @return the int at the index
     */
    int get(int index);

    /** @return the number of ints */
    int size();
}
