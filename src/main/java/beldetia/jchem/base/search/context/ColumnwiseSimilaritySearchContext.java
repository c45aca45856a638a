package beldetia.jchem.base.search.context;

/**
 * A columnwise search context with the dissimilarity of the target.
 */
public class ColumnwiseSimilaritySearchContext extends ColumnwiseSearchContext {

    /**
     * Only the dissimilarity is kept here. The id and extra information are still read from the
     * store on each access.
     */
    private final float dissimilarity;

    public ColumnwiseSimilaritySearchContext(ConfigurationContext configContext, int cacheIndex, float dissimilarity) {
        super(configContext, cacheIndex);
        this.dissimilarity = dissimilarity;
    }

    @Override
    public float getDissimiliraty() {
        return dissimilarity;
    }
}
