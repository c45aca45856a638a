package beldetia.jchem.base.search;

/**
 * Tells how candidates are pre-filtered in the database before screening.
 */
public class FilteringOptions {

    /**
     * Which hash column of the structure table must equal the query's hash.
     */
    public enum HashScreeningMode {
        /** the tautomer hash column */
        PERSIST_TAU_HASH_EQUALITY,
        /** the standard hash column (cd_hash) */
        PERSIST_STD_HASH_EQUALITY
    }

    /** No hash screening in the database. */
    public static final FilteringOptions DEFAULT_FILTERING_OPTIONS = new FilteringOptions(null);

    /**
     * Null means that no hash screening is done in the database.
     */
    private final HashScreeningMode hashScreeningMode;

    /**
     * @param hashScreeningMode the hash screening done in the database, or null for none
     */
    public FilteringOptions(HashScreeningMode hashScreeningMode) {
        this.hashScreeningMode = hashScreeningMode;
    }

    /**
     * @return the hash screening mode, null when no hash screening is done in the database
     */
    public HashScreeningMode getHashScreeningMode() {
        return hashScreeningMode;
    }

    /**
     * True for either mode. DEFAULT_FILTERING_OPTIONS gives false.
     */
    public boolean isHashScreeningDoneInDB() {
        return hashScreeningMode != null;
    }
}
