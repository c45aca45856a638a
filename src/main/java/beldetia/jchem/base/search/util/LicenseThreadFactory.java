package beldetia.jchem.base.search.util;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the worker threads of the search executor. The threads are daemon threads, so idle pooled
 * workers never keep a finished program alive; the search itself waits for its workers.
 */
public class LicenseThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // This must be called before the thread starts, because setDaemon throws
        // IllegalThreadStateException on a live thread.
        thread.setDaemon(true);
        return thread;
    }
}
