/*
 * Stand-in for the common library's resource cleaner (not part of this program): closes a
 * resource when its owner becomes unreachable, or earlier through the returned Cleanable.
 */
package beldetia.common.util;

import java.lang.ref.Cleaner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers resources to be closed when their owner is no longer used.
 */
public final class ResourceCleaner {

    private static final Logger LOG = Logger.getLogger(ResourceCleaner.class.getName());
    private static final Cleaner CLEANER = Cleaner.create();

    private ResourceCleaner() {
    }

    /**
     * Registers a resource: it is closed once, either by {@link Cleaner.Cleanable#clean()} or
     * when the owner becomes phantom reachable. The resource must not refer to the owner.
     *
     * @param owner the object using the resource
     * @param resource the resource
     * @return the cleanable that closes the resource
     */
    public static Cleaner.Cleanable register(Object owner, AutoCloseable resource) {
        return CLEANER.register(owner, () -> {
            try {
                resource.close();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Closing a resource failed", e);
            }
        });
    }
}
