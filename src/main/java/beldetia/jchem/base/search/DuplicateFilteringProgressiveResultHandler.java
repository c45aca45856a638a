package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.BitSet;

/**
 * A progressive result handler that passes each cd_id on only once, for searches that may report
 * the same hit more than once (for example concurrent pre- and post-filtered searches).
 */
public class DuplicateFilteringProgressiveResultHandler extends ProgressiveResultHandler {

    /**
     * This holds one bit per cd_id passed on since the last start. Its size follows the largest
     * cd_id seen.
     */
    private final BitSet added = new BitSet();

    @Override
    public synchronized void start() {
        // Called from the superclass constructor too, before the field is assigned.
        if (added != null) {
            added.clear();
        }
        super.start();
    }

    @Override
    public synchronized void add(ResultContext resultContext) throws InterruptedException {
        int cdId = resultContext.getCdId();
        // A BitSet cannot hold negative indexes, so negative cd_ids are always passed on,
        // duplicates included. The methods are synchronized so the check and the set happen
        // together.
        if (cdId >= 0 && added.get(cdId)) {
            return;
        }
        if (cdId >= 0) {
            added.set(cdId);
        }
        super.add(resultContext);
    }

    @Override
    public synchronized void add(int cdId, byte[] extraInformation) throws InterruptedException {
        if (cdId >= 0 && added.get(cdId)) {
            return;
        }
        if (cdId >= 0) {
            added.set(cdId);
        }
        super.add(cdId, extraInformation);
    }
}
