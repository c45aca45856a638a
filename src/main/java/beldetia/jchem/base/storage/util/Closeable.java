package beldetia.jchem.base.storage.util;

import java.sql.SQLException;

/**
 * A database resource (e.g. a statement) released together with the result it produced.
 */
@FunctionalInterface
public interface Closeable {

    /**
     * Releases the resource.
     */
    void close() throws SQLException;
}
