package beldetia.util;

/**
 * Unchecked wrapper of a checked exception thrown inside a supplier, to be unwrapped by the
 * caller of the supplier.
 */
public class SupplierException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The checked exception is kept as the cause, so the caller can unwrap it with getCause() and
     * rethrow it.
     */
    public SupplierException(Exception cause) {
        super(cause);
    }
}
