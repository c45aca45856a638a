package beldetia.jchem.db.util;

/**
 * A search timer: a time limit that can be checked and restarted.
 */
public interface Timer extends TimeoutChecker {

    /**
     * @return the time limit in milliseconds, negative for no limit
     */
    long getTimeout();

    /**
     * Restarts the measured time.
     */
    void touch();

    /**
     * @return true if the time limit has passed since the last {@link #touch()}
     */
    boolean hasExpired();
}
