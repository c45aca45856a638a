package beldetia.jchem.db.index;

import java.util.Arrays;

/**
 * Comparisons between index entries.
 */
public final class IndexComparator {

    private IndexComparator() {
    }

    /**
     * Tells whether two entries hold the same persisted search structure. Entries without a
     * search structure never compare equal, so a missing value can not produce a false match.
     *
     * @param first first entry, may be null
     * @param second second entry, may be null
     * @return true if both entries have the same, non-empty search structure and the same flags
     */
    public static boolean searchStructureEquals(MolIndexEntry first, MolIndexEntry second) {
        if (first == null || second == null) {
            return false;
        }
        byte[] firstStructure = first.getSearchStructure();
        byte[] secondStructure = second.getSearchStructure();
        // Checking only the first length is enough: an empty second array can pass the equality
        // test below only when the first is empty too.
        if (firstStructure == null || secondStructure == null || firstStructure.length == 0) {
            return false;
        }
        if (!Arrays.equals(firstStructure, secondStructure)) {
            return false;
        }
        // The flags tell how the search structure was persisted, so equal bytes only mean equal
        // structures when the flags agree too.
        return first.getFlags() == null ? second.getFlags() == null
                : first.getFlags().equals(second.getFlags());
    }
}
