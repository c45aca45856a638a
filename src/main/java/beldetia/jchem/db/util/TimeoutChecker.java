/*
 * Contract for objects that throw a checked exception once a time limit has passed and that report
 * the elapsed time.
 */
package beldetia.jchem.db.util;

public interface TimeoutChecker {
    
    public void checkTimeout() throws TimeoutReachedException;
    
    public long getElapsedTime();

    /**
     * Checked, so callers of checkTimeout must handle or declare the timeout.
     */
    static class TimeoutReachedException extends Exception {
        private static final long serialVersionUID = 1L;
    
        public TimeoutReachedException(String message) {
            super(message);
        }
    
        public TimeoutReachedException(String message, Exception wrappedExc) {
            super(message, wrappedExc);
        }
    }
}
