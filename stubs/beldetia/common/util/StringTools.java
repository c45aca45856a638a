/*
 * Stand-in for the common library's string helpers (not part of this program).
 */
package beldetia.common.util;

/**
 * Static string helpers.
 */
public final class StringTools {

    private StringTools() {
    }

    /**
     * Converts Windows ("\r\n") and old Mac ("\r") line endings to "\n".
     *
     * @param s a string (may be null)
     * @return the string with Unix line endings, or null for null
     */
    public static String convertToUnixStyle(String s) {
        return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * @param s a string (may be null)
     * @return whether the string is null, empty or only white space
     */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().isBlank();
    }

    /**
     * @param s a string (may be null)
     * @return whether the string is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
