/*
 * Holds per-database settings for creating and using tables: how ids are auto-incremented, whether
 * a bitwise AND exists and in what form, the commit interval, and whether structure data is stored
 * uncompressed. The connection constructor reads the database product name through the getDBMSType
 * chain and fills in defaults for that type. getFromDatabase then overrides the compression flag
 * and commit interval with values stored in DatabaseProperties, and save writes them back together
 * with a new property table identifier. Static helpers map a type constant to SQL details such as
 * the current-timestamp expression, foreign key use and fetch size handling.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Store database specific options
 */
public class DatabaseOptions {

    /**
     * The created database does not use compression on the structure data, only
     * normalization. This will result larger database size but also lower CPU
     * load during structure calculations. Default: TRUE
     * */
    public boolean doNotCompressStructureField = true;

    /**
     * The created database should use auto-increment property to generate id
     * automatically Deafult: FALSE
     * */
    public boolean isAutoIncrementProperty = false;

    /**
     * True if auto increment is maintained by a trigger: TRUE for Oracle,
     * InterBase and composite tables, false for all other.
     */
    public boolean isAutoIncrementByTrigger = false;

    /**
     * this is the string or null that follows to auto increment column
     */
    public String autoIncrementPropertyName = null;

    /**
     * this is the first section of the query required for creating a trigger
     * for autoincrementing primary key
     */
    public String autoIncrementTriggerCreation = null;

    /**
     * this is the second section of the query required for creating a trigger
     * for autoincrementing primary key
     */
    public String autoIncrementTriggerCleanup = null;

    /**
     * some database requires explicit PRIMARY KEY constraint to be able to use
     * foreign key constraint. False for all supported databases.
     */
    public boolean constraintNeededForPrimaryKey = false;

    /**
     * Knows that if a bitweise&nbsp;AND function (like BITAND) exists in this
     * database
     */
    public boolean existsBitwiseAND = false;

    /**
     * Knows that if a bitweise&nbsp;AND operator (like &amp;) exists in this
     * database
     */
    public boolean existsBitwiseANDOperator = false;

    /**
     * the name of the function that provides the AND operator for integers
     */
    public String nameOfBitwiseANDFunction = "BITAND";

    /**
     * The counts how many rows are in one commit.
     */
    public int commitInterval = DEFAULT_COMMIT_INTERVAL;

    /**
     * Name of table in the database that stores some information for each table
     * that is in the database.
     * */
    public String propertyTableName;

    /**
     * Starting value of commitInterval, and the fallback in getCommitInterval when no interval is
     * stored.
     */
    public static final int DEFAULT_COMMIT_INTERVAL = 50;

    /**
     * getDBMSType(String) returns the array index of the matching product name, so each constant
     * must equal the position of its name in DatabaseConstants.DBMS_TYPE_NAMES. That loop starts
     * at 1 and throws when nothing matches, so it never returns UNKNOWN.
     */
    public static final int UNKNOWN = 0;
    public static final int ORACLE = 1;
    public static final int MSSQLSERVER = 2;
    public static final int MYSQL = 3;
    public static final int ACCESS = 4;
    public static final int INTERBASE = 5;
    public static final int DB2 = 6;
    public static final int POSTGRESQL = 7;
    public static final int HSQLDB = 8;
    public static final int DERBY = 9;
    public static final int COMPOSITE = 10;

    /**
     * These templates are not valid SQL until their bracketed placeholders, such as
     * [GENERATORNAME], are replaced with real names.
     */
    public static final String INTERBASE_TRIGGER_CREATION = 
            "CREATE GENERATOR [GENERATORNAME]";
    public static final String INTERBASE_TRIGGER_CLEANUP = 
            "DELETE FROM RDB$GENERATORS\n WHERE RDB$GENERATOR_NAME = '[GENERATORNAME]'";

