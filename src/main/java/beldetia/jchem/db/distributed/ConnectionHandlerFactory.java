package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens database connections for distributed search, on the master and on the nodes (it is sent
 * to them), always to the same database.
 */
public class ConnectionHandlerFactory implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ConnectionHandlerFactory.class.getName());

    /**
     * Only the driver and the URL are kept, and both go to the nodes with the factory. The user is
     * given on each call, so the factory itself carries no login or password.
     */
    private final String driver;
    private final String url;

    /**
     * @param driver the JDBC driver class
     * @param url the JDBC URL of the database
     */
    public ConnectionHandlerFactory(String driver, String url) {
        this.driver = driver;
        this.url = url;
    }

    /**
     * @param userInfo the user to connect as
     * @param propertyTable the property table of the database
     * @param caller the class that asks for the connection (logged)
     * @param purpose what the connection is for (logged)
     * @return a connected handler; close it with {@link #closeConnectionHandler(ConnectionHandler)}
     * @throws ClassNotFoundException if the driver class is not found
     * @throws SQLException if the connection fails
     */
    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String propertyTable,
            Class<?> caller, String purpose) throws ClassNotFoundException, SQLException {
        // The guard skips building the message when FINER is off. The message holds the URL, but
        // never the login or password.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Connecting to " + url + " for " + caller.getName() + ": " + purpose);
        }
        // Each call makes a new handler, and the caller owns it until it is closed.
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver(driver);
        conh.setUrl(url);
        conh.setLoginName(userInfo.getLoginName());
        conh.setPassword(userInfo.getPassword());
        conh.setPropertyTable(propertyTable);
        // Connecting is the last step, after every setting is in place. If it fails, the exception
        // propagates and no handler is returned.
        conh.connectToDatabase();
        return conh;
    }

    /**
     * @param conh a handler made by this factory, may be null
     * @throws SQLException if closing fails
     */
    public void closeConnectionHandler(ConnectionHandler conh) throws SQLException {
        // A null handler is ignored, so callers can pass whatever they hold.
        if (conh != null) {
            conh.close();
        }
    }
}
