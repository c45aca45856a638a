package beldetia.jchem.db.distributed;

import java.util.Arrays;

/**
 * Stores if the index search is running on each node {@link JChemSearch#isRunning()}
 * and if there are new hits available on each node {@link JChemSearch#getAvailableNewHits(int)}.
 *
 */
public class RunningSearch {

    private final Integer usedNode;
    private final boolean[] isRunning;
    private final boolean[] availableNewHits;

    /**
     * Creates a {@link RunningSearch} instance. If {@code usedNode} is -1 all nodes are marked as used,
     * otherwise only the node with that index.
     * 
     */
    public RunningSearch(int nodeCount, int usedNode) {
        // usedNode -1 marks every node as running; any other value marks only that index, and a
        // value outside 0..nodeCount-1 marks none.
        this.usedNode = usedNode;
        isRunning = new boolean[nodeCount];
        if (usedNode != -1) {
            for (int i = 0; i < isRunning.length; i++) {
                isRunning[i] = i == usedNode;
            }
        } else {
            Arrays.fill(isRunning, true);
        }
        // New-hit flags start equal to the running flags, but as a separate copy so each array can
        // change on its own.
        availableNewHits = isRunning.clone();
    }

    /**
     * @return -1 if all nodes are used;<br>
     * else an integer which means the index of that node which should be used during the search.
     */
    public int getUsedNode() {
        return usedNode;
    }

    public boolean[] getIsRunningArray() {
        return isRunning;
    }

    public boolean[] getAvailableNewHitsArray() {
        return availableNewHits;
    }

}
