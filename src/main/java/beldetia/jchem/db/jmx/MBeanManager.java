package beldetia.jchem.db.jmx;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the program's monitoring beans at the platform MBean server, so that their
 * figures (e.g. the sizes of in-memory structure indexes) can be read with JMX tools.
 */
public final class MBeanManager {

    private static final Logger logger = Logger.getLogger(MBeanManager.class.getName());

    private static final String DOMAIN = "beldetia.jchem";

    private MBeanManager() {
    }

    /**
     * Registers a bean under the name of its class, replacing the bean registered before under
     * that name, so the server holds only the latest bean of each class. A failure is only
     * logged: monitoring must not stop the work it monitors.
     *
     * @param bean an object implementing an MXBean interface
     */
    public static void register(Object bean) {
        try {
            // The name depends only on the class, so a later bean of the same class replaces the
            // earlier one.
            ObjectName name = new ObjectName(DOMAIN + ":type=" + bean.getClass().getSimpleName());
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The check, removal and registration run under one lock, so two callers here cannot
            // both pass the check and then collide on the name.
            synchronized (MBeanManager.class) {
                if (server.isRegistered(name)) {
                    server.unregisterMBean(name);
                }
                server.registerMBean(bean, name);
            }
        } catch (JMException | RuntimeException e) {
            // A null bean or a rejected name ends up here too. At FINE level it stays hidden under
            // default logging settings.
            logger.log(Level.FINE, "Cannot register MBean", e);
        }
    }
}
