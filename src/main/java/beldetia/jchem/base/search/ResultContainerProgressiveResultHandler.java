/*
 * Adapts a GeneralProgressiveResultHandler to the ResultContainer interface for progressive mode.
 * Hits, errors and stop requests are forwarded to it, while cd IDs of added hits are recorded in a
 * local bitset for isAdded. Operations that need the whole list or non-hit tracking, such as
 * totalRefresh and addNonHit, throw UnsupportedOperationException.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.BitSet;
import java.util.List;

class ResultContainerProgressiveResultHandler implements ResultContainer {

    private final GeneralProgressiveResultHandler progressiveResultHandler;
    private final BitSet hitBitSet;
    private int maxResultCount;

    ResultContainerProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        this.progressiveResultHandler = progressiveResultHandler;
        hitBitSet = new BitSet();
    }

    @Override
    public synchronized List<ResultContext> getResults() {
        return progressiveResultHandler.getAllResults();
    }

    @Override
    public synchronized void add(ResultContext ctx) throws InterruptedException, ResultContainer.MaxResultCountReachedException {
        // Once the handler is no longer active, hits are dropped without an exception, so workers
        // can finish quietly.
        if (!progressiveResultHandler.isActive()) {
            return;
        }
        // The limit is checked against the size of the handler's full result list. A zero or
        // negative limit disables the check.
        if (maxResultCount > 0 && progressiveResultHandler.getAllResults().size() >= maxResultCount) {
            throw new ResultContainer.MaxResultCountReachedException();
        }
        progressiveResultHandler.add(ctx);
        // The bit is set only after the forward returns, so a hit whose forward throws is not
        // marked.
        hitBitSet.set(ctx.getCdId());
    }

    @Override
    public void setError(Throwable e) {
        progressiveResultHandler.setError(e);
    }

    @Override
    public void stop() {
        progressiveResultHandler.stop();
    }

    @Override
    public void stopAbruptly() {
        progressiveResultHandler.stopAbruptly();
    }

    @Override
    public synchronized boolean isAdded(int cdId) {
        return hitBitSet.get(cdId);
    }

    @Override
    public void totalRefresh(List<ResultContext> ctx) {
        throw new UnsupportedOperationException("Refreshing hit list is not supported in progressive mode.");
    }

    @Override
    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    @Override
    public void addNonHit(ResultContext ctx) throws InterruptedException, ResultContainer.MaxResultCountReachedException {
        throw new UnsupportedOperationException("Not supported for progressive mode.");
    }
    
    @Override
    public List<ResultContext> getNonHits() {
        throw new UnsupportedOperationException("Not supported for progressive mode.");
    }
    
    @Override
    public boolean isNonHitCollected(){
        // Non-hits are never collected in this mode, so only false is reported and only false may
        // be set.
        return false;
    }
    
    @Override
    public void setNonHitCollected(boolean isCollected) {
        if (isCollected) {
            throw new UnsupportedOperationException("Cannot be set to true for progressive mode.");
        }
    }
}
