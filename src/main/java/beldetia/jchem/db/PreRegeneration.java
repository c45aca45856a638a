/*
 * Keeps a side table named after a JChem table with an "_PR" suffix, holding recalculated column
 * values, and merges it back into the JChem table. The expected order is: createTempTable builds
 * the empty side table and records version, status and a validity hash as table properties;
 * something else fills it and sets the status to ready; preRegeneratedDataExist checks that
 * everything still matches; applyRegeneratedData copies the values back; removeTempTable drops the
 * side table and its properties. Each step works through the shared connection handler and the
 * DatabaseProperties loaded at construction, and only Oracle, MySQL, SQL Server and PostgreSQL are
 * accepted.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.version.JChemVersionInfo;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class PreRegeneration {

    /**
     * Connection used for every statement; dbProps is built from it once, so its dbmsType decides
     * the SQL dialect for the object's whole life.
     */
    private final ConnectionHandler conh;
    private final DatabaseProperties dbProps;

    public static final String PROP_PREREGEN_VERSION = "preregen.version";
    public static final String PROP_PREREGEN_VALIDITY = "preregen.validity";
    public static final String PROP_PREREGEN_STATUS = "preregen.status";
    /**
     * Status values are stored as strings, and preRegeneratedDataExist accepts only "1" as
     * finished.
     */
    public static final String VALUE_STATUS_READY = "1";
    public static final String VALUE_STATUS_NOT_READY = "0";

    /**
     * These keys are left out of the validity hash so that writing validity or status, or changing
     * absolutestereo, does not by itself invalidate the data; matching is done on the lowercased
     * key.
     */
    public static final String[] EXCLUDED_TABLE_PROPS_FOR_INVALIDATION = new String[] {
        PROP_PREREGEN_VALIDITY, PROP_PREREGEN_STATUS, "absolutestereo"};

    /**
     * The placeholder is filled with the temp table name; cd_id becomes the key that
     * applyRegeneratedData joins on.
     */
    private static final String ADD_PRIMARY_KEY_SQL = "ALTER TABLE [TABLENAME] ADD PRIMARY KEY (cd_id)";


    /**
     * Loads the database properties immediately, so a connection failure surfaces here as an
     * SQLException.
     */
    public PreRegeneration(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        this.dbProps = new DatabaseProperties(conh, false);
    }

    private static boolean isSupportedDBType(int dbmsType) {
        return dbmsType == DatabaseOptions.ORACLE
                || dbmsType == DatabaseOptions.MYSQL
                || dbmsType == DatabaseOptions.MSSQLSERVER
                || dbmsType == DatabaseOptions.POSTGRESQL;
    }

    /**
     * Static variant for callers without an instance; it reads the properties anew on each call.
     */
    public static boolean isSupportedDB(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        return isSupportedDBType(dbProps.dbmsType);
    }

    private void checkDB() throws SQLException {
        if (!isSupportedDBType(dbProps.dbmsType)) {
            throw new SQLException("Operation is not supported for this database");
        }
    }

    /**
     * Builds "key*value*" pairs in the map's iteration order and returns the CRC32 as a decimal
     * string. For example, {a=1, preregen.status=0} gives the input "a*1*", because the status key
     * is excluded. An empty map hashes the empty byte array.
     */
    private String createHashFromTableProperties(Map<String, String> tableProperties) {
        String hashInput = "";
        for (String key : tableProperties.keySet()) {
            if (!Arrays.asList(EXCLUDED_TABLE_PROPS_FOR_INVALIDATION).contains(key.toLowerCase())) {
                hashInput = hashInput + key + "*" + tableProperties.get(key) + "*";
            }
        }
        final CRC32 crc = new CRC32();
        crc.reset();
        crc.update(ByteArrayConverterUtil.convertToByteArray(hashInput));
        return Long.toString(crc.getValue());
    }

    /**
     * Creates a temporary table for regenerated data
     * @param jchemTableName
     * @param regenerationType
     * @throws java.sql.SQLException
     */
    public void createTempTable(String jchemTableName, int regenerationType) throws SQLException {
        // Throws before any table is created on an unsupported database.
        checkDB();
        final String tempTableName = getTempTableName(jchemTableName);
        // The columns come from the regeneration type; if the list is empty, the side table holds
        // only cd_id.
        List<String> regenColumns =
                RegenerationChecker.getColumnsToRegenerate(conh, jchemTableName, regenerationType);
        final StringBuilder columns = new StringBuilder("cd_id");
        final Map<String, String> parameters = new HashMap<>();
        if (!regenColumns.isEmpty()) {
            for (String column : regenColumns) {
                // Each column is wrapped in a bracket placeholder and mapped to itself, so the
                // statement helper substitutes it like the table names.
                columns.append(",").append("[" + column + "]");
                parameters.put(column, column);
            }
        }
        parameters.put("TEMPTABLENAME", tempTableName);
        parameters.put("JCHEMTABLENAME", jchemTableName);
        String sql;
        if (dbProps.dbmsType == DatabaseOptions.MSSQLSERVER) {
            // SQL Server uses SELECT INTO instead of CREATE TABLE AS; in both forms WHERE 1=2
            // copies only the column definitions, with no rows.
            sql = "SELECT " + columns + " INTO [TEMPTABLENAME] FROM [JCHEMTABLENAME] WHERE 1=2";
        } else {
            sql = "CREATE TABLE [TEMPTABLENAME] AS SELECT " + columns + " FROM [JCHEMTABLENAME] WHERE 1=2";
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql, parameters);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
        sql = ADD_PRIMARY_KEY_SQL;
        // The copied table has no key, so cd_id is made the primary key in a second statement.
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), ADD_PRIMARY_KEY_SQL, tempTableName);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
        // The version must be written before the hash is computed, because preregen.version is not
        // an excluded key and so becomes part of the hash.
        dbProps.setTableProperty(jchemTableName,
                PROP_PREREGEN_VERSION,
                new TableVersion(JChemVersionInfo.getJChemTableVersion()).toString());
        // The status starts as not ready; whatever fills the table is expected to switch it to
        // ready.
        dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_STATUS, VALUE_STATUS_NOT_READY);
        Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
        // The hash covers all current properties except the excluded ones, and isValid later
        // compares against it.
        dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY, createHashFromTableProperties(tableProperties));
    }

    /**
     * Removes the temporary table of regenerated data
     * @param jchemTableName
     * @throws java.sql.SQLException
     */
    public void removeTempTable(String jchemTableName) throws SQLException {
        checkDB();
        // The finally block removes the three properties even if dropping the table fails, so the
        // JChem table no longer reports pre-regenerated data.
        try {
            DBUtil.dropTable(conh.getConnection(), getTempTableName(jchemTableName));
        } finally {
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY);
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_STATUS);
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VERSION);
        }
    }

    private List<String> getRegeneratedColumns(String tempTableName) throws SQLException {
        List<String> regenColumns = new ArrayList<>();
        // A query that returns no rows is enough to read the column metadata of the side table.
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                "SELECT * FROM [TABLENAME] WHERE 1=2",
                tempTableName);
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                // Names are lowercased so that the cd_id check and the "cd_" prefix test work
                // whatever case the database reports.
                String columnName = rsmd.getColumnName(i).toLowerCase();
                if (!columnName.equals("cd_id")) {
                    regenColumns.add(columnName);
                }
            }
        }
        return regenColumns;
    }

    /**
     * Updates the regenerated columns in the JChem table from the regenerated
     * temporary table.
     * @param jchemTableName
     * @throws java.sql.SQLException
     */
    public void applyRegeneratedData(String jchemTableName) throws SQLException {
        checkDB();
        final String tempTableName = getTempTableName(jchemTableName);
        // The columns to copy are read from the side table itself, not from the regeneration type,
        // so they match whatever was actually created.
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        // If the side table has only cd_id, nothing is executed.
        if (!regenColumns.isEmpty()) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("TEMPTABLENAME", tempTableName);
            parameters.put("JCHEMTABLENAME", jchemTableName);

            StringBuilder sql = new StringBuilder();
            boolean first = true;
            if (dbProps.dbmsType == DatabaseOptions.MYSQL) {
                sql.append("UPDATE [JCHEMTABLENAME] AS t, [TEMPTABLENAME] AS s SET ");
                for (String column : regenColumns) {
                    parameters.put(column, column);
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.[").append(column).append("]=s.[").append(column).append("]");
                }
                // In every dialect, rows are matched on cd_id and only rows with
                // cd_pre_calculated=1 are overwritten.
                sql.append(" WHERE t.").append("cd_id").append("=s.").append("cd_id")
                        .append(" AND t.").append("cd_pre_calculated").append("=1");
            } else if (dbProps.dbmsType == DatabaseOptions.ORACLE) {
                // Oracle has no UPDATE with a join, so a MERGE with only a WHEN MATCHED branch
                // does the same update.
                sql.append("MERGE INTO [JCHEMTABLENAME]").append(" t USING ").append("[TEMPTABLENAME]").append(" s ON (")
                        .append("s.").append("cd_id").append("=t.").append("cd_id").append(" AND t.").append("cd_pre_calculated").append("=1").append(") ")
                        .append("WHEN MATCHED THEN UPDATE SET ");
                for (String column : regenColumns) {
                    parameters.put(column, column);
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.[").append(column).append("]=s.").append("[").append(column).append("]");
                }
            } else if (dbProps.dbmsType == DatabaseOptions.MSSQLSERVER) {
                sql.append("UPDATE t SET ");
                for (String column : regenColumns) {
                    parameters.put(column, column);
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.[").append(column).append("]=s.[").append(column).append("]");
                }
                sql.append(" FROM [TEMPTABLENAME] s JOIN [JCHEMTABLENAME] t ON t.").append("cd_id").append("=s.").append("cd_id")
                        .append(" AND t.").append("cd_pre_calculated").append("=1");
            } else if (dbProps.dbmsType == DatabaseOptions.POSTGRESQL) {
                sql.append("UPDATE [JCHEMTABLENAME] AS t SET ");
                for (String column : regenColumns) {
                    parameters.put(column, column);
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    // PostgreSQL does not allow a table-qualified target column in SET, so only
                    // the source side carries the s. prefix.
                    sql.append("[").append(column).append("]=s.[").append(column).append("]");
                }
                sql.append(" FROM [TEMPTABLENAME] AS s WHERE t.").append("cd_id").append("=s.").append("cd_id")
                        .append(" AND t.").append("cd_pre_calculated").append("=1");
            }

            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    conh.getConnection(), sql.toString(), parameters)) {
                // The updated row count is ignored.
                stmt.executeUpdate();
            }
        }
    }

    public static String getTempTableName(String jchemTableName) {
        // For example, "structures" gives "structures_PR", which is the side table name used by
        // every method here.
        return jchemTableName + "_PR";
    }

    public boolean isValid(String jchemTableName) throws SQLException {
        String validity = dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY);
        Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
        // Returns false when no hash was stored; otherwise the data count as valid only while the
        // non-excluded table properties are unchanged since createTempTable.
        return validity != null && validity.equals(createHashFromTableProperties(tableProperties));
    }

    public String getStatus(String jchemTableName) throws SQLException {
        return dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_STATUS);
    }

    public String getVersion(String jchemTableName) throws SQLException {
        return dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_VERSION);
    }

    /**
     * Returns regeneration type by checking the columns of the temporary table
     * of regenerated data.
     * @param jchemTableName
     * @return 0 if both "cd_" and other columns are present, 1 if only other
     * columns, 2 if only "cd_" columns, -1 if no regenerated data have been found
     * @throws java.sql.SQLException
     */
    public int getPreRegenerationType(String jchemTableName) throws SQLException {
        // Returns 0 when both "cd_" and other columns are present, 1 when only other columns are
        // present, 2 when only "cd_" columns are present, and -1 when only cd_id is present. For
        // example, the columns [cd_fp, logp] give 0. The loop stops as soon as both kinds have
        // been seen.
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        if (regenColumns.isEmpty()) {
            return -1;
        }
        boolean ctColumnFound = false;
        boolean cdColumnFound = false;
        for (String column : regenColumns) {
            if (column.startsWith("cd_")) {
                cdColumnFound = true;
            } else {
                ctColumnFound = true;
            }
            if (cdColumnFound && ctColumnFound) {
                break;
            }
        }
        if (ctColumnFound) {
            if (cdColumnFound) {
                return 0;
            }
            return 1;
        }
        if (cdColumnFound) {
            return 2;
        }
        return -1;
    }

    /**
     * Returns the database properties.
     * @return the database properties.
     */
    public DatabaseProperties getDbProperties() {
        return dbProps;
    }

    /**
     * The checks run from cheapest to costliest: version property, hash, status, table existence,
     * then version match. Each failure prints its reason and returns false.
     */
    public boolean preRegeneratedDataExist(String jchemTableName) throws SQLException {
        String preRegenVersion = getVersion(jchemTableName);
        if (preRegenVersion == null) {
            return false;
        }
        // Check validity (compare the hash of the table properties with the stored one)
        if (!isValid(jchemTableName)) {
            System.out.println("Precalculated data are invalid: " + jchemTableName);
            return false;
        }

        String status = getStatus(jchemTableName);
        if (!VALUE_STATUS_READY.equals(status)) {
            System.out.println("Precalculation has not finished: " + jchemTableName);
            return false;
        }

        // Probes for the side table with a query that returns no rows; any SQLException is taken
        // to mean the table is missing.
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                "SELECT * FROM [TABLENAME] WHERE 1=2",
                getTempTableName(jchemTableName))) {
            stmt.execute();
        } catch (SQLException e) {
            System.out.println("Temporary table of precalculated data does not exist: " + jchemTableName);
            return false;
        }

        // The stored version must equal the current JChem table version rendered as an integer
        // string.
        if (!preRegenVersion.equals(Integer.toString(JChemVersionInfo.getJChemTableVersion()))) {
            System.out.println("Precalculated data have been generated with another version of JChem: " + jchemTableName);
            return false;
        }
        return true;
    }
}
