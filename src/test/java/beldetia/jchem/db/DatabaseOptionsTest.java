/*
 * Maps database product names to DBMS type constants through DatabaseOptions.getDBMSType, using a
 * proxy DatabaseMetaData whose every method returns the given name. Derby, PostgreSQL, MySQL and
 * MariaDB, SQL Server, Oracle, HSQLDB (also HXSQL) and DB2 with a platform suffix are recognised.
 * An unknown product such as SQLite throws SQLException.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DatabaseOptionsTest {

    private static int type(String productName) throws SQLException {
        // Every proxied method returns productName, so a method with a non-String return type
        // would fail when its result is cast.
        DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(DatabaseOptionsTest.class.getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> productName);
        return DatabaseOptions.getDBMSType(md);
    }

    @Test
    void knowsDatabasesByProductName() throws SQLException {
        assertEquals(DatabaseOptions.DERBY, type("Apache Derby"));
        assertEquals(DatabaseOptions.POSTGRESQL, type("PostgreSQL"));
        assertEquals(DatabaseOptions.MYSQL, type("MySQL"));
        assertEquals(DatabaseOptions.MYSQL, type("MariaDB"));
        assertEquals(DatabaseOptions.MSSQLSERVER, type("Microsoft SQL Server"));
        assertEquals(DatabaseOptions.ORACLE, type("Oracle"));
        assertEquals(DatabaseOptions.HSQLDB, type("HSQL Database Engine"));
        assertEquals(DatabaseOptions.HSQLDB, type("HXSQL"));
        assertEquals(DatabaseOptions.DB2, type("DB2/LINUXX8664"));
        assertThrows(SQLException.class, () -> type("SQLite"));
    }
}
