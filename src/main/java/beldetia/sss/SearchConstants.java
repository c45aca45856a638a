package beldetia.sss;

/**
 * Search type constants and other constants of the structure search.
 * <p>
 * The search type values are the ones the search code compares against: a search type is an
 * index into {@link #SEARCH_TYPE_NAMES}.
 */
public interface SearchConstants {

    /** No screening and no atom-by-atom search: every target is a candidate. */
    int NO_SCREEN = 0;

    /** Screening only: targets passing the fingerprint screen are hits, without atom-by-atom search. */
    int SCREENING = 1;

    /** Substructure search: the query is contained in the target. */
    int SUBSTRUCTURE = 2;

    /** Similarity search: fingerprint (Tanimoto) dissimilarity below a threshold. */
    int SIMILARITY = 3;

    /** Full structure search: the query matches the whole target (hydrogens and charges may differ). */
    int FULL = 4;

    /** Duplicate (exact) search: the query and the target are the same structure. */
    int DUPLICATE = 5;

    /** Superstructure search: the target is contained in the query. */
    int SUPERSTRUCTURE = 6;

    /** Full fragment search: the query matches a whole fragment of the target. */
    int FULL_FRAGMENT = 7;

    /** Names of the search types, indexed by the search type constants. */
    String[] SEARCH_TYPE_NAMES = {
        "No screen", "Screening", "Substructure", "Similarity", "Full", "Duplicate",
        "Superstructure", "Full fragment"
    };
}
