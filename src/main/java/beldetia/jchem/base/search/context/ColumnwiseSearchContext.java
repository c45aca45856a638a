package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;

/**
 * A search context addressed by its index in the columnwise store of the configuration. The entry
 * is read from the store on each access, so the context itself stays small.
 */
public class ColumnwiseSearchContext extends SearchContext {

    private final ConfigurationContext configContext;
    private final int cacheIndex;

    public ColumnwiseSearchContext(ConfigurationContext configContext, int cacheIndex) {
        this.configContext = configContext;
        this.cacheIndex = cacheIndex;
    }

    @Override
    public MolIndexEntry getTargetIndexEntry() {
        // The configuration's store must be a MolIndexColumnwiseStore, or the cast throws. The
        // entry is read again on every call.
        return ((MolIndexColumnwiseStore) configContext.getMolIndexStore()).get(cacheIndex);
    }
}
