package beldetia.sss.screen.options;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;

/**
 * Screen options taken from search options. Descriptor screening serves searches in which every
 * query atom must be found in the target: substructure, full fragment and screening-only search.
 */
public class DefaultScreenOptions extends ScreenOptions {

    /**
     * @param searchOptions the search options
     * @throws IllegalArgumentException if the search type cannot be screened with descriptors
     */
    public DefaultScreenOptions(SearchOptions searchOptions) {
        // The search type is checked before the super constructor runs, so no option set is ever
        // built for a type that descriptor screening cannot serve.
        super(checked(searchOptions.getSearchType()));
    }

    private static int checked(int searchType) {
        // Only these five types pass. Every other type, similarity and superstructure among them,
        // throws.
        switch (searchType) {
            case SearchConstants.SCREENING:
            case SearchConstants.SUBSTRUCTURE:
            case SearchConstants.FULL:
            case SearchConstants.FULL_FRAGMENT:
            case SearchConstants.DUPLICATE:
                return searchType;
            default:
                // A type outside the name table is reported by its number, so a negative or
                // unknown type still gives a message instead of an index error.
                throw new IllegalArgumentException("Descriptor screening is not available for "
                        + (searchType >= 0 && searchType < SearchConstants.SEARCH_TYPE_NAMES.length
                                ? SearchConstants.SEARCH_TYPE_NAMES[searchType] : "type " + searchType)
                        + " search");
        }
    }
}
