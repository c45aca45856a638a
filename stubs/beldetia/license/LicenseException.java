/*
 * Stand-in for the licence library's exception (not part of this program): thrown when a licensed
 * feature is used. No licence is held, so every licence check ends with it.
 */
package beldetia.license;

/**
 * No valid licence for the requested product.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param product the product whose licence is missing
     * @param environment the licence environment of the caller (may be null)
     */
    public LicenseException(String product, String environment) {
        super("No valid license for " + product
                + (environment == null || environment.isEmpty() ? "" : " (environment: " + environment + ")"));
    }
}
