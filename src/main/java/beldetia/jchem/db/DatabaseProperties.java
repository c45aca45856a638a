package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains the properties stored in the JChem property table. Short values
 * are stored in the <code>prop_value</code> column, values longer than 200
 * characters are stored in the <code>prop_value_ext</code> column.
 */

@PublicApi
public class DatabaseProperties implements TableTypeConstants  {

    private static final Logger logger = Logger.getLogger(DatabaseProperties.class.getName());
    /**
     * Default table for JChem properties. This table is same for configuring
     * the behavior of the system and for getting information on the features of
     * the stored data.
     */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    /**
     * The name of the column that stores the property names in the database
     * table whose name was specified in the class constructor.
     */
    public static final String NAME_COLUMN = "prop_name";
    /**
     * The name of the column that stores short property values in the database
     * table whose name was specified in the class constructor.
     */
    public static final String VALUE_COLUMN = "prop_value";
    /**
     * The name of the column that stores long property values in the database
     * table whose name was specified in the class constructor.
     */
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";
    private static final String READER_SQL = "SELECT prop_value , prop_value_ext FROM [TABLENAME] "
            + "WHERE prop_name = ?";
    private static final String READER_EXTENDED_SQL = "SELECT prop_value_ext FROM [TABLENAME] "
            + "WHERE prop_name = ?";
    private static final String INSERTER_EXTENDED_SQL = "INSERT INTO [TABLENAME] (prop_name, prop_value, prop_value_ext)"
            + " VALUES (?,?,?)";
    private static final String INSERTER_SQL = "INSERT INTO [TABLENAME] (prop_name, prop_value )"
            + " VALUES (?,?)";
    private static final String UPDATE_EXTENDED_SQL = "UPDATE [TABLENAME] SET" + " prop_value= ?,"
            + " prop_value_ext= ?" + " WHERE prop_name = ?";
    private static final String UPDATE_SQL = "UPDATE [TABLENAME]"
            + " SET prop_value= ? "
            + " WHERE prop_name = ?";
    private static final String DELETE_LIKE_SQL = "DELETE FROM [TABLENAME] WHERE prop_name LIKE ?";
    private static final String DELETE_SQL = "DELETE FROM [TABLENAME] WHERE prop_name = ?";
    private static final String GET_SQL = "SELECT prop_name FROM [TABLENAME] "
            + "WHERE prop_name LIKE ?";
    private static final String GET_ORDERED_SQL = "SELECT prop_name FROM [TABLENAME] "
            + "WHERE prop_name LIKE ? "
            + " ORDER BY prop_name";
    private static final String GET_ALL_SQL = "SELECT * FROM [TABLENAME] "
            + "WHERE prop_name LIKE ?";
    private static final String GET_ALL_ORDERED_SQL = "SELECT prop_name FROM [TABLENAME] "
            + "ORDER BY prop_name";
    static final int COLUMN_LENGTH = 200;

    /**
     * This prefix should be used when defining properties related to molecular
     * descriptor calculations.
     */
    public static final String MD_PROPERTY_PREFIX = "MD";

    public static final String PROP_READONLY_DATABASE_NAME = "database.isreadonly";

    Connection con;
    private String propertyTableName = null;
    int dbmsType;
    private PreparedStatement readerPreparedStatement;

    // When true, the reader statement is kept open and reused between calls.
    private boolean cachePreparedStatement = false;

    boolean indexTable = false;

