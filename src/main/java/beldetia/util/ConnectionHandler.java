package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the settings of a JDBC connection (driver class, URL, login name, password and the name
 * of the property table) and the connection made from them.
 * <p>
 * A handler either opens its own connection with {@link #connectToDatabase()}, or wraps a
 * connection made elsewhere. Only a handler with a URL is copyable: a copy can open a
 * connection of its own with the same settings.
 */
public class ConnectionHandler {

    private static final Logger logger = Logger.getLogger(ConnectionHandler.class.getName());

    /** Property table name used when none is given. */
    private static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    /** Settings keys read by {@link #loadValuesFromProperties(Properties)}. */
    private static final String DRIVER_KEY = "connection.jdbcDriver";
    private static final String URL_KEY = "connection.jdbcUrl";
    private static final String LOGIN_KEY = "connection.login";
    private static final String PASSWORD_KEY = "connection.password";
    private static final String PROPERTY_TABLE_KEY = "connection.propertyTable";

    private String driver;
    private String url;
    private String loginName;
    private String password;
    /**
     * Never null or empty: setPropertyTable maps both to the default.
     */
    private String propertyTable = DEFAULT_PROPERTY_TABLE;
    /**
     * Null until connectToDatabase, a wrapping constructor or setConnection supplies one.
     */
    private Connection connection;
    /**
     * True unless a wrapping constructor says otherwise; a copy takes the flag of its source.
     */
    private boolean commitable = true;

    /**
     * Creates a handler with no settings; set them before connecting.
     */
    public ConnectionHandler() {
    }

    /**
     * Creates a handler with the settings of another one. The connection is not shared: the
     * copy has to connect on its own.
     *
     * @param other the handler whose settings are copied
     */
    public ConnectionHandler(ConnectionHandler other) {
        // Settings only: the copy starts without a connection, so closing either handler leaves
        // the other's connection alone.
        this.driver = other.driver;
        this.url = other.url;
        this.loginName = other.loginName;
        this.password = other.password;
        this.propertyTable = other.propertyTable;
        this.commitable = other.commitable;
    }

    /**
     * Wraps a connection made elsewhere; helper code may commit on it.
     *
     * @param con the connection
     * @param propertyTable the name of the property table
     */
    public ConnectionHandler(Connection con, String propertyTable) {
        this(con, propertyTable, true);
    }

    /**
     * Wraps a connection made elsewhere.
     *
     * @param con the connection
     * @param propertyTable the name of the property table
     * @param commitable whether helper code may commit on the connection
     */
    public ConnectionHandler(Connection con, String propertyTable, boolean commitable) {
        this.connection = con;
        // Goes through the setter, so a null or empty name falls back to the default table.
        setPropertyTable(propertyTable);
        this.commitable = commitable;
    }

    /**
     * Takes the connection settings from the given properties (the keys of the settings file).
     * Keys not present leave the current value unchanged.
     *
     * @param props the settings
     * @return false if no JDBC URL is known afterwards, so no connection can be made
     */
    public boolean loadValuesFromProperties(Properties props) {
        // Each key applies only when present, so several property sets can be loaded in turn,
        // later ones overriding earlier ones.
        String value = props.getProperty(DRIVER_KEY);
        if (value != null) {
            driver = value;
        }
        value = props.getProperty(URL_KEY);
        if (value != null) {
            url = value;
        }
        value = props.getProperty(LOGIN_KEY);
        if (value != null) {
            loginName = value;
        }
        value = props.getProperty(PASSWORD_KEY);
        if (value != null) {
            password = value;
        }
        value = props.getProperty(PROPERTY_TABLE_KEY);
        if (value != null) {
            setPropertyTable(value);
        }
        // An empty URL counts as missing here.
        return url != null && url.length() > 0;
    }

    /**
     * Opens the connection from the settings. The driver class, if given, is loaded first.
     *
     * @throws ClassNotFoundException if the driver class cannot be loaded
     * @throws SQLException if the connection cannot be made
     */
    public void connectToDatabase() throws ClassNotFoundException, SQLException {
        // The URL is checked before the driver is loaded, so a missing URL fails without loading
        // any class.
        if (url == null) {
            throw new SQLException("No JDBC URL is given.");
        }
        if (driver != null && driver.length() > 0) {
            // Loading the driver class lets it register with DriverManager; an empty name skips
            // the load.
            Class.forName(driver);
        }
        // Without a login name only the URL is used, and the password is ignored.
        if (loginName == null || loginName.length() == 0) {
            connection = DriverManager.getConnection(url);
        } else {
            connection = DriverManager.getConnection(url, loginName, password);
        }
        // Only the URL is logged, never the login name or password.
        logger.log(Level.FINE, "Connected to {0}", url);
    }

    /**
     * Closes the connection, if any.
     *
     * @throws SQLException if closing fails
     */
    public void close() throws SQLException {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                // Cleared even when close throws, so the handler does not keep a connection that
                // may be half closed.
                connection = null;
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Replaces the connection; <code>null</code> detaches the handler from its connection
     * without closing it.
     *
     * @param con the new connection
     */
    public void setConnection(Connection con) {
        this.connection = con;
    }

    /**
     * @return true if a copy of this handler can open a connection of its own
     */
    public boolean isCopyable() {
        // A handler that only wraps a connection has no URL, so it is not copyable.
        return url != null;
    }

    /**
     * @return whether helper code may commit on the connection
     */
    public boolean isCommitable() {
        return commitable;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    /**
     * Sets the property table name; <code>null</code> or an empty name selects
     * {@link #DEFAULT_PROPERTY_TABLE}.
     */
    public void setPropertyTable(String propertyTable) {
        this.propertyTable = (propertyTable == null || propertyTable.length() == 0)
                ? DEFAULT_PROPERTY_TABLE : propertyTable;
    }
}
