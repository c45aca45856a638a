/*
 * Reads the values of a given set of columns from one row of the structure table, identified by
 * cd_id. The SELECT statement is built and prepared once, on the first getCtValues call. After
 * that it is reused, with a new cd_id bound each time, and close releases it if it was ever
 * created.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the values of the substituted autocalculated columns of a structure row by cd_id.
 */
public class SqlAutocalcCtValueFilter implements AutocalcCtValueFilter {

    private static final Logger logger = Logger.getLogger(SqlAutocalcCtValueFilter.class.getName());

    private final Connection connection;
    private final String structureTable;
    /**
     * Names of the selected columns; getCtValues returns their values in this same order.
     */
    private final String[] substitutedCtColumns;

    /**
     * Created lazily by getReaderPstmt and shared by all getCtValues calls.
     */
    private PreparedStatement _rowReaderPreparedStatement = null;

    public SqlAutocalcCtValueFilter(Connection connection,
            String structureTable,
            String[] substitutedCtColumns) {
        this.connection = connection;
        this.structureTable = structureTable;
        this.substitutedCtColumns = substitutedCtColumns;
    }

    /**
     * Names are written as bracketed placeholders and registered in parameters: each column maps
     * to itself and TABLENAME maps to the structure table, for SqlInjectionSafe to resolve when
     * preparing. With columns a and b, the text is SELECT [a],[b] FROM [TABLENAME] WHERE cd_id=?.
     */
    private String getRowReaderSQL(Map<String, String> parameters) throws SQLException {
        
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        
        if (substitutedCtColumns != null) {            
            for (int i = 0; i<substitutedCtColumns.length; i++) {
                parameters.put(substitutedCtColumns[i], substitutedCtColumns[i]);
                if (i>0) sql.append(",");
                sql.append("["+substitutedCtColumns[i]+"]");
            }
        }        

        parameters.put("TABLENAME", structureTable);
        sql.append(" FROM [TABLENAME] WHERE cd_id=?");
        
        String rowReaderSQL = sql.toString();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("rowReaderSQL at init: " + rowReaderSQL);
        }
        return rowReaderSQL;
    }

    private PreparedStatement getReaderPstmt() throws SQLException {
        if (_rowReaderPreparedStatement == null) {
            Map<String, String> parameters = new HashMap<>();
            String rowReaderSQL = getRowReaderSQL(parameters);
            _rowReaderPreparedStatement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, rowReaderSQL, parameters);
        }
        return _rowReaderPreparedStatement;
    }

    @Override
    public List<Object> getCtValues(int cdId) throws PersistenceException {
        try {
            List<Object> l = new ArrayList<>();
            PreparedStatement pstmt = getReaderPstmt();
            // Rebinding the single parameter lets the cached statement serve any cd_id.
            pstmt.setInt(1, cdId);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Only the first row is read, and an unknown cd_id yields an empty list rather
                // than null or an error.
                boolean found = rs.next();
                if (found) {
                    for (int x = 0; x < substitutedCtColumns.length; x++) {
                        // JDBC columns are 1-based, so the column at array position x is result
                        // column x + 1.
                        l.add(rs.getObject(x + 1));
                    }
                }
                return l;
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }

    @Override
    public void close() throws PersistenceException {
        // the statement is created lazily, so it may not exist yet
        if (_rowReaderPreparedStatement == null) {
            return;
        }
        try {
        _rowReaderPreparedStatement.close();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
}
