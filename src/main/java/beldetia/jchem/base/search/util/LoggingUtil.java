package beldetia.jchem.base.search.util;

/**
 * Helpers for log messages of the search.
 */
public class LoggingUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private LoggingUtil() {
    }

    /**
     * @return the bytes as upper-case hexadecimal digits, two per byte (e.g. {1, -1} gives
     *         "01FF"); "null" for null
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps a negative byte to 0..255, e.g. -1 becomes 255, which gives "FF".
            // Without it, -1 >>> 4 would be a huge int and index past HEX_DIGITS.
            int value = bytes[i] & 0xFF;
            chars[2 * i] = HEX_DIGITS[value >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }
}
