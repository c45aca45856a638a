/*
 * A list of search contexts that stores only the targets' cache indexes. Each get builds a new
 * columnwise context from the shared configuration and the stored index. Two gets at the same
 * position therefore return distinct objects.
 */
package beldetia.jchem.base.search.context;

import beldetia.common.util.IntVector;

import java.util.AbstractList;

public class CacheIndexedSearchContextList extends AbstractList<SearchContext> {

    private final ConfigurationContext configContext;
    private final IntVector indexList;

    public CacheIndexedSearchContextList(ConfigurationContext configContext) {
        this.configContext = configContext;
        this.indexList = new IntVector(0);
    }

    @Override
    public SearchContext get(int index) {
        return new ColumnwiseSearchContext(configContext, indexList.get(index));
    }

    @Override
    public int size() {
        return indexList.size();
    }

    private boolean add(int cacheIndex) {
        // When assertions are enabled, -1 is rejected as a cache index. With assertions off, it is
        // stored like any other value.
        assert cacheIndex != -1 : "Cannot be used for non-cached target collections.";
        indexList.add(cacheIndex);
        return true;
    }

    @Override
    public boolean add(SearchContext e) {
        return add(e.getTargetIndexEntry().getCacheIndex());
    }

}
