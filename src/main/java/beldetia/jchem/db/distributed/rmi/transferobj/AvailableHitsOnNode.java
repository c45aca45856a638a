package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;

/**
 * The hits a node found since the previous request, with their extra information, and whether
 * the node is still searching.
 */
public class AvailableHitsOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The defaults are empty arrays, so a batch without hits has empty arrays, not null, unless a
     * setter passes null.
     */
    private int[] hits = new int[0];
    /**
     * Entry i belongs to hits[i], so both arrays must have the same length.
     */
    private byte[][] extraInformation = new byte[0][];
    private boolean running;

    public int[] getHits() {
        return hits;
    }

    public void setHits(int[] hits) {
        this.hits = hits;
    }

    /**
     * @return the extra information of the hits, in the order of the hits
     */
    public byte[][] getExtraInformation() {
        return extraInformation;
    }

    public void setExtraInformation(byte[][] extraInformation) {
        this.extraInformation = extraInformation;
    }

    /**
     * @return whether the node is still searching
     */
    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Hits are reported by count only, so large batches do not flood the log.
     */
    @Override
    public String toString() {
        // The null check is there because setHits accepts null.
        return "hit count: " + (hits == null ? 0 : hits.length) + ", running: " + running;
    }
}
