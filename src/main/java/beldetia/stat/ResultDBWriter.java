/*
 * Writes result rows into a database through one prepared statement. Each row's values go to
 * successive parameters through setInt and setFloat, and writeln executes the statement and starts
 * the next row. The process methods fill fixed parameter positions and execute at once. Header
 * methods write nothing, and close runs the cleanup registered for the statement.
 */
package beldetia.stat;

import beldetia.common.util.ResourceCleaner;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.lang.ref.Cleaner;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * ResultDBWriter writes into the database using a prepared statement.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class ResultDBWriter implements ResultProcessor, AutoCloseable {

    private final PreparedStatement pstmt;
    private final Cleaner.Cleanable pstmtCleanable;
    int index = 0;
    /**
     * Number of parameters bound so far in the current row; the next value goes to position col +
     * 1.
     */
    int col = 0;

    long start=System.currentTimeMillis();

    ResultDBWriter(Connection conn, String sql) throws SQLException {
        pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conn, sql);
        pstmtCleanable = ResourceCleaner.register(this, pstmt);
    }

    // inherit JavaDoc
    @Override
    public void printHeader(boolean printCentroid) {}

    // inherit JavaDoc
    @Override
    public void process(int id, int clusterid, int clustersize,
                        boolean centroid, int numofneighbours)
    throws SQLException
    {
        // Only the id, the cluster id and the centroid flag as 1 or 0 are bound; the cluster size
        // and neighbour count are not written.
        pstmt.setInt(1, id);
        pstmt.setInt(2, clusterid);
        pstmt.setInt(3, centroid?1:0);

        pstmt.executeUpdate();
    }

    @Override
    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
        pstmt.setInt(1, id);
        pstmt.setInt(2, clusterid);

        pstmt.executeUpdate();
    }

    // inherit JavaDoc
    @Override
    public void setInt(int value) throws SQLException {
        // Pre-increment makes the first value after writeln bind parameter 1, so a six-value row
        // fills parameters 1 to 6.
        pstmt.setInt(++col, value);
    }

    // inherit JavaDoc
    @Override
    public void setFloat(float value) throws SQLException {
        pstmt.setFloat(++col, value);
    }

    // inherit JavaDoc
    // calls executeUpdate
    @Override
    public void writeln() throws SQLException {
        pstmt.executeUpdate();
        // Reset so the next row starts again at parameter 1.
        col=0;
    }

    // inherit JavaDoc
    @Override
    public void writeHeader(String line) {}

    @Override
    public void close() {
        // Runs the cleanup action registered in the constructor now instead of waiting for this
        // object to become unreachable; a Cleanable runs its action at most once.
        pstmtCleanable.clean();
    }

}
