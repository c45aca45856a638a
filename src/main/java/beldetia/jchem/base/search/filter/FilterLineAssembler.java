package beldetia.jchem.base.search.filter;

import beldetia.common.util.StringTools;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.chemterm.ChemTermSubstitution;
import beldetia.jchem.base.search.filter.chemterm.TargetDependentChemTermFilter;
import beldetia.jchem.base.search.filter.chemterm.TargetQueryDependentChemTermFilter;
import beldetia.jchem.base.search.filter.chemterm.TargetQueryHitDependentChemTermFilter;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.search.filter.match.IsMatching;
import beldetia.jchem.base.search.filter.shortcircuit.ShortCircuitFilters;
import beldetia.jchem.base.search.filter.similarity.CfpSimilarityFilter;
import beldetia.jchem.base.search.filter.similarity.DescriptorSimilarityFilter;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.List;

/**
 * Builds the filter line a target passes through in a search thread: first the empty query / empty
 * target rules, then the similarity or structure match, then the Chemical Terms filter.
 */
public class FilterLineAssembler {

    private FilterLineAssembler() {
    }

    /**
     * @param targetCollection the collection searched
     * @param searchOptions the options of the search
     * @param query the query molecule of this thread
     * @param matcher the structure matcher of this thread, shared by the filters that match
     * @param configContext the per-query settings (fingerprints) of the search
     * @param initializedData the collection-dependent data of the search
     * @return the filter hitting the targets that pass every step
     * @throws PersistenceException if the descriptor of a descriptor similarity search cannot be
     *             read from the collection
     */
    public static SearchFilter assemble(TargetCollection targetCollection,
            JChemSearchOptions searchOptions,
            Molecule query,
            CachingStructureMatcher matcher,
            ConfigurationContext configContext,
            MolSetSearchInitializedData initializedData) throws PersistenceException {
        final int searchType = searchOptions.getSearchType();
        final boolean emptyQuery = SearchUtil.isEmptyQuery(query);

        // Always present: it rejects non-empty targets for an empty query and empty targets
        // otherwise.
        SearchFilter shortCircuit = ShortCircuitFilters.create(emptyQuery, searchOptions);

        // Similarity search scores every target; other searches match the query, unless it is
        // empty, in which case the short-circuit rules alone decide.
        SearchFilter match;
        // Checked before emptyQuery, so a similarity search with an empty query still scores every
        // target.
        if (searchType == SearchConstants.SIMILARITY) {
            match = searchOptions.getDescriptorName() != null
                    ? new DescriptorSimilarityFilter(configContext, initializedData, query)
                    : new CfpSimilarityFilter(configContext, initializedData);
        } else if (emptyQuery) {
            // For an empty query there is nothing to match, so this step passes everything and the
            // short-circuit filter decides.
            match = NullSearchFilter.INSTANCE;
        } else {
            // Uses the same matcher instance that the hit-dependent Chemical Terms filter gets
            // below.
            match = new IsMatching(matcher);
        }

        SearchFilter chemTerms = NullSearchFilter.INSTANCE;
        ChemTermsFilterOption ctOption = searchOptions.getChemTermsFilterOption();
        // A blank expression leaves the Chemical Terms step as the pass-everything filter.
        if (!StringTools.isBlank(ctOption.getChemTermsFilter())) {
            ChemTermSubstitution substitution = new NoSubstitution(String.valueOf(ctOption.getChemTermsFilter()));
            // Unlike the match step, emptyQuery is checked before the search type here. An
            // empty-query similarity search therefore gets the target-only Chemical Terms filter.
            if (emptyQuery) {
                chemTerms = new TargetDependentChemTermFilter(ctOption, substitution);
            } else if (searchType == SearchConstants.SIMILARITY) {
                // Similarity search has no match from IsMatching, so this filter is not given the
                // matcher.
                chemTerms = new TargetQueryDependentChemTermFilter(ctOption, query, substitution);
            } else {
                chemTerms = new TargetQueryHitDependentChemTermFilter(ctOption, query, matcher, substitution);
            }
        }
        // The filters are passed in order: short-circuit rules, then match, then Chemical Terms.
        return Filters.and(shortCircuit, match, chemTerms);
    }

    /**
     * Substitution for expressions that use no autocalculated (CT1, CT2, ...) field values.
     */
    private static class NoSubstitution implements ChemTermSubstitution {

        private final String expression;

        NoSubstitution(String expression) {
            this.expression = expression;
        }

        @Override
        public List<Object> getAutcalcValue(int entryId) {
            // Returns an empty list for every entry id, since the expression refers to no
            // autocalculated field.
            return Collections.emptyList();
        }

        @Override
        public void close() {
            // nothing to release
        }

        @Override
        public String getMergedFilterExpression() {
            return expression;
        }
    }
}
