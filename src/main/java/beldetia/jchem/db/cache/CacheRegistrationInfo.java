package beldetia.jchem.db.cache;

/**
 * One row of the cache registration table.
 */
public class CacheRegistrationInfo {

    private final String cacheId;

    /**
     * @param cacheId the registered cache id
     */
    CacheRegistrationInfo(String cacheId) {
        this.cacheId = cacheId;
    }

    /**
     * @return the registered cache id
     */
    public String getCacheId() {
        return cacheId;
    }

    @Override
    public String toString() {
        // Returns the bare id, so a printed list shows its cache ids. Gives null when the id is
        // null.
        return cacheId;
    }
}
