package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helper functions for tables, columns and indexes.
 */
public class DBUtil {

    public static final String INDEX_PREFIX = "idx_";
    /**
     * Prefix of the named default constraint that addColumn creates on DBMS type 2 and dropColumn
     * removes first.
     */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";

    /**
     * Bracketed names are placeholders filled by the injection-guarded statement builder, not
     * bound JDBC parameters.
     */
    public static final String GET_ROW_COUNT_SQL = "SELECT COUNT(*) FROM [TABLENAME]";
    public static final String DROP_TABLE_SQL = "DROP TABLE [TABLENAME]";
    public static final String DROP_TABLE_ORACLE_SQL = "DROP TABLE [TABLENAME] CASCADE CONSTRAINTS";
    public static final String DROP_TABLE_POSTGRES_SQL = "DROP TABLE [TABLENAME] CASCADE";


    /**
     * Returns the 
     * number of rows of a given table.
     * If the table is empty, it 
     * returns 0.
     * @throws SQLException 
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_ROW_COUNT_SQL, tableName);
                ResultSet rs = stmt.executeQuery()) {
            // COUNT(*) always returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Returns the 
     * number of rows of a given table.
     * If the table is empty, it 
     * returns 0.
     */
    public static int getRowCount(ConnectionHandler ch, String tableName) throws Exception {
        return getRowCount(ch.getConnection(), tableName);
    }

