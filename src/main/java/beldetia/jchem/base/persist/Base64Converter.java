package beldetia.jchem.base.persist;

import java.util.Base64;

/**
 * Converts binary data to and from Base64 text, for binary values kept in text columns.
 */
public final class Base64Converter {

    private Base64Converter() {
    }

    /**
     * @param data binary data, may be null
     * @return the Base64 text, or null for null
     */
    public static String encode(byte[] data) {
        // The basic encoder writes no line breaks, so its output fits a single text value.
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other whitespace in the text are ignored.
     *
     * @param text Base64 text, may be null
     * @return the binary data, or null for null
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String text) {
        // The MIME decoder also accepts Base64 split into lines, not only the unbroken form encode
        // writes.
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }
}
