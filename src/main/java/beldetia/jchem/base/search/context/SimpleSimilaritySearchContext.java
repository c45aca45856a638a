package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A search context that holds its index entry directly, with the dissimilarity of the target.
 */
public class SimpleSimilaritySearchContext extends SimpleSearchContext {

    private final float dissimilarity;

    /**
     * The dissimilarity comes last, after the arguments passed on to the parent.
     */
    public SimpleSimilaritySearchContext(ConfigurationContext configContext, MolIndexEntry targetIndexEntry,
            float dissimilarity) {
        super(configContext, targetIndexEntry);
        this.dissimilarity = dissimilarity;
    }

    @Override
    public float getDissimiliraty() {
        return dissimilarity;
    }
}
