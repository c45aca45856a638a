package beldetia.jchem.db.index.columnwise.column;

/**
 * An object that can estimate its own memory use.
 */
public interface HasEstimatedSize {

    /**
     * @return the estimated memory use in bytes
     */
    long getEstimatedSize();
}