    /**
     * @deprecated Use {@link #DatabaseProperties(ConnectionHandler, boolean)}
     *             instead. This constructor doesn't allow to explicitly specify
     *             whether this object will be used for handling properties
     *             related to the default structure table or the default index
     *             table. For compatibility reasons, this constructor assumes
     *             that the properties are related to the default structure
     *             table. Whenever possible use
     *             {@link #DatabaseProperties(ConnectionHandler, boolean)}
     *             instead.
     * @param conh
     *            connection handler with property table name set
     * @throws SQLException
     *             thrown by JDBC calls
     */
    @Deprecated
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }

    /**
     * Creates a new DatabaseProperties object for handling properties related
     * to either a structure table or an index table and sets the default
     * connection and property table name.
     * 
     * @param conh
     *            The connection handler providing the connection and the
     *            property table name.
     * @param indexTable
     *            If this parameter is <code>true</code>, this
     *            DatabaseProperties object will handle properties related to
     *            <strong>index tables</strong>. Otherwise it will handle
     *            properties related to <strong>structure tables</strong>.
     * 
     * @throws SQLException
     *             thrown by JDBC calls
     */
    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        con = conh.getConnection();
        propertyTableName = conh.getPropertyTable();
        this.indexTable = indexTable;
        dbmsType = DatabaseOptions.getDBMSType(con);
    }

    /**
     * Returns the name of the property table
     * 
     * @return the name of the property table
     */
    public String getPropertyTableName() {
        return propertyTableName;
    }

    /**
     * Changes the connection and the property table name to be used for the
     * following property operations. This allows the use of a single
     * DatabaseProperties instance for multiple connections.
     * 
     * @param ch
     *            connection handle with valid connection and property table
     *            name.
     */
    void setConnectionHandler(ConnectionHandler ch) {
        con = ch.getConnection();
        propertyTableName = ch.getPropertyTable();
        if (readerPreparedStatement != null) {
            try {
                readerPreparedStatement.close();
            } catch (SQLException e) {
                logger.log(Level.FINE, "closing cached reader statement failed", e);
            }
            readerPreparedStatement = null;
        }
    } // end of setConnectionHandler(ConnectionHandler ch)

    /**
     * The [TABLENAME] placeholder is filled with propertyTableName when the statement is built. A
     * cached statement is therefore dropped by setConnectionHandler.
     */
    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s", READER_SQL,propertyTableName));
        }
        return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, READER_SQL,
                propertyTableName);
    }

    /**
     * Returns a property's value for a given property.
     * 
     * @param name
     *            The name of the property we need the value of.
     * @return The value of the given property, if it exists in the given
     *         property table, <code>null</code> else.
     */
    public String getProperty(String name) throws SQLException {
        return getProperty(name, new boolean[1]);
    }

    /**
     * Returns true if the property exists
     * 
     * @param name
     *            The name of the property.
     * @return true if a row with the given property name exists
     * @throws SQLException
     */
    private boolean propertyExists(String name) throws SQLException {
        boolean[] exists = new boolean[1];
        getProperty(name, exists);
        return exists[0];
    }

    /**
     * exists is an out parameter: element 0 is set to true only when a row with this name is
     * found. A caller must pass an array of at least one element.
     */
    private String getProperty(String name, boolean[] exists) throws SQLException {
        String value = null;
        PreparedStatement stmt = null;

        try {
            ResultSet rs = null;
            try {
                // In caching mode the statement is created lazily once and reused across calls.
                // The finally block below must not close it, or the next call would use a closed
                // statement.
                if (cachePreparedStatement) {
                    if (readerPreparedStatement == null) {
                        readerPreparedStatement = getReaderPreparedStatement();
                    }

                    stmt = readerPreparedStatement;
                } else {
                    stmt = getReaderPreparedStatement();
                }

                stmt.setString(1, name);
                rs = stmt.executeQuery();
                // This is reset before checking the row, so a reused array never keeps a stale
                // true from an earlier call.
                exists[0] = false;

                if (rs.next()) {
                    exists[0] = true;
                    value = rs.getString(1);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }

            // This also runs when no row exists at all, which costs one more query that returns
            // nothing.
            if (value == null) { // Not in short property field, check long
                                 // property field
                value = getExtendedProperty(name);
            }
        } finally {
            // Only statements made for this call are closed here. The cached one stays open until
            // close().
            if (stmt != null && !cachePreparedStatement) {
                stmt.close();
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("[%s]: returning %s", name, value));
        }

        return value;
    }

    /**
     * Extended properties are stored in database in another column with
     * capacity to hold data over 200 characters. Because there can be both
     * normal and extended property fields it is invisible for an user whether
     * the property is in the ext field or not. If value found in normal field,
     * then extended path is omitted.
     * 
     * @param name
     *            Property name.
     * @return Value of extended property
     */
    private String getExtendedProperty(String name) throws SQLException {
        String value = null;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s", READER_EXTENDED_SQL,
                    propertyTableName, name));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                READER_EXTENDED_SQL, propertyTableName)) {
            stmt.setString(1, name);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    byte[] data = DatabaseTools.readBytes(rs, 1); // 1. column is
                    // ext field

                    if (data != null) {
                        value = ByteArrayConverterUtil.convertToString(data);
                    }
                }
            }
        }

        return value;
    } // end of getExtendedProperty(String name)

    /**
     * Returns a integer property's value for a given property.
     * 
     * @param name
     *            The name of the property we need the value of.
     * @return The value of the given property, if it exists in the given
     *         property table, <code>Integer.MIN_VALUE</code> else.
     */
    public int getIntProperty(String name) throws SQLException {
        String s = getProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("ERROR: Cannot parse integer property \"" + name
                        + "\" in property table");
            }
        }
        return Integer.MIN_VALUE;
    } // end of getIntProperty(String name)

    /**
     * Adds a new property-value pair to the given property table.
     * 
     * @param name
     *            The name of the property.
     * @param value
     *            The value of the property.
     */
    public void addProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }

        boolean extended = false; // for detecting whether to write to ext.
                                  // field

        if (value.length() > 200) {
            extended = true;
        }

        String sql = extended ? INSERTER_EXTENDED_SQL : INSERTER_SQL;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s",sql, propertyTableName, name));
        }

        InputStream is = null;

        try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,
                propertyTableName)) {

            pstmt.setString(1, name);

            if (extended) {
                // prop_value is set to NULL explicitly so that readers, which check the short
                // column first, fall through to the extended column.
                pstmt.setNull(2, java.sql.Types.VARCHAR);

                // For DBMS type 7 the bytes are bound directly. For the others they are passed as
                // a stream.
                if (dbmsType == DatabaseOptions.POSTGRESQL) {
                    pstmt.setBytes(3, ByteArrayConverterUtil.convertToByteArray(value));
                } else {
                    byte[] data = ByteArrayConverterUtil.convertToByteArray(value);
                    is = new ByteArrayInputStream(data);

                    // The declared stream length is the byte count of the converted value.
                    pstmt.setBinaryStream(3, is, data.length);
                }
            } else {
                pstmt.setString(2, value);
            }

            pstmt.execute();
        } finally {
            // The stream is closed after execute. A close failure is wrapped as an SQLException.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            }
        }
    }

    /**
     * Changes the value of an already existing property. If the property is
     * missing from the table, it won't be added, the method does nothing in
     * that case.
     * 
     * @param name
     *            The name of the property.
     * @param value
     *            The new value of the property.
     */
    public void updateProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }

        boolean extended = false; // for detecting whether to write to ext.
                                  // field

        if (value.length() > 200) {
            extended = true;
        }

        String sql = extended ? UPDATE_EXTENDED_SQL : UPDATE_SQL;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s", sql, propertyTableName, name));
        }

        try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,
                propertyTableName)) {

            // Switching a value to the extended form nulls the short column. Switching back to a
            // short value leaves the old prop_value_ext in place, but readers ignore it because
            // the non-null short column wins.
            if (extended) {
                pstmt.setString(1, null);
                pstmt.setBytes(2, ByteArrayConverterUtil.convertToByteArray(value));
                pstmt.setString(3, name);
            } else {
                pstmt.setString(1, value);
                pstmt.setString(2, name);
            }

            pstmt.executeUpdate();
        }
    }

    /**
     * Sets the value of a property. If the property is missing from the table,
     * it will be added. If it already exists, it's value will be changed.
     * 
     * @param name
     *            The name of the property.
     * @param value
     *            The value of the property.
     */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
        } else if (!propertyExists(name)) {
            addProperty(name, value);
        } else {
            updateProperty(name, value);
        }
    } // end of setProperty(String name,String value)

    /**
     * The stored value is "true" or "false", as produced by String.valueOf.
     */
    public void setDuplicateFilteringOption(String tableName, boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "duplicateFiltering", propertyValue);
    }

    public void setAbsoluteStereoOption(String tableName, boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "absoluteStereo", propertyValue);
    }

    public void setTautomerDuplicateFilteringOption(String tableName, boolean value)
            throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "tautomerDuplicateFiltering", propertyValue);
    }

    public void setStandardizerConfigOption(String tableName, String value) throws SQLException {
        setTableProperty(tableName, "standardizerConfig", value);
    }

    public void setTableProperty(String tableName, String propName, String propValue)
            throws SQLException {
        setProperty(tablePrefix(tableName) + "." + propName, propValue);
    }

    public String getTableProperty(String tableName, String propName) throws SQLException {
        return getProperty(tablePrefix(tableName) + "." + propName);
    }

    /**
     * Returns the property of a table as an integer number. Only an existing
     * property of a table can be queried.
     * 
     * @param tableName
     *            The name of the table whose property value should be queried.
     * @param propName
     *            The name of the table property whose value should be queried.
     * @return This method returns a value of a property, which does exist for
     *         the selected table.
     * @throws IllegalArgumentException
     *             Property is not found.
     * @throws NumberFormatException
     *             Property could not be parsed to an integer.
     * @throws SQLException
     */
    public int getTableIntProperty(String tableName, String propName)
            throws IllegalArgumentException, NumberFormatException, SQLException {

        String strValue = getProperty(tablePrefix(tableName) + "." + propName);

        if (strValue == null) {
            throw new IllegalArgumentException(String.format(
                    "Property \"%s\" is not found for table \"%s\".", propName, tableName));
        }

        try {
            return Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            throw new NumberFormatException(
                    String.format("Integer property \"%s\" of table \"%s\" cannot be parsed.",
                            propName, tableName));
        }
    }

    public void deleteTableProperty(String tableName, String propName) throws SQLException {
        deleteProperty(tablePrefix(tableName) + "." + propName);
    }

    public void deleteTableProperties(String tableName) throws SQLException {
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, table name with schema=%s", DELETE_LIKE_SQL,
                    propertyTableName, tableNameWithSchema));
            

        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                DELETE_LIKE_SQL, propertyTableName)) {
            // The same statement is reused for the second pattern, so both deletions run on one
            // prepared statement.
            stmt.setString(1, "%table." + tableNameWithSchema + ".%");
            stmt.executeUpdate();

            stmt.setString(1, "%update." + tableNameWithSchema + ".%");
            stmt.executeUpdate();
        }
    }

    /**
     * Sets the value of a proprety of a molecular descriptor of a table. If the
     * property is missing from the table, it will be added. If it already
     * exists, it's value will be changed.
     * 
     * @param tableName
     *            The name of the table in which the property will be added.
     * @param descrName
     *            The name of the descriptor whose property will be set.
     * @param propName
     *            The name of the property, which will be set.
     * @param propValue
     *            The value of the property
     */
    public void setMDTableProperty(String tableName, String descrName, String propName,
            String propValue) throws SQLException {
        setProperty(tablePrefix(tableName) + ".MD." + descrName + "." + propName, propValue);
    }

    /**
     * Gets the value of a propery of a molecular descriptor.
     * 
     * @param tableName
     *            The name of the table in which the property will be added.
     * @param descrName
     *            The name of the descriptor whose property will be set.
     * @param propName
     *            The name of the property, which will be returned.
     */
    public String getMDTableProperty(String tableName, String descrName, String propName)
            throws SQLException {
        return getProperty(tablePrefix(tableName) + ".MD." + descrName + "." + propName);
    }

    /**
     * Deletes a property of a molecular descriptor of a table.
     * 
     * @param tableName
     *            The name of the table in which the property will be added.
     * @param descrName
     *            The name of the descriptor whose property will be set.
     * @param propName
     *            The name of the property.
     */
    public void deleteMDTableProperty(String tableName, String descrName, String propName)
            throws SQLException {
        deleteProperty(tablePrefix(tableName) + ".MD." + descrName + "." + propName);
    }

    /**
     * Increments a numerical property by one. If the property does not exist,
     * it will be created with the value 1.
     * 
     * @param name
     *            The name of the property that should be incremented.
     */
    public long incrementProperty(String name) throws SQLException {
        long value = 0;
        String s = getProperty(name);
        if (s == null) {
            addProperty(name, "1");
            value = 1;
        } else {
            value = Long.parseLong(s) + 1;
            updateProperty(name, Long.toString(value));
        }
        return value;
    } // end of incrementProperty(String name)

    /**
     * Deletes a property from the given properties table.
     * 
     * @param name
     *            The name of the property that should be deleted.
     */
    public void deleteProperty(String name) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s", DELETE_SQL,
                    propertyTableName, name));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_SQL,
                propertyTableName)) {
            stmt.setString(1, name);
            stmt.executeUpdate();
        }
    }

    /**
     * Builds the CREATE TABLE text with [..] placeholders and fills the parameters map, which the
     * caller passes on to SqlInjectionSafe to substitute. prop_name is the primary key, and both
     * name and short value are VARCHAR(200).
     */
    private static String createCreateStatement(ConnectionHandler conh, boolean constraintNeeded,
            int mySqlTableType, Map<String, String> parameters) throws SQLException {

        TypeConverter tc = new TypeConverter(conh.getConnection());
        String propertyTableName = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());
        String typeName = tc.getLocalTypeByCode(java.sql.Types.LONGVARBINARY);

        // DBMS type 6 gets an explicit "(1M)" size added to the binary column type.
        if (dbmsType == DatabaseOptions.DB2) {
            typeName += "(1M)";
        }

        parameters.put("TABLENAME", propertyTableName);
        parameters.put("CONSTRAINT", "Constraint_" + propertyTableName + "_PK ");
        parameters.put("VARCHARTYPENAME", tc.getLocalTypeByCode(java.sql.Types.VARCHAR));
        parameters.put("TYPENAME", typeName);

        String sql = "CREATE TABLE [TABLENAME] ("
                + "\n\t"
                + NAME_COLUMN
                + " [VARCHARTYPENAME] ("
                + COLUMN_LENGTH
                + ") NOT NULL "
                + (constraintNeeded ? "CONSTRAINT [CONSTRAINT]" : "")
                + "PRIMARY KEY,"
                + "\n\t"
                + VALUE_COLUMN
                + " [VARCHARTYPENAME] ("
                + COLUMN_LENGTH
                + "), "
                + VALUE_COLUMN_EXT + " [TYPENAME]";
        sql += ")";

        // The engine clause is only added for DBMS type 3. mySqlTableType 0 means no engine
        // clause, 1 means InnoDB and 2 means MyISAM; any other value throws.
        if (dbmsType == DatabaseOptions.MYSQL && mySqlTableType != 0) {
            sql += " ENGINE=";

            switch (mySqlTableType) {
                case 1:
                    sql += "INNODB;";
                    break;
                case 2:
                    sql += "MyISAM;";
                    break;
                default:
                    throw new IllegalStateException("MySQL table type " + mySqlTableType
                            + " is not supported");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        return sql;
    }

    /**
     * Checks whether the property table specified in the given
     * ConnectionHandler instance exists.
     * 
     * @param conh
     *            The ConnectionHandler object containing the JDBC connection
     *            and the name of the JChem property table to be checked.
     * @return <code>true</code> if it exists, <code>false</code> otherwise.
     */
    public static boolean propertyTableExists(ConnectionHandler conh) {
        try {
            return TableUtil.isTableExists(conh.getConnection(), conh.getPropertyTable());
        } catch (SQLException e) {
            logger.throwing("DatabaseProperties", "propertyTableExists", e);
            return false;
        }
    }

    /**
     * Creates a new property table. The name of the table is contained within
     * the parameter.
     * 
     * @param conh
     *            The ConnectionHandler object containing the JDBC connection
     *            and the name of the property table to be created.
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        createPropertyTable(conh, 0);
    }

    public static void createPropertyTable(ConnectionHandler conh, int mySqlTableType)
            throws SQLException {

        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        Map<String, String> parameters = new HashMap<>();
        String sql = createCreateStatement(conh, constraintNeeded, mySqlTableType, parameters);

        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,
                parameters)) {
            stmt.executeUpdate();
        } catch (SQLException e1) {
            System.err.println("Error executing statement:\n" + sql);
            e1.fillInStackTrace();
            throw e1;
        }
        
        dbOptions.save(conh);

        TableInfo.createCacheRegistrationTableWithProperty(conh);
    }

    /**
     * Returns a vector of structure table names, on which jchem:create() was
     * invoked.
     * 
     * @return This method returns the names of all structure or index tables,
     *         depending on whether this DatabaseProperties object was
     *         constructed for a structure table or an index table.
     */
    public Vector<String> getStructureTableNames() throws SQLException {

        Vector<String> names = new Vector<String>();

        // The ".fingerprint.numberOfBits" property is treated as the marker for a created table.
        // The table name is the text between the prefix and this suffix, so
        // "table.S.T.fingerprint.numberOfBits" yields "S.T".
        String start = indexTable ? "idxtable." : "table.";
        // Numberofbits does occur ALWAYS at the
        // same time if create was invoked on a table
        String end = ".fingerprint.numberOfBits";
        String likeCondition = start + "%" + end;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, like condition=%s", GET_SQL,
                    propertyTableName, likeCondition));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_SQL,
                propertyTableName)) {
            stmt.setString(1, likeCondition);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // The name is trimmed before cutting, so that trailing padding from
                    // fixed-width columns does not shift the suffix cut.
                    nameColumn = nameColumn.trim();
                    String name = nameColumn.substring(start.length(), nameColumn.length()
                            - end.length());
                    names.addElement(name);
                }
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Structure tables: %s", names));
        }
        return names;
    } // end of getStructureTableNames()

    /**
     * Returns the descriptor identifiers of molecular descriptors calculated
     * for the given table.
     * 
     * @param tableName
     *            The table, whose MD names are needed.
     * @return the molecular descriptor names found for the given table, or an
     *         empty array if none found.
     * @throws SQLException
     */
    public String[] getMolecularDescriptors(String tableName) throws SQLException {

        String propsPrefix = tablePrefix(tableName) + ".MD.";
        String postFix = ".Type";

        return getNames(propsPrefix, postFix);
    }

    /**
     * Returns whether there are any molecular descriptors defined in the
     * property table.
     * 
     * @return This method returns true when the propery table contains at least
     *         one table with molecular descriptors.
     * @throws SQLException
     */
    public boolean isMolecularDescriptorDefined() throws SQLException {
        String prop = "%table.%.MD.%.Type";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s", GET_SQL,
                    propertyTableName));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_SQL,
                propertyTableName)) {
            stmt.setString(1, prop);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Guards operations that only apply to structure-table properties and throws when this object
     * was built for index tables.
     */
    private void jchemTablesOnly() {
        if (indexTable) {
            throw new UnsupportedOperationException(
                    "This operation doesn't support JChem Cartridge index tables.");
        }
    }
    
    /**
     * Returns the configuration identifiers of the molecular descriptor with
     * the given name.
     * 
     * @param tableName
     *            The table which contains the calculated molecular descriptor.
     * 
     * @param descriptorName
     *            The identifier of the descriptor.
     * @return the configuration ids found for the given MD descriptor, ordered
     *         by property name, or an empty array if none found.
     */
    public String[] getMDConfigs(String tableName, String descriptorName) throws SQLException {
        
        String propsPrefix = tablePrefix(tableName) + ".MD." + descriptorName
                + ".CONF.";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, descriptor name=%s",
                    GET_ORDERED_SQL, propertyTableName, descriptorName));
        }
        List<String> mdConfigs = new Vector<>();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                GET_ORDERED_SQL, propertyTableName)) {
            stmt.setString(1, propsPrefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // No trim here, unlike getStructureTableNames. The configuration id is
                    // everything after the prefix.
                    String name = nameColumn.substring(propsPrefix.length());
                    mdConfigs.add(name);
                }
            }
        }

        String[] configs = new String[mdConfigs.size()];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = mdConfigs.get(i);
        }
        return configs;
    }

    /**
     * Every per-table property name starts with this prefix. The schema-qualified name makes "T"
     * and "S.T" resolve to the same key.
     */
    String tablePrefix(String tableName) throws SQLException {
        return (indexTable ? "idxtable." : "table.")
                        + TableInfo.getTableNameWithSchema(con, tableName);
    }

    /**
     * Returns the properties of the given molecular descriptor with name and
     * value. Property names without values are ignored.
     * 
     * @param tableName
     *            The name of the table.
     * @param descriptorID
     *            The identifier of the descriptor.
     * @return the properties of the descriptor, keyed by full property name
     */
    public Properties getMdProperties(String tableName, String descriptorID)
            throws SQLException {
        
        String prefix = tablePrefix(tableName) + ".MD." + descriptorID + ".";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, descriptor id=%s",
                    GET_ALL_SQL, propertyTableName, descriptorID));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                GET_ALL_SQL, propertyTableName)) {
            stmt.setString(1, prefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                Properties props = new Properties();

                while (rs.next()) {
                    String name = rs.getString("prop_name");
                    String value = rs.getString("prop_value");

                    // Column 3 of SELECT * is prop_value_ext, given the column order used by the
                    // CREATE statement.
                    if (value == null) { // Not in short property field, check
                                         // long
                                         // property field
                        value = DatabaseTools.readString(rs, 3); // 3. column is
                                                                 // ext field
                    }

                    if (value != null) {
                        props.setProperty(name, value);
                    }
                }
                return props;
            }
        }
    }

    /**
     * Returns the names of the molecular descriptors stored in the given table.
     * 
     * @param tableName
     *            The name of the selected table.
     * @return This method returns the name of the calculated molecular
     *         descriptors in the given table.
     */
    public String[] getMolecularDescriptorNames(String tableName) throws SQLException {
        return new MDTableHandler(new ConnectionHandler(con, propertyTableName),
                tableName, indexTable).getMolecularDescriptors();
    }

    void deleteMDProperties(String tableName, String descriptorID) throws SQLException {

        String prefix =  tablePrefix(tableName) + ".MD." + descriptorID + ".";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, descriptor id=%s",
                    DELETE_LIKE_SQL, propertyTableName, descriptorID));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_LIKE_SQL,
                propertyTableName)) {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        }
    } // end of deleteMDProperties(String tableName, String descriptorID)

    String[] getSynthesisNames() throws SQLException {
        jchemTablesOnly();
        String propsPrefix = "synthesis.";
        String postFix = ".Settings";

        return getNames(propsPrefix, postFix);
    }

    /**
     * Returns the part of each name between the prefix and the postfix. The result is unordered,
     * since GET_SQL has no ORDER BY. Underscores and '%' in the prefix act as LIKE wildcards.
     */
    private String[] getNames(String propsPrefix, String postFix) throws SQLException {
        String likeCondition = propsPrefix + "%" + postFix;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, like condition=%s", GET_SQL,
                    propertyTableName, likeCondition));
        }
        List<String> namesList = new ArrayList<>();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_SQL,
                propertyTableName)) {
            stmt.setString(1, likeCondition);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    String name = nameColumn.substring(propsPrefix.length(), nameColumn.length()
                            - postFix.length());
                    namesList.add(name);
                }
            }
        }
        String[] names = new String[namesList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = namesList.get(i);
        }
        return names;
    }

    void deleteSynthesisProperties(String synthesisName) throws SQLException {
        String prefix = "synthesis." + synthesisName + ".";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, synthesis name=%s",
                    DELETE_LIKE_SQL, propertyTableName, synthesisName));
        }
        try (
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_LIKE_SQL,
                propertyTableName)) {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        }
    }

    /**
     * Returns whether the prepared statement used to read the property table
     * is cached. Caching is off by default.
     * 
     * @return true, if caching is on, false otherwise.
     */
    public boolean isUsePreparedStatement() {
        return cachePreparedStatement;
    }

    /**
     * This method turns on or off the caching of the prepared statement used
     * to read the property table. When it is switched off, each property
     * access opens a new statement.
     * 
     * @param usePreparedStatement
     *            If true, the reader statement is cached and reused. Switching
     *            to false does not close an already cached statement.
     */
    public void setUsePreparedStatement(boolean usePreparedStatement) {
        cachePreparedStatement = usePreparedStatement;
    }

    // chemterm column properties

    /**
     * Returns the names of ChemTerm columns for the specified table, in upper
     * case.
     * 
     * @param tableName
     *            The name of the table.
     * @return the ChemTerm column names
     * @throws SQLException
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        String propsPrefix = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableNameWithSchema,
                indexTable);
        // The column name is the part of the property name after the last dot.
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, props prefix=%s",
                    GET_SQL, propertyTableName, propsPrefix));
        }
        List<String> ctColNames = new Vector<>();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_SQL,
                propertyTableName);) {
            stmt.setString(1, propsPrefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String propName = rs.getString(1);
                    // The column name is the part after the last dot. It is upper-cased, so
                    // columns differing only in case collapse to the same name.
                    int lastDotPos = propName.lastIndexOf('.');
                    String colName = propName.substring(lastDotPos + 1);
                    ctColNames.add(colName.toUpperCase());
                }
            }
        }

        return ctColNames.toArray(new String[ctColNames.size()]);
    } // end of getChemTermColumns(String tableName)

    /**
     * Returns whether there are any ChemTerm column defined for any tables.
     * 
     * @return true if at least one ChemTerm column property exists
     * @throws SQLException
     */
    public boolean isChemTermColumnDefined() throws SQLException {
        String prop = "%table.%.chemTermColumn.%";
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_SQL,
                propertyTableName)) {
            stmt.setString(1, prop);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Sets the ChemTerm expression for the specified ChemTerm column.
     * 
     * @param tableName
     *            The name of the table.
     * @param columnName
     *            The name of the column, whose value will be calculated.
     * @param expression
     *            The ChemTerm expression.
     * @throws SQLException
     */
    public void setChemTermForColumn(String tableName, String columnName, String expression)
            throws SQLException {

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        String name = CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema,
                indexTable, columnName);
        String value = expression;

        setProperty(name, value);
    }

    /**
     * Gets the ChemTerm expression for a column.
     * 
     * @param tableName
     *            The name of the table.
     * @param columnName
     *            The name of the column.
     * @return the ChemTerm expression, or <code>null</code> if none is set
     * @throws SQLException
     */
    public String getChemTermForColumn(String tableName, String columnName) throws SQLException {
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema,
                indexTable, columnName));
    }

    /**
     * Deletes the ChemTerm expression of the specified ChemTerm column.
     * 
     * @param tableName
     *            The name of structure table.
     * @param columnName
     *            The name of the column, whose value should not be calculated.
     * @throws SQLException
     */
    public void deleteChemTermForColumn(String tableName, String columnName) throws SQLException {
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        deleteProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable,
                columnName));
    } // end of deleteChemTermForColumn(String tableName,String columnName)

    /**
     * Returns the type of the table as stored in the property table. If no
     * type is stored, 2 is returned.
     * 
     * @param tableName
     *            The name of the table.
     * @return the table type
     * @throws SQLException
     */
    public int getTableType(String tableName) throws SQLException {
        int mode = getIntProperty(tablePrefix(tableName) + ".tableType");
        if (mode == Integer.MIN_VALUE) {
            mode = 2;
        }
        return mode;
    }


    /**
     * Sets the cache registration table name for this database. The name will
     * be the same as the JChemProperty table name, but with '_CR' suffix. If the property table does not contain a
     * scheme the default scheme is appended to the table names. The name can be
     * read with the {@link DatabaseProperties#getCacheRegistrationTableName()
     * getCacheRegistrationTableName} method.
     * 
     * @return the registration table name
     * @throws SQLException
     */
    public String setCacheRegistrationTableName() throws SQLException {
        // A name with no dot is qualified with the default schema first. For example,
        // "JChemProperties" becomes "<schema>.JChemProperties_CR".
        String tableName = propertyTableName.indexOf('.') == -1 ? TableInfo.getTableNameWithSchema(
                con, propertyTableName) : propertyTableName;
        String cacheRegTableName = tableName + "_CR";
        setProperty("cache.registration_table", cacheRegTableName);
        return cacheRegTableName;
    }

    /**
     * Get the cache registration table name for this database, as stored in
     * the property table.
     * 
     * @return the registration table name
     * @throws SQLException
     */
    public String getCacheRegistrationTableName() throws SQLException {
        return getProperty("cache.registration_table");
    }

    /**
     * Returns whether the tautomer duplicate filtering is enabled for the
     * target table we are searching in.
     * 
     * @return true if the tautomer duplicate filtering is enabled, false
     *         otherwise
     * @throws SQLException
     */
    public boolean isTautomerDuplicateFilteringEnabled(String tableName) throws SQLException {
        int tableType = getTableType(tableName);
        // Table types 3 and 4 never report tautomer duplicate filtering, whatever the property
        // says.
        if (tableType == 4 || tableType == 3) {
            return false;
        }
        String prop = getProperty(tablePrefix(tableName) + ".tautomerDuplicateFiltering");
        if (prop != null && prop.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the tautomer equality mode set in the properties table
     * for tautomer duplication filtering.
     *
     * @param tableName the table name for which we want to look up the
     *                  tautomerEqualityMode
     * @return the TautomerEqualityMode type set for tautomer duplcation filtering
     * @throws SQLException
     */
    public TautomerEqualityMode getTautomerEqualityMode(String tableName)
        throws SQLException {
        String prop = getProperty(tablePrefix(tableName) + ".tautomerEqualityMode");
        if(prop == null)
            return TautomerEqualityMode.getDefault();
        try{             
            return TautomerEqualityMode.getType(prop.trim());
        } catch(IllegalArgumentException ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "invalid type", ex);
            }
            // The original cause is logged only at FINE and is not chained to the thrown
            // exception.
            throw new IllegalArgumentException("Invalid tautomerization type: " + prop.trim());
        }
    }
    
    /**
     * Returns the value of the "genericTautomerProtectsChirality" property of
     * the given table.
     *
     * @param tableName the table name for which we want to look up the property
     * @return false if the property is set and is not "true", true otherwise
     * @throws SQLException
     */
    @Deprecated(forRemoval=true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public boolean isGenericTautomerProtectsChirality(String tableName) throws SQLException {
        // Defaults to true when the property is unset. Only a value other than "true" disables it.
        String prop = getProperty(tablePrefix(tableName) + ".genericTautomerProtectsChirality");
        if (prop == null || prop.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the "switchOffAllProtections" property has been set
     * for the given table and its value is "true".
     *
     * @param tableName the table name for which we want to look up the property
     * @return true if the property is not null and "true"
     * @throws SQLException
     */
    @Deprecated(forRemoval=true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public boolean isSetSwitchOffAllProtectionsForTDF(String tableName) throws SQLException {
        String prop = getProperty(tablePrefix(tableName) + ".switchOffAllProtections");
        if (prop != null && prop.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the database is marked as read-only by the
     * "database.isreadonly" property.
     *
     * @return true if the property is set and its value is not "false"
     * @throws SQLException
     */
    public boolean isDatabaseReadonly() throws SQLException {
        String prop = getProperty(PROP_READONLY_DATABASE_NAME);
        // Any value other than "false", ignoring case and whitespace, counts as read-only, and
        // that includes an empty string.
        if (prop == null || prop.trim().equalsIgnoreCase("false")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * After closing this class, no operation is permitted on this class.
     */
    public void close() throws SQLException {
        if (readerPreparedStatement != null) {
            readerPreparedStatement.close();
        }
    } // end of close()

    /**
     * Returns fingerprint parameters of the given table. The elements of the
     * returned array are the number of bits, the number of ones and the number
     * of edges of the fingerprint. An element is <code>null</code> if the
     * corresponding property is not set.
     * 
     * @throws SQLException
     *             in case of SQL error
     * @return fingerprint parameter array
     */
    public String[] getFingerprintParams(String tableName) throws SQLException {
        String[] fpParams = new String[3];

        String prefix = tablePrefix(tableName) + ".";
        fpParams[0] = getProperty(prefix + "fingerprint.numberOfBits");
        fpParams[1] = getProperty(prefix + "fingerprint.numberOfOnes");
        fpParams[2] = getProperty(prefix + "fingerprint.numberOfEdges");

        return fpParams;
    } // end of getFingerprintParams()

    /**
     * Retrieves all the properties of a JChem table. The keys of the map will
     * be the property names without the table.[tableName] prefix.
     * 
     * @param tableName
     *            The name of the table.
     * @return A map object containing the properties of the given table.
     * @throws SQLException
     *             thrown by the JDBC calls
     */
    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        Map<String, String> tableProps = new HashMap<>();

        String prefix = tablePrefix(tableName) + ".";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s, prefix=%s", GET_ALL_SQL,
                    propertyTableName, prefix));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_ALL_SQL,
                propertyTableName)) {
            stmt.setString(1, prefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("prop_name");
                    String value = rs.getString("prop_value");
                    if (value == null) {
                        value = DatabaseTools.readString(rs, 3); // 3. column is ext field

                    }
                    // Keys have the prefix stripped, so "table.S.T.tableType" is stored as
                    // "tableType". The value may be null when both columns are null.
                    tableProps.put(name.substring(prefix.length()), value);
                }
            }
        }

        return tableProps;
    } // end of getTableProperties(String tableName)

    /**
     * Returns if duplicate filtering is requested for the given table.
     * 
     * @param tableName
     *            the table name to query for
     * @return true if the duplicateFiltering property is "true"
     */
    public boolean isDuplicateFilteringOption(String tableName) throws SQLException {
        // This is an exact, case-sensitive match, unlike the trimmed, case-insensitive checks
        // elsewhere.
        String prop = getProperty(tablePrefix(tableName) + ".duplicateFiltering");
        if ("true".equals(prop)) {
            return true;
        } else {
            return false;
        }
    } // end of isDuplicateFilteringOption(String tableName)

    /**
     * Returns the content of the property table as text, ordered by property
     * name.
     * 
     * @return the names and values of all properties
     * @throws SQLException
     */
    public StringBuilder getAllProperties() throws SQLException {
        StringBuilder sb = new StringBuilder("\n===============Content of JChem property table ======================\n");
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, property table name=%s", GET_ALL_ORDERED_SQL,
                    propertyTableName));
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                GET_ALL_ORDERED_SQL, propertyTableName); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String propertyName = rs.getString(1);
                // This runs one or two extra queries per row to resolve the value, including the
                // extended column.
                sb.append(propertyName).append("\n\t").append(getProperty(propertyName)).append("\n");
            }
        }
        return sb;
    }
    

    /**
     * Returns the cache registration table name for this database.
     * 
     * @throws SQLException
     */
    public static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        String cacheRegisterTableName = dp.getCacheRegistrationTableName();
        return cacheRegisterTableName;
    }

    /**
     * Returns the name of the given table prefixed with the schema name. Can
     * handle table names with schema name and table names without schema name.
     * 
     * @param tableName
     *            the table name
     * @return table name with schema name
     * @throws SQLException
     *             thrown by the JDBC calls
     */
    public String getTableNameWithSchema(String tableName) throws SQLException {
        return TableInfo.getTableNameWithSchema(con, tableName);
    } // end of getTableNameWithSchema(String tableName)

    /**
     * Returns the identifier of the DBMS, to which the system is currently
     * connected to.
     */
    public int getDbmsType() {
        return dbmsType;
    }

    /**
     * Returns the {@link CacheUpdaterType} for the given table.
     * 
     * @param tableName
     *            The name of the table
     * @return A CacheUpdaterType value depending on the table's property.
     *         Returns {@link CacheUpdaterType#getDefaultType()} if no property is
     *         set for the table.
     * @throws SQLException
     *             thrown by the JDBC calls
     */
    public CacheUpdaterType getCacheUpdaterType(String tableName)
            throws SQLException {
        String cacheUpdaterString = getTableProperty(tableName,
                "cacheUpdaterType");
        if (cacheUpdaterString != null && !cacheUpdaterString.trim().isEmpty()) {
            // valueOf is case-sensitive and throws IllegalArgumentException for names it does not
            // know.
            return CacheUpdaterType.valueOf(cacheUpdaterString.trim());
        }
        return CacheUpdaterType.getDefaultType();
    }

    /**
     * Sets the {@link CacheUpdaterType} for the given table.
     * 
     * @param tableName
     *            The name of the table
     * @param cacheUpdaterType
     *            The {@link CacheUpdaterType} it will be used for the given
     *            table
     * @throws SQLException
     *             thrown by the JDBC calls
     */
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    @Deprecated(forRemoval = true)
    public void setCacheUpdaterType(String tableName,
            CacheUpdaterType cacheUpdaterType) throws SQLException {
        setTableProperty(tableName, "cacheUpdaterType", cacheUpdaterType.name());
    }
    
}
