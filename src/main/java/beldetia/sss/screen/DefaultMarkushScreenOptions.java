package beldetia.sss.screen;

import beldetia.sss.search.JChemSearchOptions;

/**
 * Markush screen options taken from database search options.
 */
public class DefaultMarkushScreenOptions extends MarkushScreenOptions {

    /**
     * @param searchOptions the search options
     */
    public DefaultMarkushScreenOptions(JChemSearchOptions searchOptions) {
        // Only the search type is taken over from the search options.
        super(searchOptions.getSearchType());
    }
}
