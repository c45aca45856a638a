package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common state of the cache registration utilities: the connection, the property table, and
 * the cache registration table that the property table names.
 */
public class CacheRegistrationBase {

    /**
     * The property that holds the name of the cache registration table.
     */
    private static final String REGISTRATION_TABLE_PROPERTY = "cache.registration_table";

    /**
     * JDBC parameters can bind only values, not table names, so the table goes in as a separate
     * argument for the [TABLENAME] placeholder.
     */
    private static final String GET_PROPERTY_SQL = "SELECT prop_value FROM [TABLENAME] WHERE prop_name = ?";
    private static final String GET_REGISTRATIONS_SQL = "SELECT cache_id FROM [TABLENAME]";

    /**
     * The connection the registration is read and written through.
     */
    protected final Connection con;

    /**
     * The property table of the database.
     */
    protected final String propertyTable;

    /**
     * The cache registration table, as named in the property table; null if the property table
     * names none.
     */
    protected final String cacheTable;

    /**
     * @param con the connection
     * @param propertyTable the property table
     * @throws SQLException if the property table can not be read
     */
    public CacheRegistrationBase(Connection con, String propertyTable) throws SQLException {
        this.con = con;
        this.propertyTable = propertyTable;
        // Read once, in the constructor. The table name is fixed for the life of this object, so a
        // later change of the property is not seen.
        this.cacheTable = readRegistrationTableName();
    }

    private String readRegistrationTableName() throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_PROPERTY_SQL, propertyTable)) {
            stmt.setString(1, REGISTRATION_TABLE_PROPERTY);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is read. No row gives null, which
                // getCacheRegistrationInfos treats as having no registrations.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * @return one entry for each row of the cache registration table; an empty list if there is
     *         no registration table
     * @throws SQLException if the table can not be read
     */
    public List<CacheRegistrationInfo> getCacheRegistrationInfos() throws SQLException {
        List<CacheRegistrationInfo> infos = new ArrayList<>();
        // A new list is returned even when there is no table, so callers may add to the result.
        if (cacheTable == null) {
            return infos;
        }
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_REGISTRATIONS_SQL, cacheTable)) {
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // A SQL NULL cache_id gives an entry whose id is null.
                    infos.add(new CacheRegistrationInfo(rs.getString(1)));
                }
            }
        }
        return infos;
    }
}
