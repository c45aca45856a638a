package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseOptions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between JDBC type codes ({@link Types}), the type names of the database in use,
 * and Java values.
 */
public class TypeConverter {

    /**
     * JDBC types to try, in order, when the database has no type of the asked code.
     */
    private static final Map<Integer, int[]> SUBSTITUTES = new HashMap<>();

    static {
        // Each list is tried in order and the first type the database has wins. Substitutes are
        // not looked up again for their own substitutes.
        SUBSTITUTES.put(Types.BLOB, new int[] {Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY});
        SUBSTITUTES.put(Types.LONGVARBINARY, new int[] {Types.BLOB, Types.VARBINARY, Types.BINARY});
        SUBSTITUTES.put(Types.CLOB, new int[] {Types.LONGVARCHAR, Types.VARCHAR});
        SUBSTITUTES.put(Types.LONGVARCHAR, new int[] {Types.CLOB, Types.VARCHAR});
        SUBSTITUTES.put(Types.BOOLEAN, new int[] {Types.BIT, Types.SMALLINT, Types.INTEGER});
        SUBSTITUTES.put(Types.FLOAT, new int[] {Types.DOUBLE, Types.REAL});
        SUBSTITUTES.put(Types.DOUBLE, new int[] {Types.FLOAT, Types.REAL});
        SUBSTITUTES.put(Types.TINYINT, new int[] {Types.SMALLINT, Types.INTEGER});
        SUBSTITUTES.put(Types.BIGINT, new int[] {Types.NUMERIC, Types.DECIMAL});
    }

    /**
     * Flags (BIT) are written as 0 and 1, with "DEFAULT 0"; a small integer type takes these on
     * every database, while a boolean type does not, so it is asked for first.
     */
    private static final int[] FLAG_TYPES = {Types.SMALLINT, Types.BIT, Types.INTEGER};

    private final Connection con;

    /** Type names of the database by JDBC type code; filled on first use. */
    private Map<Integer, String> localTypes;

    /**
     * @param con the connection to the database whose type names are asked
     */
    public TypeConverter(Connection con) {
        this.con = con;
    }

    /**
     * Returns the name the database uses for a JDBC type, e.g. "BLOB" for {@link Types#BLOB}
     * on Derby. If the database has no type of that code, a type that can hold the same values
     * is named. Flags ({@link Types#BIT}) get a small integer type.
     *
     * @param sqlType the JDBC type code
     * @return the type name of the database
     * @throws IllegalStateException if the database has no suitable type or its metadata
     *         cannot be read
     */
    public String getLocalTypeByCode(int sqlType) {
        Map<Integer, String> types;
        try {
            types = getLocalTypes();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the types of the database: " + e.getMessage(), e);
        }
        String name = null;
        // BIT has no substitute list, so if none of the flag types exists the method throws.
        if (sqlType == Types.BIT) {
            for (int flagType : FLAG_TYPES) {
                name = types.get(flagType);
                if (name != null) {
                    break;
                }
            }
        } else {
            name = types.get(sqlType);
        }
        // Substitutes are consulted only when the exact code, or a flag type for BIT, is missing.
        if (name == null && SUBSTITUTES.containsKey(sqlType)) {
            for (int substitute : SUBSTITUTES.get(sqlType)) {
                name = types.get(substitute);
                if (name != null) {
                    break;
                }
            }
        }
        if (name == null) {
            throw new IllegalStateException("The database has no type for JDBC type code " + sqlType);
        }
        return name;
    }

    /**
     * The metadata is read once per converter, and concurrent first calls do not both read it.
     * Types created later are not seen.
     */
    private synchronized Map<Integer, String> getLocalTypes() throws SQLException {
        if (localTypes == null) {
            Map<Integer, String> types = new HashMap<>();
            DatabaseMetaData md = con.getMetaData();
            try (ResultSet rs = md.getTypeInfo()) {
                while (rs.next()) {
                    String name = rs.getString("TYPE_NAME");
                    int code = rs.getInt("DATA_TYPE");
                    // The first name given for a code is taken, unless a later one is the
                    // standard name of the code: PostgreSQL lists "name" and "text" before
                    // "varchar". Names with blanks (e.g. "LONG VARCHAR FOR BIT DATA") are
                    // taken as they are.
                    if (!types.containsKey(code) || isStandardName(code, name)) {
                        types.put(code, name);
                    }
                }
            }
            // The map is published only after a full read. If reading throws, nothing is cached
            // and the next call reads again.
            localTypes = types;
        }
        return localTypes;
    }

    private static boolean isStandardName(int sqlType, String name) {
        try {
            // JDBCType.valueOf throws for vendor codes outside the enum; such codes never have a
            // standard name. For Types.VARCHAR the standard name is "VARCHAR".
            return JDBCType.valueOf(sqlType).getName().equalsIgnoreCase(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Converts a value given as text into the Java type that fits a JDBC type. An empty text
     * gives <code>null</code>; types with no special handling keep the text.
     *
     * @param dbmsType the database type code (see DatabaseOptions), for database-specific
     *                 forms: on Access (4) the boolean values are -1 and 0
     * @param value the text, may be null
     * @param sqlType the JDBC type code
     * @return the value
     * @throws SQLException if the text is not a value of the type
     */
    public static Object convert(int dbmsType, String value, int sqlType) throws SQLException {
        if (value == null) {
            return null;
        }
        // Because of the trim, text made only of blanks counts as empty.
        String text = value.trim();
        // Character types keep empty text, while every other type turns it into null. The default
        // branch returns the untrimmed value, so character data keeps its blanks.
        if (text.length() == 0 && sqlType != Types.CHAR && sqlType != Types.VARCHAR
                && sqlType != Types.LONGVARCHAR && sqlType != Types.CLOB) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // There is no range check for the smaller types: "300" for TINYINT gives 300.
                    return Integer.valueOf(text);
                case Types.BIGINT:
                    return Long.valueOf(text);
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // JDBC FLOAT is double precision, so it is read like DOUBLE.
                    return Double.valueOf(text);
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(text);
                case Types.BIT:
                case Types.BOOLEAN:
                    return toBoolean(dbmsType, text);
                case Types.DATE:
                    // Date, Time and Timestamp take the JDBC escape forms, e.g. "2000-01-31",
                    // "13:05:00" and "2000-01-31 13:05:00".
                    return Date.valueOf(text);
                case Types.TIME:
                    return Time.valueOf(text);
                case Types.TIMESTAMP:
                    return Timestamp.valueOf(text);
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException and the date parse errors are both IllegalArgumentExceptions,
            // so every parse failure ends up here with the original text in the message.
            throw new SQLException("Cannot convert \"" + value + "\" to SQL type " + sqlType, e);
        }
    }

    private static Boolean toBoolean(int dbmsType, String text) {
        // "true" and "false" are matched in any case. "-1" is true only on Access, and any other
        // text, e.g. "yes", is rejected.
        if (text.equalsIgnoreCase("true") || text.equals("1") || (dbmsType == DatabaseOptions.ACCESS && text.equals("-1"))) {
            return Boolean.TRUE;
        }
        if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean: " + text);
    }
}
