package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates empty lists to collect search contexts in.
 */
public class SearchContextLists {

    private SearchContextLists() {
    }

    /**
     * With a columnwise store set on the configuration, the list keeps only cache indexes;
     * otherwise it is a plain list.
     */
    public static List<SearchContext> create(ConfigurationContext configContext) {
        // A null store is not an instance of anything, so it also gives a plain ArrayList.
        if (configContext.getMolIndexStore() instanceof MolIndexColumnwiseStore) {
            // The list kind is fixed by the store type at creation time.
            return new CacheIndexedSearchContextList(configContext);
        }
        return new ArrayList<>();
    }
}
