/*
 * Passes a fixed vendor name and the chosen product's label, optionally joined with extra text, to
 * the shared LicenseHandler instance.
 */
package beldetia.util;

import beldetia.license.LicenseHandler;

public class JChemLicenseUtil {

    /**
     * Contains the possible values that are meaningful for the hosting software - JChem product - combination.
     */
    public enum JChemProduct {
        JCHEM_BASE("JChem Base"),
        JCHEM_BASE_CLI("JChem Base CLI"),
        JOC("JChem Oracle Cartridge"),
        JPC("JChem Postgres Cartridge"),
        CHORAL("JChem Choral Cartridge");

        public final String label;

        JChemProduct(String label) {
            this.label = label;
        }
    }

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * methods.
     */
    private JChemLicenseUtil() {

    }

    public static void setLiceseInformation(JChemProduct product) {
        LicenseHandler.getInstance().trySettingSoftwareInformation("Beldetia", product.label);
    }

    /**
     * For example, JOC with "x" sends "JChem Oracle Cartridge - x".
     */
    public static void setLiceseInformation(JChemProduct product, String extraInfo) {
        LicenseHandler.getInstance().trySettingSoftwareInformation("Beldetia", product.label + " - " + extraInfo);
    }
}
