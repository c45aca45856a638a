package beldetia.sss.screen.options;

/**
 * Options of descriptor screening: the search type the screen serves.
 */
public class ScreenOptions {

    /**
     * This is fixed at construction. This class accepts any int, and subclasses decide which
     * search types may reach it.
     */
    private final int searchType;

    /**
     * @param searchType the search type, see {@link beldetia.sss.SearchConstants}
     */
    protected ScreenOptions(int searchType) {
        this.searchType = searchType;
    }

    /**
     * @return the search type, see {@link beldetia.sss.SearchConstants}
     */
    public int getSearchType() {
        return searchType;
    }

    @Override
    public String toString() {
        return "ScreenOptions[searchType=" + searchType + "]";
    }
}