    /**
     * With a null id on insert, the trigger takes the next sequence value. With an explicit id, it
     * advances the sequence until it reaches at least that id, so later generated ids cannot
     * collide with it. For example, with an explicit id of 7 and a current value of 4, NEXTVAL
     * yields 5, 6 and 7 and the loop exits. CURRVAL fails in a session that has not yet called
     * NEXTVAL, hence the fallback. On update, changing the id raises error -20000.
     */
    public static final String ORACLE_TRIGGER_CREATION = 
            "CREATE TRIGGER [TRIGGERNAME]\n"
            + "   BEFORE INSERT OR UPDATE ON [TABLENAME]\n"
            + "   FOR EACH ROW\n"
            + "   DECLARE\n"
            + "       ICOUNTER [TABLENAME].[COLUMNNAME]%TYPE;\n"
            + "       ICURRENT [TABLENAME].[COLUMNNAME]%TYPE;\n"
            + "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
            + "   BEGIN\n"
            + "       IF INSERTING THEN\n"
            + "           IF :NEW.[COLUMNNAME] IS NULL THEN\n"
            + "               SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "               :NEW.[COLUMNNAME] := ICOUNTER;\n"
            + "           ELSE\n"
            + "               BEGIN\n"
            + "                   SELECT [SEQUENCENAME].CURRVAL INTO ICURRENT FROM DUAL;\n"
            + "               EXCEPTION\n"
            + "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
            + "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICURRENT FROM DUAL;\n"
            + "               END;\n"
            + "               IF :NEW.[COLUMNNAME] > ICURRENT THEN\n"
            + "                   LOOP\n"
            + "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "                       EXIT WHEN :NEW.[COLUMNNAME] <= ICOUNTER;\n"
            + "                   END LOOP;\n"
            + "               END IF;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "       IF UPDATING THEN\n"
            + "           IF NOT (:NEW.[COLUMNNAME] = :OLD.[COLUMNNAME]) THEN\n"
            + "               RAISE CANNOT_CHANGE_VALUE;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "   EXCEPTION\n"
            + "       WHEN CANNOT_CHANGE_VALUE THEN\n"
            + "           RAISE_APPLICATION_ERROR(-20000, "
            + "'CANNOT CHANGE [TABLENAME].[COLUMNNAME] VALUE');\n" + "   END;\n";

    /**
     * Drops the trigger first and then the sequence it reads.
     */
    public static final String ORACLE_TRIGGER_CLEANUP = 
            "DROP TRIGGER [TRIGGERNAME];;\n"
            + "DROP SEQUENCE [SEQUENCENAME]\n";

    /**
     * Leaves the field initializers in place: no auto-increment, function name BITAND, commit
     * interval 50, and a null propertyTableName.
     */
    public DatabaseOptions() {
    }

