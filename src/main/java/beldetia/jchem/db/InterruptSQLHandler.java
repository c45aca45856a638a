/*
 * Wraps Callable tasks so that they run under a given thread name and treat interruption-like
 * failures as a quiet stop. The single INSTANCE shares only a logger; the wrapper runs
 * handleInterrupt only when it is called, so renaming and exception handling happen on whichever
 * thread runs it.
 */
package beldetia.jchem.db;

import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransactionRollbackException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public enum InterruptSQLHandler {
    INSTANCE;

    private final static Logger log = Logger.getLogger(InterruptSQLHandler.class.getName());

    /**
     * InterruptedException and the two SQL exception types are logged at fine level, give a null
     * result and set the interrupt flag for later code; other exceptions propagate.
     */
    private <T> T handleInterrupt(Callable<T> callable, String threadName) throws Exception {
        String oldName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName(threadName);
            return callable.call();
        } catch (InterruptedException e) {
            log.fine("InterruptedException was thrown during " + Thread.currentThread().getName() + ". It was possible "
                    + "caused by interruption, or pre/post filter query option. Stopping ...");
            Thread.currentThread().interrupt();
            return null;
        } catch (SQLNonTransientConnectionException e) {
            log.fine("SQLNonTransientConnectionException was thrown during " + Thread.currentThread().getName() + ", "
                    + "possible caused by interruption. Stopping ...");
            Thread.currentThread().interrupt();
            return null;
        } catch (SQLTransactionRollbackException e) {
            log.fine("SQLTransactionRollbackException was thrown during " + Thread.currentThread().getName() + ", "
                    + "possible caused by interruption. Stopping ...");
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Restored on every exit, including exceptions, so the thread does not keep the task's
            // name.
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * Nothing runs here; the callable runs only when the returned wrapper is called.
     */
    public <T> Callable<T> addInterruptHandling(Callable<T> callable, String threadName) {
        return () -> handleInterrupt(callable, threadName);
    }
}
