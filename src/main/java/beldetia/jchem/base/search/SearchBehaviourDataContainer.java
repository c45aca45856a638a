/*
 * Derives three search-behaviour flags once, from the search options and the target collection
 * metadata, and exposes them through package-private getters. The every-target-hit flag builds on
 * the no-screen-return-all flag, so the constructor has to compute them in a fixed order.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.StringTools;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HaltOnErrorOption;

/**
 * Contains data related to the search behaviour
 * 
 */
public class SearchBehaviourDataContainer {

    private final boolean noScreenReturnAll;

    private final boolean haltOnError;

    private final boolean everyTargetHit;

    public SearchBehaviourDataContainer(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData,
            final boolean markushTable,
            final boolean emptyQuery) {
        haltOnError = calcHaltOnError(searchOptions, markushTable);
        noScreenReturnAll = calcNoScreenReturnAll(searchOptions, targetCollectionMetaData, emptyQuery);
        // This must run after the previous line: calcEveryTargetHit reads noScreenReturnAll
        // through its getter, which would still return false if this ran first.
        everyTargetHit = calcEveryTargetHit(searchOptions);
    }

    /**
     * The result is true when the option is YES, or when it is DEFAULT on a non-Markush table. For
     * example, DEFAULT with markushTable true yields false, and any other option value also yields
     * false.
     */
    private Boolean calcHaltOnError(final JChemSearchOptions searchOptions, final boolean markushTable) {
        return (searchOptions.getHaltOnError() == HaltOnErrorOption.YES)
                || ((searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT) && !markushTable);
    }

    private boolean calcEveryTargetHit(final JChemSearchOptions searchOptions) {
        return isNoScreenReturnAll() && StringTools.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter());
    }

    private boolean calcNoScreenReturnAll(final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData,
            final boolean emptyQuery) {
        final int searchType = searchOptions.getSearchType();
        // Superstructure search can only return all targets when the collection holds query
        // structures; any other collection type makes the result false whatever the query is.
        if (searchType == SearchConstants.SUPERSTRUCTURE
                && targetCollectionMetaData.getCollectionType() != StructureCollectionType.QUERY_STRUCTURES) {
            return false;
        }
        return emptyQuery
                && searchType != SearchConstants.FULL
                && searchType != SearchConstants.DUPLICATE
                && searchType != SearchConstants.SIMILARITY;
    }

    boolean isHaltOnError() {
        return haltOnError;
    }

    boolean isEveryTargetHit() {
        return everyTargetHit;
    }

    boolean isNoScreenReturnAll() {
        return noScreenReturnAll;
    }

}
