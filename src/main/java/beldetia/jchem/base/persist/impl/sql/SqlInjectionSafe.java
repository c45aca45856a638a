package beldetia.jchem.base.persist.impl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

/**
 * Prepares SQL statements from templates whose identifiers (table, column, sequence names, type
 * names) are written as {@code [NAME]} placeholders, since identifiers cannot be statement
 * parameters. Each value is checked before it is put in place: it may not hold anything that ends
 * the identifier and starts other SQL (quotes, statement separators, comments). Values go into the
 * statements as {@code ?} parameters.
 */
public enum SqlInjectionSafe {

    INSTANCE;

    /** The placeholder filled by the single-name methods. */
    private static final String TABLENAME = "TABLENAME";

    /**
     * Prepares a template without placeholders.
     *
     * @param con connection
     * @param sql the statement
     * @return the prepared statement
     */
    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql)
            throws SQLException {
        // The text still goes through fill: with no values, every bracket is left as written.
        return con.prepareStatement(fill(sql, Collections.<String, String>emptyMap()));
    }

    /**
     * Prepares a template whose {@code [TABLENAME]} placeholders stand for the given table.
     *
     * @param con connection
     * @param sql the template
     * @param tableName the table name
     * @return the prepared statement
     */
    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql, String tableName)
            throws SQLException {
        return con.prepareStatement(fill(sql, Collections.singletonMap(TABLENAME, tableName)));
    }

    /**
     * Prepares a template, filling its placeholders.
     *
     * @param con connection
     * @param sql the template
     * @param parameters value of each placeholder by name (without the brackets)
     * @return the prepared statement
     */
    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql,
            Map<String, String> parameters) throws SQLException {
        return con.prepareStatement(fill(sql, parameters));
    }

    /**
     * Fills the placeholders of a template and runs the statement.
     *
     * @param con connection
     * @param sql the template
     * @param parameters value of each placeholder by name (without the brackets)
     * @return true if the statement gave a result set
     */
    public boolean runStatementSqlInjectionSafe(Connection con, String sql, Map<String, String> parameters)
            throws SQLException {
        // The statement is closed on return, so only the execute result leaves this method.
        try (PreparedStatement stmt = createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            return stmt.execute();
        }
    }

    /**
     * Puts the checked values in place of their placeholders. Bracketed text with no value given is
     * left as it is.
     */
    private static String fill(String sql, Map<String, String> parameters) throws SQLException {
        if (sql == null) {
            throw new SQLException("No SQL statement given");
        }
        StringBuilder sb = new StringBuilder(sql.length() + 32);
        int pos = 0;
        while (pos < sql.length()) {
            int open = sql.indexOf('[', pos);
            int close = open < 0 ? -1 : sql.indexOf(']', open + 1);
            // An unmatched '[' ends the scan, and the rest is copied unchanged.
            if (open < 0 || close < 0) {
                sb.append(sql, pos, sql.length());
                break;
            }
            // Example: "DROP TABLE [TABLENAME]" with TABLENAME mapped to "T1" gives "DROP TABLE
            // T1".
            String name = sql.substring(open + 1, close);
            sb.append(sql, pos, open);
            // A key mapped to null counts as given and fails the check.
            if (parameters.containsKey(name)) {
                sb.append(check(name, parameters.get(name)));
            } else {
                // Unknown names keep their brackets and are not checked.
                sb.append(sql, open, close + 1);
            }
            // Scanning resumes after the bracket, so brackets inside an inserted value are not
            // filled again.
            pos = close + 1;
        }
        return sb.toString();
    }

    /**
     * @return the value, if it cannot break out of the identifier it stands for
     * @throws SQLException if it can
     */
    private static String check(String name, String value) throws SQLException {
        // A blank value would leave an empty identifier in the statement.
        if (value == null || value.trim().isEmpty()) {
            throw new SQLException("No value given for [" + name + "]");
        }
        // Comment markers are refused for every name, so the '-' allowed below cannot form "--".
        if (value.contains("--") || value.contains("/*") || value.contains("*/")) {
            throw new SQLException("Invalid value for [" + name + "]: " + value);
        }
        // Type names, constraints and extra column definitions ("VARCHAR(200)", "NOT NULL",
        // ", name VARCHAR(200)") may hold spaces, parentheses, commas and signs; identifiers may not.
        boolean typeOrValue = name.contains("TYPE") || name.contains("CONSTRAINT") || name.startsWith("EXTRACOL_")
                || name.equals("STARTWITH")
                || name.equals("LENGTH") || name.equals("INITIAL_CAPACITY");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The '.' admits qualified names such as "SCHEMA.TABLE".
            boolean allowed = Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.'
                    || c == '"' || c == '`'
                    || typeOrValue && (c == ' ' || c == '(' || c == ')' || c == ',' || c == '-');
            if (!allowed) {
                throw new SQLException("Invalid character '" + c + "' in the value for [" + name + "]: " + value);
            }
        }
        return value;
    }
}
