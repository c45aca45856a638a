/*
 * Accumulates the cd IDs reported by screening runs. It keeps a sorted, merged array of all IDs,
 * plus counts for the last batch and for all batches together.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.search.util.EmptyArrays;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Objects of this class are not intended to be thread-safe.
 */
public class ScreenedHandler {

    private static final Logger LOG = Logger.getLogger(ScreenedHandler.class.getName());

    private int[] uniqueScreened = EmptyArrays.INT;
    private int totalScreenedCount = 0;
    private int latestScreenedCount = 0;

    void addUniqueScreened(IntVector newScreenedVector) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("newScreened:    " + newScreenedVector);
            LOG.finest("uniqueScreened: " + Arrays.toString(uniqueScreened));
        }
        // Counts use the raw batch size. With batches of 3 and 4 IDs, the latest count is 4 and
        // the total is 7, even if IDs repeat.
        latestScreenedCount = newScreenedVector.size();
        totalScreenedCount += latestScreenedCount;
        int[] newScreened = newScreenedVector.toArray();
        // The batch is sorted first so that both inputs to sortedUnion are sorted, as
        // uniqueScreened already is.
        Arrays.sort(newScreened);
        uniqueScreened = ArrayTools.sortedUnion(uniqueScreened, newScreened);
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("uniqueScreened: " + Arrays.toString(uniqueScreened));
        }
    }

    int getUniqueScreenedCount() {
        return uniqueScreened.length;
    }

    int[] getUniqueScreened() {
        // This returns the internal array itself, so callers must not modify it.
        return uniqueScreened;
    }

    int getLatestScreenedCount() {
        return latestScreenedCount;
    }

    int getTotalScreenedCount() {
        return totalScreenedCount;
    }

}
