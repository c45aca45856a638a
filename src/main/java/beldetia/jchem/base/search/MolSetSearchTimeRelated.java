package beldetia.jchem.base.search;

import beldetia.jchem.db.util.TimeoutChecker;

/**
 * Atomically accessed data elements concerning the search only. Keeps search
 * or search-state nor Molecule, neither connection related data elements.
 */
public class MolSetSearchTimeRelated {

    //.................................VOLATILE DATA ELEMENTS...................
    private volatile long firstHitTime;
    // volatile boolean reference: the result container informs the search handler
    // that it has reached the maximum number of results, that is no more result
    // can be added, so the search can be shut down
    private volatile boolean isMaxResultCountReached = false;

    // maxTime is a user-defined maximum search limit. If it is exhausted, the
    // search is stopped but the results are kept
    private volatile boolean maxTimeReached;

    //..................................END OF VOLATILE DATA ELEMENTS...........
    
    //....................................ATOMIC DATA ELEMENTS.................
    private final TimeoutChecker timer;
    //....................................END OF ATOMIC DATA ELEMENTS...........

    public MolSetSearchTimeRelated(TimeoutChecker timer) {
        this.timer = timer;
        maxTimeReached = false; // volatile variable 
    }

    public long getElapsedSearchTime() {
        return timer.getElapsedTime();
    }
    
    /**
     * Runs one timeout check and records the outcome in maxTimeReached before rethrowing, so
     * callers polling isMaxTimeReached() see that the limit was hit even if the exception is
     * swallowed further up.
     */
    public void checkTimeoutOnce() throws TimeoutChecker.TimeoutReachedException {
        try {
            timer.checkTimeout();
        } catch (TimeoutChecker.TimeoutReachedException dbse) {
            // Set before the rethrow so the flag is visible as soon as the exception propagates.
            maxTimeReached = true;
            throw new TimeoutChecker.TimeoutReachedException(
                    "Searching query on the target table throwed exception.",
                    dbse);
        }
    }

    public boolean isMaxResultCountReached() {
        return isMaxResultCountReached;
    }

    /**
     * Set once by the result container and never reset here; the search handler reads it to shut
     * the search down.
     */
    public void maxResultCountReached() {
        isMaxResultCountReached = true;
    }

    public long getFirstHitTime() {
        return firstHitTime;
    }

    /**
     * Records only the first call's elapsed time; zero doubles as "not yet set", so a hit at
     * elapsed time zero leaves the slot open for the next call.
     */
    public void setHitTime() {
        if (firstHitTime == 0) { //how is this supposed to work in a multithreaded environment?
            // *consider changing test to test a boolean variable
            firstHitTime = getElapsedSearchTime();
        }
    }

    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

}
