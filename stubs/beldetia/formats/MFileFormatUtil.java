/*
 * Stand-in for the chemistry toolkit's format utilities (not part of this program).
 */
package beldetia.formats;

import java.io.File;

/**
 * Format names, and the "name{format:options}" notation of inputs.
 */
public final class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * @param fmt a format name, optionally followed by ":options"
     * @return the format, or null if unknown
     */
    public static MFileFormat getFormat(String fmt) {
        return fmt == null ? null : MFileFormat.of(splitFormatAndOptions(fmt)[0]);
    }

    /**
     * Formats that look alike in content are told apart by the file extension.
     *
     * @param fileName a file name
     * @return the format of the extension if the content alone does not tell it, else ""
     */
    public static String getUnguessableFormat(String fileName) {
        String lower = fileName.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".sma") || lower.endsWith(".smarts")) {
            return "smarts";
        }
        return "";
    }

    /**
     * @return true if the text names a URL or a file rather than holding a structure
     */
    public static boolean isURLOrFileName(String s) {
        if (s.matches("[a-zA-Z][a-zA-Z0-9+.-]+://.*") || new File(s).exists()) {
            return true;
        }
        int dot = s.lastIndexOf('.');
        return dot > 0 && getFormat(s.substring(dot + 1)) != null;
    }

    /**
     * Splits "name{format:options}".
     *
     * @return the name and the text in braces, the latter null if there are no braces
     */
    public static String[] splitFileAndOptions(String s) {
        if (s.endsWith("}")) {
            int open = s.lastIndexOf('{');
            if (open >= 0) {
                return new String[] {s.substring(0, open), s.substring(open + 1, s.length() - 1)};
            }
        }
        return new String[] {s, null};
    }

    /**
     * Splits "format:options".
     *
     * @return the format and the options, the latter null if there is no colon
     */
    public static String[] splitFormatAndOptions(String fmt) {
        int colon = fmt.indexOf(':');
        return colon < 0 ? new String[] {fmt, null} : new String[] {fmt.substring(0, colon), fmt.substring(colon + 1)};
    }
}
