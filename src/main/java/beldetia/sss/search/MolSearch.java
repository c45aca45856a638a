package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

/**
 * In-memory search of a query structure in a target structure, in the search type of its
 * {@link MolSearchOptions} (substructure by default). The query is kept between targets, so one
 * query can be compared to many targets.
 */
public class MolSearch {

    final MatchEngine engine = new MatchEngine();

    public MolSearch() {
        engine.setOptions(new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
    }

    /**
     * @return the options in use; changes to them apply to the next comparison
     */
    public MolSearchOptions getSearchOptions() {
        return engine.getOptions();
    }

    /**
     * @param options the options to use
     */
    public void setSearchOptions(MolSearchOptions options) {
        engine.setOptions(options);
    }

    /**
     * @param query the query structure
     */
    public void setQuery(Molecule query) {
        engine.setQuery(query);
    }

    /**
     * @param target the target structure
     */
    public void setTarget(Molecule target) {
        engine.setTarget(target);
    }

    /**
     * @return true if the query matches the target
     * @throws SearchException if no query or target is set, or they cannot be compared
     */
    public boolean isMatching() throws SearchException {
        return engine.isMatching();
    }
}
