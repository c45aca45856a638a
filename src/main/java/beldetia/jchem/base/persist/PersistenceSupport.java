package beldetia.jchem.base.persist;

/**
 * Conversions of values kept in text columns.
 */
public final class PersistenceSupport {

    private static final char INT_SEPARATOR = ',';

    private PersistenceSupport() {
    }

    /**
     * Compares two validity timestamps of a table.
     *
     * @param s1 a timestamp, may be null
     * @param s2 a timestamp, may be null
     * @return true if both are null or both are equal apart from surrounding whitespace
     */
    public static boolean checkTimeStamp(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // True only when both are null; one null against a value is unequal.
            return s1 == s2;
        }
        return s1.trim().equals(s2.trim());
    }

    /**
     * @param values ints, may be null
     * @return the ints as comma separated decimal text, or null for null
     */
    public static String getStringFromIntArray(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // No spaces around separators: {3, -1, 7} gives "3,-1,7", and an empty array gives the
        // empty string.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(INT_SEPARATOR);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #getStringFromIntArray(int[])}.
     *
     * @param text comma separated decimal ints, may be null
     * @return the ints, or null for null
     * @throws NumberFormatException if the text holds something else
     */
    public static int[] getIntArrayFromString(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // Blank text is an empty array, so an empty array survives the round trip.
        if (trimmed.isEmpty()) {
            return new int[0];
        }
        // The comma is no regex metacharacter. Trailing empty parts are dropped ("1,2," gives
        // {1,2}), but an inner one ("1,,2") fails parsing.
        String[] parts = trimmed.split(String.valueOf(INT_SEPARATOR));
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }
}
