package beldetia.sss.search;

import beldetia.jchem.db.DatabaseSearchException;

/**
 * Signals a query feature that the chosen search does not support. It is a database search
 * error, so the callers of a database search get it as such.
 */
public class UnsupportedQueryException extends DatabaseSearchException {

    /**
     * Fixed so that serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept so the underlying failure reaches database search callers.
     */
    public UnsupportedQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
