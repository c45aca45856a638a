package beldetia.jchem.base.persist;

import java.nio.charset.StandardCharsets;

/**
 * Converts between text and the bytes it is stored as (UTF-8).
 */
public final class ByteArrayConverterUtil {

    private ByteArrayConverterUtil() {
    }

    /**
     * @param text text, may be null
     * @return its UTF-8 bytes, or null for null
     */
    public static byte[] convertToByteArray(String text) {
        // A fixed charset keeps the stored bytes independent of the platform default.
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param bytes UTF-8 bytes, may be null
     * @return the text, or null for null
     */
    public static String convertToString(byte[] bytes) {
        // Byte sequences that are not valid UTF-8 become replacement characters rather than an
        // error.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
