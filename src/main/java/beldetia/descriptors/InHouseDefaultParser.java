package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Base of the parsers of the text output of the descriptor programs: lines of integers separated
 * by whitespace, read from standard input.
 */
public abstract class InHouseDefaultParser {

    /**
     * The input; standard input.
     */
    protected BufferedReader b = new BufferedReader(new InputStreamReader(System.in));
    /**
     * The line read last, or null.
     */
    protected String lastLine = null;

    /**
     * Writes integers separated by single spaces.
     *
     * @param values the integers
     * @return the text, e.g. <code>1 -2 3</code>
     */
    public static String intArray2String(int[] values) {
        // An empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Reads integers separated by whitespace.
     *
     * @param s the text
     * @return the integers
     * @throws ParseException if a token is not an integer
     */
    public int[] string2IntArray(String s) throws ParseException {
        // Empty or blank text gives an empty array.
        StringTokenizer st = new StringTokenizer(s);
        int[] values = new int[st.countTokens()];
        for (int i = 0; i < values.length; i++) {
            String t = st.nextToken();
            try {
                // Parsed as a long and cast, keeping the low 32 bits, so 4294967295 reads as -1.
                // Tokens outside the long range throw ParseException.
                values[i] = (int) Long.parseLong(t);
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid integer: " + t, i);
            }
        }
        return values;
    }
}
