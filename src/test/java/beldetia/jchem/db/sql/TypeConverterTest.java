/*
 * Checks how TypeConverter picks a database-specific type name for each JDBC type code from the
 * database's own type list. The connection is built from dynamic proxies that serve nothing but
 * that list.
 */
package beldetia.jchem.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class TypeConverterTest {

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(TypeConverterTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** A connection whose type list holds the given code and name pairs, in this order. */
    private static Connection typeList(Object... codesAndNames) {
        // The index starts at -2 so the first next() moves it to 0. Each call advances by one code
        // and name pair and turns false past the end: with 16 entries, the ninth call reaches 16.
        int[] row = {-2};
        ResultSet rs = proxy(ResultSet.class, (p, m, a) -> switch (m.getName()) {
            case "next" -> (row[0] += 2) < codesAndNames.length;
            case "getInt" -> codesAndNames[row[0]];
            case "getString" -> codesAndNames[row[0] + 1];
            default -> null;
        });
        // Every metadata method returns the same result set, and every connection method returns
        // this metadata, whichever one the converter calls.
        DatabaseMetaData md = proxy(DatabaseMetaData.class, (p, m, a) -> rs);
        return proxy(Connection.class, (p, m, a) -> md);
    }

    @Test
    void namesTheTypesOfTheDatabase() {
        // in the order PostgreSQL lists them
        TypeConverter tc = new TypeConverter(typeList(Types.BIT, "bool", Types.BINARY, "bytea",
                Types.INTEGER, "int4", Types.INTEGER, "serial", Types.SMALLINT, "int2",
                Types.VARCHAR, "name", Types.VARCHAR, "text", Types.VARCHAR, "varchar"));
        // The expected names show the converter does not just take the first match. VARCHAR gives
        // varchar although name and text come first, and BIT gives int2 rather than bool.
        // LONGVARBINARY, which is not listed, gives bytea. ARRAY, with nothing close to it, makes
        // the converter throw.
        assertEquals("varchar", tc.getLocalTypeByCode(Types.VARCHAR));
        assertEquals("int4", tc.getLocalTypeByCode(Types.INTEGER));
        assertEquals("int2", tc.getLocalTypeByCode(Types.BIT));
        assertEquals("bytea", tc.getLocalTypeByCode(Types.LONGVARBINARY));
        assertThrows(IllegalStateException.class, () -> tc.getLocalTypeByCode(Types.ARRAY));
    }
}
