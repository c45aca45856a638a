package beldetia.sss.screen;

/**
 * Options of Markush screening.
 */
public class MarkushScreenOptions {

    private final int searchType;

    /**
     * @param searchType the search type, see {@link beldetia.sss.SearchConstants}
     */
    protected MarkushScreenOptions(int searchType) {
        // Protected: instances come from subclasses such as DefaultMarkushScreenOptions.
        this.searchType = searchType;
    }

    /**
     * @return the search type, see {@link beldetia.sss.SearchConstants}
     */
    public int getSearchType() {
        return searchType;
    }
}
