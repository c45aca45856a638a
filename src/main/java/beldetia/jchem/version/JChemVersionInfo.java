package beldetia.jchem.version;

import com.beldetia.version.VersionInfo;

/**
 * Version information of the program's table layout.
 */
public final class JChemVersionInfo {

    /** The table layout version this program writes (1.0.0). */
    private static final int TABLE_VERSION = 10000;

    private JChemVersionInfo() {
    }

    /**
     * @return the version of the table layout this program creates and reads
     */
    public static int getJChemTableVersion() {
        // 10000 is 1 * 10000 + 0 * 100 + 0, the number TableVersion reads "1.0.0" into.
        return TABLE_VERSION;
    }

    /**
     * @return the program version
     */
    public static String getVersion() {
        return VersionInfo.getVersion();
    }
}
