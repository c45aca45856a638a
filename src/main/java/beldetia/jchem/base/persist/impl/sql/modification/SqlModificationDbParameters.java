package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database a modification statement is made for.
 */
public interface SqlModificationDbParameters {

    /** @return the connection to prepare the statement on */
    Connection getConnection();

    /** @return the SQL expression of the current time in this database */
    String getTimestamp();

    /** @return true for Microsoft Access */
    boolean isDbAccess();

    /** @return true for Microsoft SQL Server */
    boolean isDbMsSqlServer();

    /** @return true for Oracle */
    boolean isDbOracle();

    /** @return true if the database runs in Oracle compatibility mode */
    boolean isDbOracleCompatibilityMode() throws SQLException;

    /** @return true for PostgreSQL */
    boolean isDbPostGreSQL();
}
