package beldetia.jchem.db.index.columnwise.column;

/**
 * A column of an index store: one element for each index entry, addressed by the entry's index.
 *
 * @param <T> the type of the elements
 */
public interface IndexColumn<T> extends HasEstimatedSize {

    /**
     * @param index the index of the element
     * @return the element at the index
     */
    T get(int index);

    /**
     * @param index the index of the element
     * @param value the new element
     */
    void set(int index, T value);
}
