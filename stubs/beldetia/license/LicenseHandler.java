/*
 * Stand-in for the licence library's licence manager (not part of this program). No licence is
 * held and none can be made: isLicensed always answers false and checkLicense always throws
 * LicenseException.
 */
package beldetia.license;

/**
 * The licence manager singleton.
 */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private String software;

    private LicenseHandler() {
    }

    /**
     * @return the single instance
     */
    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * No licence is held.
     *
     * @param product the product
     * @param environment the licence environment
     * @return false, always
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /**
     * No licence is held.
     *
     * @param product the product
     * @param environment the licence environment
     * @throws LicenseException always
     */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException(product, environment);
    }

    /**
     * @return whether the hosting software has been named
     */
    public synchronized boolean isSoftwareInformationSet() {
        return software != null;
    }

    /**
     * Names the hosting software; this stand-in only notes that it has been named.
     *
     * @param vendor the vendor
     * @param software the software
     */
    public synchronized void setSoftwareInformation(String vendor, String software) {
        this.software = software;
    }

    /**
     * Names the hosting software unless it has been named already.
     *
     * @param vendor the vendor
     * @param software the software
     */
    public synchronized void trySettingSoftwareInformation(String vendor, String software) {
        if (this.software == null) {
            setSoftwareInformation(vendor, software);
        }
    }
}
