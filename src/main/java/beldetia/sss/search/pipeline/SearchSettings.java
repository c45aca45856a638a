package beldetia.sss.search.pipeline;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.StandardizerTransformer;

/**
 * Settings of one searcher of the search pipeline: the search options and the transformer applied
 * to query and target before matching.
 */
public class SearchSettings {

    /**
     * Fixed at construction; only the transformer can change later.
     */
    private final MolSearchOptions searchOptions;
    /**
     * Null, meaning no transformer, until setSubTransformer is called.
     */
    private StandardizerTransformer subTransformer;

    /**
     * @param searchOptions the search options
     */
    public SearchSettings(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * @return the transformer of query and target, or null for none
     */
    public StandardizerTransformer getSubTransformer() {
        return subTransformer;
    }

    /**
     * @param subTransformer the transformer of query and target, or null for none
     */
    public void setSubTransformer(StandardizerTransformer subTransformer) {
        this.subTransformer = subTransformer;
    }
}
