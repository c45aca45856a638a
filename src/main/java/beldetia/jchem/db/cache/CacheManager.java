package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Settings shared by every cache of the process.
 */
public enum CacheManager {

    /**
     * The single constant gives one instance for the whole process.
     */
    INSTANCE;

    /**
     * Tells whether a cache created without an explicit pin setting is pinned. Pinned caches are
     * never dropped by the cache pool to free memory; by default caches are not pinned.
     *
     * @return the default pin setting
     */
    public boolean getPinCacheDefaultValue() {
        return false;
    }

    /**
     * The available cache removal methods.
     */
    public enum CacheRemovalMethodImplementation implements CacheRemovalMethod {

        /**
         * The cache searched longest ago is dropped first.
         */
        LEAST_RECENTLY_SEARCHED {
            @Override
            public Comparator<JChemCache> getCacheRemovalComparator() {
                // Ascending by last search time, so the cache searched longest ago sorts first.
                return Comparator.comparingLong(JChemCache::getLastSearchTime);
            }
        };

        /**
         * @return the removal method the cache pool starts with
         */
        public static CacheRemovalMethod getDefaultCacheRemovalMethod() {
            return LEAST_RECENTLY_SEARCHED;
        }
    }
}
