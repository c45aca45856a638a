/*
 * Collects search hits in memory, with a separate list of non-hits and a bitset of hit cd IDs that
 * answers isAdded quickly. Most methods synchronize on the instance, so workers can add while
 * others read copies from getResults. After stop, adds are silently dropped. After totalRefresh
 * the list is replaced and the bitset no longer follows it.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

class ResultContainerList implements ResultContainer {

    private final List<ResultContext> results;
    private final List<ResultContext> resultsNonHit;
    /**
     * Bit n is set when cd ID n was added through add while the bitset was still available.
     */
    private final BitSet hitBitSet;

    private int maxResultCount;
    private boolean hitBitSetAvailable;
    private volatile boolean stopped;
    private boolean isCollected = false;

    ResultContainerList() {
        results = new ArrayList<>();
        resultsNonHit = new ArrayList<>();
        hitBitSet = new BitSet();
        hitBitSetAvailable = true; // hit bitset and results should be consistent
        stopped = false;
    }

    @Override
    public synchronized void totalRefresh(List<ResultContext> contextList) {
        results.clear();
        results.addAll(contextList);
        hitBitSet.clear();
        // The refreshed list is not written into the bitset, so isAdded must not be used
        // afterwards, and later adds stop setting bits.
        hitBitSetAvailable = false;
    }

    @Override
    public synchronized List<ResultContext> getResults() {
        return new ArrayList<>(results);
    }

    @Override
    public synchronized void add(ResultContext ctx) throws ResultContainer.MaxResultCountReachedException {
        if (stopped) {
            return;
        }
        // A zero or negative maxResultCount means no limit. With a limit of 3 and three stored
        // hits, the fourth add throws instead of storing.
        if (maxResultCount > 0 && results.size() >= maxResultCount) {
            throw new ResultContainer.MaxResultCountReachedException();
        }
        results.add(ctx);
        if (hitBitSetAvailable) {
            hitBitSet.set(ctx.getCdId());
        }
    }

    @Override
    public void setError(Throwable e) {
        // nothing to do
    }

    @Override
    public synchronized void stop() {
        stopped = true;
    }

    @Override
    public void stopAbruptly() {
        // not interrupted, so just stop
        stop();
    }

    @Override
    public synchronized boolean isAdded(int cdId) {
        // Precondition: totalRefresh has not been called, otherwise the bitset would report false
        // for the refreshed hits.
        assert hitBitSetAvailable;
        return hitBitSet.get(cdId);
    }

    @Override
    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }
    
    @Override
    public synchronized void addNonHit(ResultContext ctx) throws InterruptedException, ResultContainer.MaxResultCountReachedException {
        resultsNonHit.add(ctx);
    }

    @Override
    public List<ResultContext> getNonHits() {
        return new ArrayList<>(resultsNonHit);
    }
    
    @Override
    public boolean isNonHitCollected(){
        return isCollected;
    }

    @Override
    public void setNonHitCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

}
