/*
 * Measures the time since the last touch and reports expiry against a fixed limit in milliseconds.
 * Callers must call touch before checking. Otherwise lastCheck is zero and the elapsed time counts
 * from the epoch, so any positive limit expires at once.
 */
package beldetia.jchem.db.util;

public class DefaultTimer implements Timer {

    public static final long NO_TIMEOUT_LIMIT = -1;

    private final long timeout;
    /**
     * Volatile, so a touch made on one thread is visible to threads that check the timer.
     */
    private volatile long lastCheck = 0;
    

    public DefaultTimer(long milliSeconds) {
        timeout = milliSeconds;
    }
    
    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void touch() {
        this.lastCheck = System.currentTimeMillis();
    }

    @Override
    public boolean hasExpired() {
        // A limit of -1 (NO_TIMEOUT_LIMIT) or lower never expires. A limit of 0 expires as soon as
        // more than 0 ms have passed.
        return timeout > NO_TIMEOUT_LIMIT && getElapsedTime() > timeout;
    }

    @Override
    public void checkTimeout() throws TimeoutReachedException {
        if (hasExpired()) {
            throw new TimeoutReachedException(
                "Search timed out. Timeout value: " + getTimeout() + " ms"
            );
        }
    }

    @Override
    public long getElapsedTime() {
        final long now = System.currentTimeMillis();
        return now - this.lastCheck;
    }

}
