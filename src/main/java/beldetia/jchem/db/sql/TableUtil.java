package beldetia.jchem.db.sql;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TableUtil {

    /**
     * An empty table makes MAX return one row holding NULL, which the method reports as empty.
     */
    private static final String EMPTY_TABLE_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";
    /**
     * The condition is never true, so the query reads no rows but still fails if the table is
     * missing.
     */
    private static final String TABLE_EXISTS_SQL = "SELECT * FROM [TABLENAME] WHERE 1 = 2";
    
    /**
     * This method tells whether the table is empty or not.
     * 
     * @param con the database connection.
     * @param tableName the table name.
     * @return true if the table is empty.
     * @throws SQLException in case of SQL error.
     */
    public static boolean isTableEmpty(
            Connection con, 
            String tableName)
            throws SQLException {
        boolean isEmpty = true;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, EMPTY_TABLE_SQL, tableName);
             ResultSet rs = stmt.executeQuery()
            ){
            boolean b = rs.next(); 
            if (b) {
                Object x = rs.getObject(1);
                if (x != null) {
                    try {
                        // MAX(cd_id) may come back as a decimal or floating type, so an integer
                        // parse can fail; the float parse covers that case.
                        int i = Integer.parseInt(x.toString());
                        // Only a positive maximum counts as non-empty; rows with cd_id of zero or
                        // less still give true.
                        if (i > 0) {
                            isEmpty = false;    
                        }        
                    } catch (NumberFormatException exx) {
                        float y = Float.parseFloat(x.toString());
                        if (y > 0.0F) {
                            isEmpty = false;
                        }
                    }
                             
                }  
            }
        } 
        
        return isEmpty;
    }
    
    /**
     * This method tells whether the table exists or not.
     * 
     * @param con the database connection.
     * @param tableName the table name.
     * @return true if the table exists.
     */
    public static boolean isTableExists(
            Connection con, 
            String tableName) throws SQLException {
               
        try {
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    con, TABLE_EXISTS_SQL, tableName)) {
                // Only whether execution throws matters; the result set is not read.
                stmt.executeQuery();
            }
        } catch (SQLException e) {
            // Any SQL error, not only a missing table, is reported as not existing.
            return false;
        }        
        
        return true;
    }
    
    
}
