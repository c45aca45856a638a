package beldetia.jchem.db.index.columnwise;

/**
 * Management view of a {@link MolIndexColumnwiseStore}: its size and memory use.
 */
public interface MolIndexColumnwiseStoreMXBean {

    /**
     * @return the number of entries in the store, invalidated ones included
     */
    int getEntryCount();

    /**
     * @return the memory use of the store as estimated by its columns, in bytes
     */
    long getEstimatedSize();

    /**
     * @return the memory use of the store as measured by walking its objects, in bytes
     */
    long getCalculatedSize();
}
