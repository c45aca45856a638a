/*
 * Wraps a prepared statement together with the connection it was created from, and commits after
 * each execution when that connection is not in auto-commit mode and the handler reports it is
 * committable. Instances come only from the two create factories; callers bind string parameters,
 * execute, then close. close releases only the statement; the connection is left to its handler.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CommitablePreparedStatement {
    private final Connection con;
    private final boolean commitable;
    private final PreparedStatement pstmt;    

    private CommitablePreparedStatement(Connection con, PreparedStatement pstmt, boolean commitable) {
        this.con = con;
        this.commitable = commitable;
        this.pstmt = pstmt;       
    }
    
    public static CommitablePreparedStatement create(ConnectionHandler connh, String sql) {
        try {
            Connection connection = connh.getConnection();
            PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(connection, sql);
            // The commit decision is fixed here, so later changes to the connection's auto-commit
            // mode do not affect the execute methods.
            return new CommitablePreparedStatement(connection, pstmt, !connection.getAutoCommit() && connh.isCommitable());
        } catch (SQLException se) {
            // A failure while reading auto-commit is rethrown unchecked, so create never throws
            // SQLException.
            throw new IllegalArgumentException("Autocommit state cannot be determined.", se);
        }
    }

    /**
     * The statement is expected to belong to the connection connh returns, since commits are
     * issued on that connection.
     */
    public static CommitablePreparedStatement create(ConnectionHandler connh, PreparedStatement pstmt) {
        try {
            Connection connection = connh.getConnection();
            return new CommitablePreparedStatement(connection, pstmt, !connection.getAutoCommit() && connh.isCommitable());
        } catch (SQLException se) {
            throw new IllegalArgumentException("Autocommit state cannot be determined.", se);
        }
    }    
    
    public boolean execute() throws SQLException {
        boolean ret = pstmt.execute();
        if (commitable) con.commit();
        return ret;
    }

    public ResultSet executeQuery() throws SQLException {
        ResultSet ret = pstmt.executeQuery();
        if (commitable) con.commit();
        return ret;
    }

    public int executeUpdate() throws SQLException {
        int ret = pstmt.executeUpdate();
        if (commitable) con.commit();
        return ret;
    }

    public void setString(int parameterIndex, String value) throws SQLException {
        pstmt.setString(parameterIndex, value);
    }

    public void close() throws SQLException {
        pstmt.close();
    }
}