    /**
     * Drops a table from the connected db.
     * @param con Connection
     * @param tableName String
     */
    public static void dropTable(Connection con, String tableName)
            throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // Composite databases (type 10) are refused before any SQL is built; the same check guards
        // the other DDL helpers.
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support table dropping for Composite Databases.");
        }
        final int dbms = DatabaseOptions.getDBMSType(con);
        final String sqlString;
        // Oracle (type 1) and PostgreSQL (type 7) get cascading drops so dependent constraints or
        // objects do not block the drop.
        if (dbms == DatabaseOptions.ORACLE) {
            sqlString = DROP_TABLE_ORACLE_SQL;
        } else if (dbms == DatabaseOptions.POSTGRESQL) {
            sqlString = DROP_TABLE_POSTGRES_SQL;
        } else {
            sqlString = DROP_TABLE_SQL;
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sqlString, tableName)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Adds a column to the given table to the given DB.
     * See possible types in java.sql.Types class.
     * @param con Connection to the DB
     * @param tableName Name of the modified table
     * @param columnName Name of the new column
     * @param sqlType The given type of the new column, see type enum in java.sql.Types
     * @throws SQLException on inappropriate types for DB type or other DB error
     */
    public static void addColumn(Connection con, String tableName,
            String columnName, int sqlType) throws SQLException {
        //get the type for the actual DB
        TypeConverter tc = new TypeConverter(con);
        String fieldType = tc.getLocalTypeByCode(sqlType);
        addColumn(con, tableName, columnName, fieldType);
    }

    /**
     * Adds a column to the given table to the given DB.
     * @param con Connection to the DB
     * @param tableName Name of the modified table
     * @param columnName Name of the new column
     * @param fieldType The type name for updated db
     * @throws SQLException on inappropriate types for DB type or other DB error
     */
    public static void addColumn(Connection con, String tableName,
            String columnName, String fieldType) throws SQLException {
        //check db type
        final int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }
        final String sqlString;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", tableName);
        parameters.put("COLUMNNAME", columnName);
        parameters.put("FIELDTYPE", fieldType);

        // Type 4 needs the COLUMN keyword; type 2 gets a named default constraint so dropColumn
        // can find and drop it by name; other types take an inline DEFAULT NULL.
        if (dbms == DatabaseOptions.ACCESS) {
            sqlString = "ALTER TABLE [TABLENAME] ADD COLUMN [COLUMNNAME] [FIELDTYPE]";
        } else if (dbms == DatabaseOptions.MSSQLSERVER) {
            parameters.put("NULLCONSTRAINT", createNullConstraint(tableName, columnName));
            sqlString = new StringBuilder()
                    .append("ALTER TABLE [TABLENAME] ADD")
                    .append(" [COLUMNNAME] [FIELDTYPE],")
                    .append(" CONSTRAINT [NULLCONSTRAINT] DEFAULT NULL FOR [COLUMNNAME]")
                    .toString();
        } else {
            sqlString = "ALTER TABLE [TABLENAME] ADD [COLUMNNAME] [FIELDTYPE] DEFAULT NULL";
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sqlString, parameters)) {
            stmt.executeUpdate();
        }
    }

    private static String createNullConstraint(String tableName, String columnName) {
        // Dots in a schema-qualified table name become underscores, e.g. s.t and Col give
        // null_s_t_col.
        return MSSQL_NULL_CONSTRAINT_PREFIX + tableName.replace(".", "_") + "_" + columnName.toLowerCase();
    }

    /**
     * Drops a column from the given table on the given DB.
     * @param con Connection to the DB
     * @param tableName Name of the modified table
     * @param columnName Name of the column to drop
     * @throws SQLException
     */
    public static void dropColumn(Connection con, String tableName,
            String columnName) throws SQLException {
        final int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", tableName);
        parameters.put("COLUMNNAME", columnName);

        // On type 2 the named constraint must go before the column can be dropped; failures are
        // ignored since it may not exist.
        if (dbms == DatabaseOptions.MSSQLSERVER) {
            //drop the NULL constraint created by addColumn
            parameters.put("NULLCONSTRAINT", createNullConstraint(tableName, columnName));
            String sql = "ALTER TABLE [TABLENAME] DROP CONSTRAINT [NULLCONSTRAINT]";
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    con, sql, parameters)) {
                stmt.executeUpdate();
            } catch (SQLException e) {
                //should not hinder deleting column
            }
        }
        // The default index is dropped first on types 2 and 4, ignoring failures if no such index
        // exists.
        if (dbms == DatabaseOptions.MSSQLSERVER || dbms == DatabaseOptions.ACCESS) {
            //drop the default index of the column
            parameters.put("INDEXNAME", getDefaultIndexName(columnName));
            String sql = "DROP INDEX [INDEXNAME] ON [TABLENAME]";
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    con, sql, parameters)) {
                stmt.executeUpdate();
            } catch (SQLException e) {
                //should not hinder deleting column
            }
        }
        String sql = "ALTER TABLE [TABLENAME] DROP COLUMN [COLUMNNAME]";
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sql, parameters)) {
            stmt.executeUpdate();
        }
    }

    public static void addIndex(Connection con, String tableName,
            String columnName, String indexName) throws SQLException {
        final int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support creating index for Composite Databases.");
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", tableName);
        parameters.put("COLUMNNAME", columnName);
        parameters.put("INDEXNAME", indexName);
        String sql = "CREATE INDEX [INDEXNAME] ON [TABLENAME]([COLUMNNAME])";
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sql, parameters)) {
            stmt.executeUpdate();
        }
    }

    public static void addIndex(Connection con, String tableName, String columnName)
            throws SQLException {
        addIndex(con, tableName, columnName, getDefaultIndexName(columnName));
    }

    /**
     * Index name is idx_columnName_in_lowercase. 
     * @param columnName
     * @return the default index name of the column
     */
    public static String getDefaultIndexName(String columnName) {
        // Lowercased, so callers naming the same column in different case get the same index name.
        return INDEX_PREFIX + columnName.toLowerCase();
    }

    /**
     * Returns whether the sql given has an Order by clause.
     * @param sql
     * @return true if the sql contains ORDER BY, false otherwise or if sql is null
     */
    public static boolean isSqlContainsOrderBy(String sql) {
        // Needs whitespace on both sides, so ORDER BY at the very start or end of the string is
        // not matched; DOTALL mode lets the wildcards span line breaks in multi-line SQL.
        String sqlOrderByRegex = "(?s).*\\sORDER\\s+BY\\s.*";
        return (sql == null) ? false : sql.toUpperCase().matches(sqlOrderByRegex);
    }

	/**
	 * Propagates the {@link Throwable} if it is an instance of one of the listed
	 * exception classes.
	 * @param e the {@link Throwable} to propagate.
	 * @throws DatabaseSearchException
	 * @throws PersistenceException
	 * @throws IOException
	 */
	public static void propagateNonWrappedExceptions(
			Throwable e) throws DatabaseSearchException, PersistenceException, IOException {
		// Each call rethrows e unchanged if it is of that type or unchecked; if nothing matches
		// the method returns and the caller must handle e.
		Throwables.propagateIfPossible(e, MolFormatException.class);
		Throwables.propagateIfPossible(e, DatabaseSearchException.class);
		Throwables.propagateIfPossible(e, PersistenceException.class);
		Throwables.propagateIfPossible(e, IOException.class);
	}

}
