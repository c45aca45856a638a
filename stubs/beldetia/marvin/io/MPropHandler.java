/*
 * Stand-in for the chemistry toolkit's property conversion (not part of this program).
 */
package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Property values of molecules as strings.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /**
     * @return the property as a string, or null if it is not set; "informat" gives the format
     *         the molecule was read in unless a property of that name is set
     */
    public static String getPropertyString(Molecule m, String key) {
        String value = m.getProperty(key);
        if (value == null && "informat".equals(key)) {
            return m.getInputFormat();
        }
        return value;
    }
}
