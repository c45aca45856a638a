package beldetia.jchem.db.cache;

/**
 * The molecular descriptor data of one cached structure, with the structure's cache index.
 */
public class DescriptorWithId {

    final int cacheIndex;
    /**
     * The array is kept as given, not copied, so later changes by the caller show through.
     */
    final byte[] descriptorData;

    /**
     * @param cacheIndex the cache index of the structure
     * @param descriptorData the descriptor data, may be null
     */
    public DescriptorWithId(Integer cacheIndex, byte[] descriptorData) {
        // Unboxing here means a null cacheIndex throws NullPointerException at construction.
        this.cacheIndex = cacheIndex;
        this.descriptorData = descriptorData;
    }

    /**
     * @return the cache index of the structure
     */
    public int getCacheIndex() {
        return cacheIndex;
    }

    /**
     * @return the descriptor data, may be null
     */
    public byte[] getDescriptorData() {
        return descriptorData;
    }
}
