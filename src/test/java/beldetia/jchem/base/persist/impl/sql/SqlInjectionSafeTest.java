/*
 * Checks how SqlInjectionSafe fills bracketed placeholders in SQL before preparing it on an
 * in-memory Derby connection. A mapped placeholder is replaced by its value, and an unmapped one
 * stays as literal text. A table name holding a statement separator, a quote, a comment opener, a
 * lone blank or extra words makes the call throw SQLException.
 */
package beldetia.jchem.base.persist.impl.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlInjectionSafeTest {

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:derby:memory:sqlInjectionSafe;create=true");
    }

    @Test
    void fillsCheckedNamesAndKeepsUnknownPlaceholders() throws SQLException {
        try (Connection con = connect();
                PreparedStatement st = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                        "VALUES ('[TABLENAME]', '[OTHER]')", Map.of("TABLENAME", "APP.tbl_1"));
                java.sql.ResultSet rs = st.executeQuery()) {
            // VALUES yields one row whose two columns show the SQL text after substitution.
            rs.next();
            assertEquals("APP.tbl_1", rs.getString(1));
            assertEquals("[OTHER]", rs.getString(2));
        }
    }

    @Test
    void refusesNamesThatLeaveTheIdentifier() throws SQLException {
        try (Connection con = connect()) {
            for (String bad : new String[] {"t;DROP TABLE x", "t'", "t--", "t/*", " ", "t UNION SELECT x FROM y"}) {
                assertThrows(SQLException.class, () -> SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, "VALUES ('[TABLENAME]')", bad), bad);
            }
        }
    }
}
