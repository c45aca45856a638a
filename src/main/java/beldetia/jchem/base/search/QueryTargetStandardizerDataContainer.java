package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.util.standardizer.QueryTargetStandardizer;

/**
 * Builds the query/target standardizer of a search from the standardizer configurations stored
 * with the target collection.
 */
public class QueryTargetStandardizerDataContainer {

    /**
     * Built once in the constructor, so every later call to the getter returns the same
     * standardizer.
     */
    private final QueryTargetStandardizer queryTargetStandardizer;

    /**
     * A blank configuration means no standardizer: molecules are then only aromatized. Without a
     * separate query configuration the query standardizer is derived from the target one.
     */
    public QueryTargetStandardizerDataContainer(final TargetCollectionMetaData targetCollectionMetaData,
            final JChemSearchOptions searchOptions) {
        // Each configuration is turned into a standardizer separately. A blank query configuration
        // gives null here, and the builder then derives the query standardizer from the target
        // one.
        queryTargetStandardizer = new QueryTargetStandardizer.Builder()
                .tableType(targetCollectionMetaData.getCollectionType())
                .searchType(searchOptions.getSearchType())
                .targetStandardizer(createStandardizer(targetCollectionMetaData.getStandardizerConfig()))
                .queryStandardizer(createStandardizer(targetCollectionMetaData.getStandardizerQueryConfig()))
                .create();
    }

    private static Standardizer createStandardizer(String config) {
        // A null or whitespace-only configuration gives no standardizer, which means molecules are
        // only aromatized.
        if (config == null || config.trim().isEmpty()) {
            return null;
        }
        return new Standardizer(config);
    }

    public QueryTargetStandardizer getQueryTargetStandardizer() {
        return queryTargetStandardizer;
    }
}
