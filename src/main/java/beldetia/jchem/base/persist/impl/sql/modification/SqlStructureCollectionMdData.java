package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes descriptor data into a descriptor table ({@code CD_ID}, {@code MD_DATA}). The statements
 * are prepared on first use. In batch mode inserts are sent in batches, by {@link #flush()} at the
 * latest; updates are always run at once, since they fall back to an insert for a missing row.
 */
public class SqlStructureCollectionMdData extends StructureCollectionMdData {

    /**
     * [TABLENAME] is a placeholder that createPreparedStatementSqlInjectionSafe fills with
     * mdTableName; the same applies to the UPDATE and DELETE statements.
     */
    private static final String INSERT_SQL = "INSERT INTO [TABLENAME] (CD_ID, MD_DATA) VALUES (?, ?)";

    private static final String UPDATE_SQL = "UPDATE [TABLENAME] SET MD_DATA = ? WHERE CD_ID = ?";

    private static final String DELETE_SQL = "DELETE FROM [TABLENAME] WHERE CD_ID = ?";

    /** Rows sent in one batch at most. */
    private static final int BATCH_SIZE = 500;

    private final Connection connection;

    private final String mdTableName;

    private final boolean oracle;

    private final boolean batch;

    private PreparedStatement insertStatement;

    private PreparedStatement updateStatement;

    private int batchCount;

    /**
     * @param connection connection
     * @param mdTableName name of the descriptor table
     * @param oracle true for Oracle, whose BLOB column is written as a stream
     * @param batch whether inserts are sent in batches
     */
    public SqlStructureCollectionMdData(Connection connection, String mdTableName, boolean oracle, boolean batch) {
        this.connection = connection;
        this.mdTableName = mdTableName;
        this.oracle = oracle;
        this.batch = batch;
    }

    @Override
    public void insertMdData(int id, byte[] data) throws SQLException {
        // Null data inserts no row at all. In updateMdData, by contrast, null data deletes the
        // row.
        if (data == null) {
            return;
        }
        if (insertStatement == null) {
            insertStatement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    connection, INSERT_SQL, mdTableName);
        }
        insertStatement.setInt(1, id);
        setData(insertStatement, 2, data);
        if (batch) {
            insertStatement.addBatch();
            // The pending batch is sent once it reaches BATCH_SIZE rows, so it never holds more
            // than 500 inserts.
            if (++batchCount >= BATCH_SIZE) {
                flush();
            }
        } else {
            insertStatement.executeUpdate();
        }
    }

    @Override
    public void updateMdData(int id, byte[] data) throws SQLException {
        // Pending inserts are sent first so that the update or delete below sees rows queued
        // earlier for the same id.
        flush();
        if (data == null) {
            try (PreparedStatement delete = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    connection, DELETE_SQL, mdTableName)) {
                delete.setInt(1, id);
                delete.executeUpdate();
            }
            return;
        }
        if (updateStatement == null) {
            updateStatement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    connection, UPDATE_SQL, mdTableName);
        }
        setData(updateStatement, 1, data);
        updateStatement.setInt(2, id);
        // Zero updated rows means there is no row for this id yet. The row is inserted instead,
        // and the flush runs that insert at once even in batch mode.
        if (updateStatement.executeUpdate() == 0) {
            insertMdData(id, data);
            flush();
        }
    }

    @Override
    public void flush() throws SQLException {
        // batchCount is raised only after insertStatement is prepared, so insertStatement is
        // non-null here.
        if (batchCount > 0) {
            batchCount = 0;
            insertStatement.executeBatch();
            insertStatement.clearBatch();
        }
    }

    @Override
    public void close() throws SQLException {
        // The nested finally blocks close and clear both statements even when the flush or the
        // first close throws. Nulling them makes a later call prepare them again.
        try {
            flush();
        } finally {
            try {
                if (insertStatement != null) {
                    insertStatement.close();
                }
            } finally {
                insertStatement = null;
                if (updateStatement != null) {
                    updateStatement.close();
                }
                updateStatement = null;
            }
        }
    }

    private void setData(PreparedStatement statement, int index, byte[] data) throws SQLException {
        if (oracle) {
            // On Oracle the BLOB is bound as a stream of known length instead of a byte array.
            statement.setBinaryStream(index, new ByteArrayInputStream(data), data.length);
        } else {
            statement.setBytes(index, data);
        }
    }
}
