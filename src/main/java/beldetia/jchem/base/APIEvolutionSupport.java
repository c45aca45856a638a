package beldetia.jchem.base;

import beldetia.jchem.base.storage.PersistenceException;

import java.sql.SQLException;

/**
 * Keeps the older API working on top of the persistence layer: methods that have always thrown
 * {@link SQLException} report persistence failures as SQLException.
 */
public final class APIEvolutionSupport {

    private APIEvolutionSupport() {
    }

    /**
     * Throws the failure as an SQLException: its SQLException cause itself, if it has one, or an
     * SQLException wrapping it.
     *
     * @param e the persistence failure
     * @param <T> the return type expected by the caller, so the call can stand in a return
     *        statement
     * @return never returns
     * @throws SQLException always
     */
    public static <T> T throwSQLException(PersistenceException e) throws SQLException {
        // Rethrowing the cause itself keeps its SQLState and vendor error code for callers that
        // inspect them.
        if (e.getCause() instanceof SQLException) {
            throw (SQLException) e.getCause();
        }
        // Otherwise the persistence failure is kept as the cause of the new exception.
        throw new SQLException(e.getMessage(), e);
    }
}