    /**
     * Sets the default options according to the type of the connected
     * database.
     * */
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        // A closed connection or an unrecognized product makes this constructor throw
        // SQLException.
        setDefaultOptions(conh);
    }

    /**
     * Sets the parameters from part of the default parameters and part from the
     * database properties.
     */
    public static DatabaseOptions getFromDatabase(ConnectionHandler conh)
            throws SQLException {
        // The constructor supplies the type-based defaults. Only compression and commit interval
        // are then taken from the stored properties; every other field keeps its default.
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        DatabaseProperties prop = new DatabaseProperties(conh, false);
        dbOptions.doNotCompressStructureField = isStructureCompressionDisabled(prop);
        dbOptions.commitInterval = getCommitInterval(prop);
        return dbOptions;
    }

    /**
     * Decides how the database is operated. E.g. if it uses triggers or auto
     * increment this is useful for the application to make easy operations like
     * insert or delete.
     */
    private void setDefaultOptions(ConnectionHandler conh) throws SQLException {

        // Goes through the Connection overload, so an unsupported product surfaces here as an
        // SQLException instead of returning a code.
        int driverType = getDBMSType(conh.getConnection());
        if (driverType == DatabaseOptions.UNKNOWN) {
            return;
        }

        // Picks the auto-increment strategy. Oracle, InterBase and composite use a trigger; MS SQL
        // Server, MySQL, DB2, HSQLDB and Derby append the keyword held in
        // autoIncrementPropertyName to the column; Access gets no auto-increment. The trigger SQL
        // fields are left null in every case.
        switch (driverType) {
        case ORACLE:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = true;
            this.autoIncrementPropertyName = null;
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case MSSQLSERVER:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "IDENTITY";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case MYSQL:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "AUTO_INCREMENT";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case ACCESS:
            this.isAutoIncrementProperty = false;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = null;
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case INTERBASE:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = true;
            this.autoIncrementPropertyName = null;
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case DB2:
        	this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
        	break;
        case POSTGRESQL:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        case HSQLDB:
        	this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
        	break;
        case DERBY:
        	this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = false;
            this.autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
        	break;
        case COMPOSITE:
            this.isAutoIncrementProperty = true;
            this.isAutoIncrementByTrigger = true;
            this.autoIncrementPropertyName = null;
            this.autoIncrementTriggerCreation = null;
            this.autoIncrementTriggerCleanup = null;
            this.constraintNeededForPrimaryKey = false;
            break;
        }

        // Records how a bitwise AND can be written. MS SQL Server, MySQL and PostgreSQL use an
        // operator with no function name. Oracle, HSQLDB and composite use the BITAND function.
        // Access, InterBase, DB2 and Derby have neither, and their function name is null.
        switch (driverType) {
        case ORACLE:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = "BITAND";
            break;
        case MSSQLSERVER:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = true;
            this.nameOfBitwiseANDFunction = null;
            break;
        case MYSQL:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = true;
            this.nameOfBitwiseANDFunction = null;
            break;
        case ACCESS:
            this.existsBitwiseAND = false;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = null;
            break;
        case INTERBASE:
            this.existsBitwiseAND = false;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = null;
            break;
        case DB2:
            this.existsBitwiseAND = false;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = null;
            break;
        case POSTGRESQL:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = true;
            this.nameOfBitwiseANDFunction = null;
            break;
        case HSQLDB:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = "BITAND";
			break;
        case DERBY:
            this.existsBitwiseAND = false;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = null;
			break;
        case COMPOSITE:
            this.existsBitwiseAND = true;
            this.existsBitwiseANDOperator = false;
            this.nameOfBitwiseANDFunction = "BITAND";
            break;
        }

    }

    /**
     * Saves options into the database properties
     */
    public void save(ConnectionHandler conh) throws SQLException {
        // The flag is stored as the text "true" or "false", which isStructureCompressionDisabled
        // reads back case-insensitively.
        DatabaseProperties prop = new DatabaseProperties(conh, false);
        prop.setProperty("option.structureCompressionDisabled",
                "" + this.doNotCompressStructureField);
        // The interval is validated before it is stored, so an invalid value throws after the
        // compression flag has already been written.
        setCommitInterval(prop, this.commitInterval);
        // Every save generates a new random identifier, replacing any earlier one.
        setPropertyTableIdentifier(prop);
    }

    public static int getCommitInterval(DatabaseProperties prop)
            throws SQLException {
        // An SQLException from the property lookup is rethrown. Any other exception is printed,
        // and the default of 50 is kept.
        int result = DEFAULT_COMMIT_INTERVAL;
        try {
            result = prop.getIntProperty("option.commitInterval");
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer.MIN_VALUE counts as "not set" and becomes 50.
        if (result == Integer.MIN_VALUE) {
            result = DEFAULT_COMMIT_INTERVAL;
        }
        return result;
    }
    
    public static void setCommitInterval(DatabaseProperties prop,
            int commitInterval) throws SQLException {
        // Throws before anything is written if the interval is not accepted.
        ParallelStructTableUpdater.checkCommitInterval(commitInterval);
        prop.setProperty("option.commitInterval", Integer.toString(commitInterval));
    }

    public static void setPropertyTableIdentifier(DatabaseProperties prop)
            throws SQLException {
        // The stored identifier is the prefix PT_ID_ followed by a random id.
        prop.setProperty("propertytable.identifier", "PT_ID_"
                + CacheRegistrationUtil.generateRandomID());
    }

    /** 
     * true means not compressed structures on database
     */
    public static boolean isStructureCompressionDisabled(DatabaseProperties prop) {
        // The flag is set only by the text "true" in any letter case: "TRUE" gives true, while
        // "yes", null or a lookup exception give false. A database with no stored option therefore
        // reads as compressed, although a freshly constructed object defaults to uncompressed.
        try {
            String ps = prop.getProperty("option.structureCompressionDisabled");
            if (!"true".equalsIgnoreCase(ps)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 rather than UNKNOWN when there is no connection or any SQLException occurs,
     * including the one thrown for an unsupported product.
     */
    public static int getDBMSType(ConnectionHandler conh) {
        try {
            Connection con = conh.getConnection();
            if (con == null)
                return -1;
            return getDBMSType(con);
        } catch (SQLException e) { // connection could be closed
            return -1;
        }
    }

    /**
     * Reads the product name from the connection's metadata.
     */
    public static int getDBMSType(Connection con) throws SQLException {
        return getDBMSType(con.getMetaData());
    }

    public static int getDBMSType(DatabaseMetaData metadata)
            throws SQLException {
        // Upper-casing makes the prefix match below ignore the case the driver reports.
        return getDBMSType(metadata.getDatabaseProductName().toUpperCase());
    }

    /**
     * Converts the database product name to one of the DBMS type constants.
     */
    private static int getDBMSType(String databaseMetadataProductName)
            throws SQLException {

        // product names starting with HXSQL are handled as HSQL
        if (databaseMetadataProductName.startsWith("HXSQL"))
        	databaseMetadataProductName = "HSQL";
        
        // Skips index 0 (UNKNOWN) and returns the first name that is a prefix of the product name.
        // If one entry is a prefix of another, the earlier entry wins, so array order matters.
        for (int i = 1; i < DatabaseConstants.DBMS_TYPE_NAMES.length; ++i) {
            if (databaseMetadataProductName
                    .startsWith(DatabaseConstants.DBMS_TYPE_NAMES[i])) {
                return i;
            }
        }

        // Reached only when no name matches; the uppercased product name is included in the
        // message.
        throw new SQLException("Unknown or not supported database type: "
                + databaseMetadataProductName);
    }
    
    /**
     * True for exactly five types: Oracle, DB2, MS SQL Server, PostgreSQL and InterBase.
     */
    public static boolean usesForeignKey(int dbmsType) {
        return (dbmsType == DatabaseOptions.ORACLE
                || dbmsType == DatabaseOptions.DB2
                || dbmsType == DatabaseOptions.MSSQLSERVER
                || dbmsType == DatabaseOptions.POSTGRESQL
                || dbmsType == DatabaseOptions.INTERBASE);
    }

    /**
     * check if subquery is supports on given connection
     */
    public static boolean isSubselectSupported(Connection con)
            throws SQLException {
        // Only the metadata flag for subqueries inside IN predicates is consulted.
        return con.getMetaData().supportsSubqueriesInIns();
    }

    /**
     * Any Throwable from setFetchSize is ignored, so the statement keeps the driver's default.
     * PostgreSQL is the only exception: there the failure is rethrown, wrapped in a
     * RuntimeException.
     */
    public static void setFetchSize(Statement stmt, int fetchSize, int rdbms) {
        try {
            stmt.setFetchSize(fetchSize);
        } catch (Throwable sqle) {
            if (rdbms == DatabaseOptions.POSTGRESQL) {
                throw new RuntimeException(sqle);
            }
        }
    }

    /**
     * Returns an SQL expression for the current date and time. MySQL, PostgreSQL, HSQLDB, Access,
     * UNKNOWN and -1 all fall through to NOW().
     */
    public static String getTimestamp(int dbms) {
        switch (dbms) {
        case DatabaseOptions.ORACLE:
            return "SYSDATE";
        case DatabaseOptions.MSSQLSERVER:
            return "GETDATE()";
        case DatabaseOptions.INTERBASE:
        case DatabaseOptions.DERBY:
        case DatabaseOptions.DB2:
        case DatabaseOptions.COMPOSITE:
            return "CURRENT_TIMESTAMP";
        default:
            return "NOW()";
        }
    }
}
