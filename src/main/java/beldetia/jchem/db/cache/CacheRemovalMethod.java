package beldetia.jchem.db.cache;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Decides which cache the {@link CachePool} drops first when memory runs short.
 */
public interface CacheRemovalMethod extends Serializable {

    /**
     * @return a comparator that orders the caches by priority: a cache that compares lower has
     *         lower priority and is dropped first
     */
    Comparator<JChemCache> getCacheRemovalComparator();
}
