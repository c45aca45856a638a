package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.JChemSearchOptions;

/**
 * The per-query input of a search: options, query index entry and filtering options.
 */
public interface InputContext {

    /**
     * The index entry of the query, as opposed to the targets' entries in the search contexts.
     */
    MolIndexEntry getQueryIndexEntry();

    JChemSearchOptions getSearchOptions();

    FilteringOptions getFilteringOptions();
}
