package beldetia.jchem.db;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.List;

/**
 * What a search core gives back: the hits found, and the exception that ended the search, if
 * any.
 */
public class SearchCoreReturnedValue {

    /**
     * Both may be set: SimpleJChemSearch returns the hits gathered together with the exception
     * that ended the search.
     */
    private final List<ResultContext> results;
    private final Throwable exception;

    /**
     * @param results the hits
     * @param exception the exception that ended the search, or <code>null</code>
     */
    public SearchCoreReturnedValue(List<ResultContext> results, Throwable exception) {
        // The list is stored as given, without a copy.
        this.results = results;
        this.exception = exception;
    }

    public List<ResultContext> getResults() {
        return results;
    }

    public Throwable getException() {
        return exception;
    }
}
