package beldetia.descriptors;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The default parser for parsing GenerateMD command line program output.
 */
public class GenerateMDParser extends InHouseDefaultParser {

    private static final Logger logger = Logger.getLogger(GenerateMDParser.class.getName());

    /**
     * Returns the next output line as integers, or null at end of input.
     */
    public int[] readLine() throws IOException, ParseException {
        lastLine = null;
        lastLine = b.readLine();
        // Compares the logger's own level only; a level inherited from a parent logger is null
        // here and does not trigger this.
        if (logger.getLevel() == Level.FINEST) {
            logger.finest("Line to be parsed from output: \n" + lastLine);
        }
        if (lastLine == null) {
            return null;
        } else {
            int[] ints = string2IntArray(cleanPipes(lastLine));

            return ints;
        }
    }

    /**
     * Clean up the input String from "|" chars, which is present in the GenerateMD output
     *
     * @param inputStr Line to be cleaned up
     * @return the trimmed input String with all pipes removed
     */
    public static String cleanPipes(String inputStr) {
        inputStr = inputStr.trim();
        // Unicode escape for the "|" character, written this way because a bare pipe is regex
        // alternation.
        String patternStr = "\\u007c";
        String replaceStr = "";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);
        // Trimmed again because removing a leading or trailing pipe can leave spaces at the ends.
        return matcher.replaceAll(replaceStr).trim();
    }
}
