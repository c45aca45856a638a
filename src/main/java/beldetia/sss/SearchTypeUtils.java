package beldetia.sss;

/**
 * Helpers on search type constants.
 */
public final class SearchTypeUtils {

    private SearchTypeUtils() {
    }

    /**
     * Tells whether the search type compares whole structures for equality (duplicate, full and
     * full fragment search), as opposed to containment or similarity.
     *
     * @param searchType a search type of {@link SearchConstants}
     * @return true for duplicate, full and full fragment search
     */
    public static boolean isEqualitySearch(int searchType) {
        // Screening, substructure, superstructure, similarity and no-screen give false, as does
        // any value outside the constants.
        return searchType == SearchConstants.DUPLICATE
                || searchType == SearchConstants.FULL
                || searchType == SearchConstants.FULL_FRAGMENT;
    }
}
