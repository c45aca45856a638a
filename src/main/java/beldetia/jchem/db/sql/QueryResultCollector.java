package beldetia.jchem.db.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.DatabaseOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A utility class to enable query result collecting.
 * 
 */
public class QueryResultCollector {

    /**
     * SQL Query Result Collection. Fills the vector with the results of the
     * given SQL expression.
     * 
     * The collection stops at a given iteration point if the
     * isStopRequested flag is set.
     * 
     * 
     * 
     * @param resultCollector is the result vector
     * @param sqlExpression to be executed
     * @param isStopRequested is the flag that can be set by
     *            another thread to stop collection
     * @param dbParams the connection to the database.
     * 
     * @throws SQLException on SQL error
     */
    public static void collectSQLQueryIntResults(IntVector resultCollector,
            String sqlExpression, AtomicBoolean isStopRequested, FilteringDBParams dbParams)
            throws SQLException {
        // Rows are read with getInt(1), so the query's first column must be an integer.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(dbParams.connectionHandler.getConnection(), sqlExpression);
        try {
            // Fetch size 2000 limits round trips on large results; the driver may ignore it.
            DatabaseOptions.setFetchSize(stmt, 2000, dbParams.rdbmsType);
            try (ResultSet rs = stmt.executeQuery()) {
                // The stop flag is checked once per row, so a stop takes effect before the next
                // add, and rows added so far stay in the vector.
                while (rs.next() && !isStopRequested.get()) {
                    resultCollector.add(rs.getInt(1));
                }
            }
        } finally {
            // The statement is closed explicitly here rather than by try-with-resources; the
            // ResultSet is always closed first.
            if (!stmt.isClosed()) {
                stmt.close();
            }
        }
    }


    /**
     * SQL Query Result Collection. Fills the list with the results of the
     * given SQL expression.
     * 
     * The collection stops at a given iteration point if the
     * isStopRequested flag is set.
     * 
     * 
     * 
     * @param resultCollector is the result list
     * @param sqlExpression to be executed
     * @param isStopRequested is the flag that can be set by
     *            another thread to stop collection
     * @param dbParams the connection to the database.
     * 
     * @throws SQLException on SQL error
     */
    public static void collectSQLQueryByteArrayResults(List<byte[]> resultCollector,
            String sqlExpression, AtomicBoolean isStopRequested, FilteringDBParams dbParams)
            throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(dbParams.connectionHandler.getConnection(), sqlExpression)) {
            // Unlike the int variant, the DBMS type is looked up from the connection handler, not
            // taken from dbParams.
            DatabaseOptions.setFetchSize(stmt, 2000, DatabaseOptions.getDBMSType(dbParams.connectionHandler));
            try (ResultSet rs = stmt.executeQuery()) {
                // getBytes returns null for SQL NULL, so the list may hold null entries.
                while (rs.next() && !isStopRequested.get()) {
                    resultCollector.add(rs.getBytes(1));
                }
            }
        }
    }
}
