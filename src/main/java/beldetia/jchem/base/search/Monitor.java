package beldetia.jchem.base.search;

/**
 * Adds up the time spent between start and stop calls, for example the screening time of a
 * search. Calls may come from several threads; a start while running and a stop while stopped are
 * ignored.
 */
public class Monitor {

    private long totalTime;
    private long startTime;
    private boolean running;

    public synchronized void start() {
        if (!running) {
            startTime = System.currentTimeMillis();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            // This adds the elapsed time of the current run. Example: a start at 1000 ms and a
            // stop at 1250 ms add 250 ms.
            totalTime += System.currentTimeMillis() - startTime;
            running = false;
        }
    }

    /**
     * Clears the total time and stops the measurement.
     */
    public synchronized void reset() {
        totalTime = 0;
        // The time of a measurement still running is dropped, not added to the total.
        running = false;
    }

    /**
     * @return the summed time in milliseconds
     */
    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized void setTotalTime(long totalTime) {
        // A running measurement keeps its start time and adds to this new total when it stops.
        this.totalTime = totalTime;
    }
}
