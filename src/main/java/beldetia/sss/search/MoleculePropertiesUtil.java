package beldetia.sss.search;

import java.util.Locale;

/**
 * Helpers for molecule properties and formats used in search.
 */
public final class MoleculePropertiesUtil {

    private MoleculePropertiesUtil() {
    }

    /**
     * Daylight formats (SMILES, SMARTS and their extended forms) hold one structure a line.
     *
     * @param format a format name, optionally followed by ":options"
     * @return true for a Daylight format
     */
    public static boolean isDaylightFormat(String format) {
        if (format == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String f = format.toLowerCase(Locale.ROOT);
        int colon = f.indexOf(':');
        if (colon >= 0) {
            // Format options are dropped, e.g. "smiles:u" is tested as "smiles". The endsWith
            // tests also accept "cxsmiles" and "cxsmarts".
            f = f.substring(0, colon);
        }
        return f.equals("smi") || f.endsWith("smiles") || f.endsWith("smarts") || f.equals("cxsmi") || f.equals("sma");
    }
}
