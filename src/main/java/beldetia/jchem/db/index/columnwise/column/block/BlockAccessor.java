package beldetia.jchem.db.index.columnwise.column.block;

/**
 * Writes column elements into blocks and reads them back.
 *
 * @param <T> the type of the column elements
 * @param <B> the type of the blocks
 */
public interface BlockAccessor<T, B> {

    /**
     * @param block the block holding the element
     * @param offset the position of the element in the block
     * @return the element
     */
    T readBlock(B block, int offset);

    /**
     * @param columnElement the element to write
     * @param block the block to write into
     * @param offset the position of the element in the block
     */
    void writeBlock(T columnElement, B block, int offset);
}
