/*
 * Stand-in for the licence library's interface of licensed components (not part of this
 * program).
 */
package beldetia.license;

/**
 * A component whose use needs a licence.
 */
public interface Licensable {

    /**
     * @return whether a licence for this component is held
     */
    boolean isLicensed();

    /**
     * @param env the licence environment the component is used in
     */
    void setLicenseEnvironment(String env);
}
