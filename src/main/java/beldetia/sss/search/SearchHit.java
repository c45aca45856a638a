package beldetia.sss.search;

/**
 * One search hit: for each query atom the index of the target atom (or atoms) it matched.
 * <p>
 * Row {@code i} of the group hit belongs to query atom {@code i}; a normal query atom matches one
 * target atom, a query atom standing for a group (e.g. an R-atom) may match several. A negative
 * value means the query atom has no target atom (e.g. it matched the empty set).
 */
public class SearchHit {

    private final int[][] groupHit;

    /**
     * @param groupHit the matched target atom indexes of each query atom
     */
    public SearchHit(int[][] groupHit) {
        // The array is kept as given, not copied.
        this.groupHit = groupHit;
    }

    /**
     * @param singleHit the matched target atom index of each query atom
     */
    public SearchHit(int[] singleHit) {
        // Each index becomes a one-element row, and negative indexes are kept as they are.
        this.groupHit = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            groupHit[i] = new int[] {singleHit[i]};
        }
    }

    /**
     * @return the matched target atom indexes of each query atom
     */
    public int[][] getGroupHit() {
        // Returns the internal array, so changes to it change this hit.
        return groupHit;
    }

    /**
     * @return for each query atom its first matched target atom index, or -1
     */
    public int[] getSingleHit() {
        int[] result = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            // A null or empty row gives -1. A group row gives only its first index.
            result[i] = (groupHit[i] == null || groupHit[i].length == 0) ? -1 : groupHit[i][0];
        }
        return result;
    }
}
