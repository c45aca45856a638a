package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What is known of a structure file before its import: the format, as an int code, and the
 * names of the data fields its records carry.
 * <p>
 * Format codes: 1 mol, 2 sdf, 3 smiles, 5 rdf, 6 mrv, 7 rxn, 8 mol2, 9 inchi, 11 smarts,
 * 12 cxsmiles, 13 cxsmarts; -1 for an unknown format.
 */
public class FileInfo {

    /** Format names by code; null where no format has the code. */
    private static final String[] FORMAT_NAMES = {
        null, "mol", "sdf", "smiles", null, "rdf", "mrv", "rxn", "mol2", "inchi", null,
        "smarts", "cxsmiles", "cxsmarts"
    };

    private final int format;
    private final List<String> fieldNames;

    /**
     * @param format the format code
     * @param fieldNames the data field names, in the order they first appear
     */
    FileInfo(int format, List<String> fieldNames) {
        this.format = format;
        // A copy, so later changes to the caller's list do not show here; the returned list cannot
        // be changed.
        this.fieldNames = Collections.unmodifiableList(new ArrayList<>(fieldNames));
    }

    /**
     * @return the format code of the file
     */
    public int getFormat() {
        return format;
    }

    /**
     * @return the data field names, in the order they first appear in the file
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Gives the format code of a format name or of a file name with a known extension.
     * Format options after a colon ("mol:V3") and a ".gz" ending are ignored.
     *
     * @param name a format name (e.g. "sdf", "smi") or a file name (e.g. "out.sdf")
     * @return the format code, -1 if the format is not known
     */
    public static int getFormat(String name) {
        if (name == null) {
            return -1;
        }
        // Case and surrounding blanks are ignored, so " OUT.SDF " gives 2.
        String s = name.trim().toLowerCase(Locale.ROOT);
        // The .gz ending goes first, so "a.sdf.gz" leaves "a.sdf" and then "sdf".
        if (s.endsWith(".gz")) {
            s = s.substring(0, s.length() - 3);
        }
        // Only the text after the last dot counts; a name with no dot is taken as a format name.
        int dot = s.lastIndexOf('.');
        if (dot >= 0) {
            s = s.substring(dot + 1);
        }
        // Options are cut after the extension step, so "x.mol:V3" gives "mol" as well.
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(0, colon);
        }
        switch (s) {
            case "mol":
            case "mdl":
            case "molfile":
            case "csmol":
                return 1;
            case "sdf":
            case "sd":
                return 2;
            case "smiles":
            case "smi":
                return 3;
            case "rdf":
                return 5;
            case "mrv":
            // cml shares code 6 with mrv, so getFormatName(6) gives back "mrv", not "cml".
            case "cml":
                return 6;
            case "rxn":
                return 7;
            case "mol2":
                return 8;
            case "inchi":
                return 9;
            case "smarts":
            case "sma":
                return 11;
            case "cxsmiles":
            case "cxsmi":
                return 12;
            case "cxsmarts":
                return 13;
            default:
                return -1;
        }
    }

    /**
     * @param format a format code
     * @return the format name, or <code>null</code> for an unknown code
     */
    static String getFormatName(int format) {
        // Codes 0, 4 and 10, -1 and codes out of range all give null.
        return format > 0 && format < FORMAT_NAMES.length ? FORMAT_NAMES[format] : null;
    }

    /**
     * @param format a format code
     * @return true for the line formats, one structure a line: SMILES, SMARTS and their
     *         extended forms
     */
    public static boolean isSmilesFormat(int format) {
        return format == 3 || format == 11 || format == 12 || format == 13;
    }
}
