/*
 * Writes computed ChemTerms column values one row at a time, either updating the row with the
 * given cd_id or, in precalculation mode, inserting a row with that cd_id and flagging it
 * precalculated. The constructor reads the SQL types of the columns once so null values can be
 * bound with setNull. Each updateRow call then builds, runs and closes its own prepared statement.
 * updateRow is synchronized, so calls from several threads run one after another on the shared
 * connection.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to update a row of a JChem Table, based on columns containing
 * values customized with ChemTerms.
 */
public class CTColumnsUpdater {

    private final String tableName;
    private final String[] ctColumns;
    private final int colCount;
    /**
     * Stays 0 unless passed to the second constructor; it selects the INSERT or UPDATE form.
     */
    private int regenMode = 0;
    private final ConnectionHandler connectionHandler;
    /**
     * SQL types of ctColumns in the same order, filled by getCTFieldTypes.
     */
    private int[] fieldTypes = null;

    /**
     * Constructor.
     *
     * @param connectionHandler Database connection.
     * @param tableName Table to work on.
     * @param ctColumns ChemTerms columns list.
     * @throws SQLException Thrown when database exception occurs.
     */
    public CTColumnsUpdater(final ConnectionHandler connectionHandler,
            final String tableName, final String[] ctColumns) throws SQLException {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        // colCount and ctColumns must be set before getCTFieldTypes, which builds its query from
        // them.
        colCount = ctColumns.length;
        getCTFieldTypes();
    }

    /**
     * Constructor.
     *
     * @param connectionHandler Database connection.
     * @param tableName Table to work on.
     * @param ctColumns ChemTerms columns list.
     * @param regenMode Identifies the regeneration mode
     * @throws SQLException Thrown when database exception occurs.
     */
    public CTColumnsUpdater(final ConnectionHandler connectionHandler,
            final String tableName, final String[] ctColumns, final int regenMode) throws SQLException {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        colCount = ctColumns.length;
        this.regenMode = regenMode;
        getCTFieldTypes();
    }

    /**
     * Update a row of the table with the given values.
     */
    public synchronized void updateRow(final int id, final Object[] values)
            throws SQLException {
        // Parameters 1 to colCount take the values in ctColumns order and parameter colCount+1
        // takes the cd_id, which fits both statement forms; with columns A and B the id is
        // parameter 3.
        try (final PreparedStatement updaterStmt = createUpdateStatement()) {
            for (int x = 0; x < colCount; x++) {
                Object value = values[x];
                if (value == null) {
                    // Bound with the column's SQL type read at construction.
                    updaterStmt.setNull(x + 1, fieldTypes[x]);
                } else {
                    updaterStmt.setObject(x + 1, value);
                }
            }
            updaterStmt.setInt(colCount + 1, id);
            updaterStmt.execute();
            // In precalculation mode the row is also flagged as precalculated once the insert has
            // run.
            if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
                UpdateHandler.setPreCalculated(connectionHandler, tableName, id, true);
            }
        }
    }

    /**
     * The WHERE cd_id=0 query runs only for its result set metadata; the column types come from
     * the metadata whether or not such a row exists.
     */
    private void getCTFieldTypes() throws SQLException {
        final StringBuilder sql = new StringBuilder();
        final Map<String, String> parameters = new HashMap<String, String>();
        sql.append("SELECT ");
        for (int x = 0; x < colCount; x++) {
            if (x > 0) {
                sql.append(",");
            }
            sql.append("[" + ctColumns[x] + "]");
            // Each bracketed column name is also put into the parameter map under its own name, as
            // TABLENAME is.
            parameters.put(ctColumns[x], ctColumns[x]);
        }
        parameters.put("TABLENAME", tableName);
        sql.append(" FROM [TABLENAME]");
        sql.append(" WHERE cd_id=0");
        ResultSetMetaData rmd;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                connectionHandler.getConnection(), sql.toString(), parameters);
             ResultSet rs = stmt.executeQuery()) {
            rmd = rs.getMetaData();
            fieldTypes = new int[colCount];
            for (int i = 0; i < colCount; i++) {
                fieldTypes[i] = rmd.getColumnType(i + 1);
            }
        }
    }

    /**
     * Builds the text anew for each row: for columns A and B the update form is UPDATE [TABLENAME]
     * SET [A]=?, [B]=? where cd_id = ? and the insert form is INSERT INTO [TABLENAME]
     * ([A],[B],cd_id) VALUES (?,?,?).
     */
    private PreparedStatement createUpdateStatement() throws SQLException {
        try {
            String sql;
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("TABLENAME", tableName);
            if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
                sql = "INSERT INTO [TABLENAME] (";
                String values = "";
                for (String ctCol : ctColumns) {
                    sql += "[" + ctCol + "],";
                    parameters.put(ctCol, ctCol);
                    values += "?,";
                }
                sql += "cd_id) VALUES (" + values + "?)";
            } else {
                sql = "UPDATE [TABLENAME] SET ";
                for (int x = 0; x < colCount; x++) {
                    if (x > 0) {
                        sql += ", ";
                    }
                    sql += "[" + ctColumns[x] + "]=?";
                    parameters.put(ctColumns[x], ctColumns[x]);
                }
                sql += " where cd_id = ?";
            }
            return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connectionHandler.getConnection(), sql, parameters);
        } catch (final Throwable tbl) {

            // Any failure, SQLException included, is printed and rethrown unchecked, so callers
            // get a RuntimeException.
            tbl.printStackTrace();
            throw new RuntimeException(tbl);
        }
    }
}
