package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

/**
 * Creates a structure cache when a cache pool has none for a collection.
 */
@FunctionalInterface
public interface JChemCacheFactory {

    /**
     * @return a new cache
     */
    JChemCache createCache() throws PersistenceException;
}
