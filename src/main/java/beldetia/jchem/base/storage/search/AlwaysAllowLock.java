package beldetia.jchem.base.storage.search;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock that never blocks, for collections that need no locking (their data does not change
 * during a search).
 */
public class AlwaysAllowLock implements Lock {

    @Override
    public void lock() {
        // always allowed
    }

    @Override
    public void lockInterruptibly() {
        // always allowed
    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        return true;
    }

    @Override
    public void unlock() {
        // nothing held
    }

    @Override
    public Condition newCondition() {
        // Waiting on a condition needs a lock that is really held and released, and this one never
        // is.
        throw new UnsupportedOperationException("A lock that never blocks has no conditions");
    }
}
