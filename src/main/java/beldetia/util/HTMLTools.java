package beldetia.util;

import beldetia.common.util.StringTools;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Implements some utility methods related to HTML handling.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated(forRemoval = true)
@PublicApi
public class HTMLTools
{
	private HTMLTools() {
	}

	/**
	 * Inserts a specified String before each newline character.
	 *
	 * @param input The input String.
	 * @param insertion The String to be inserted.
	 *
	 * @return The manipulated String with manipulation on the newline characters.
	 */
	public static String insertStringBeforeLineEnds(String input, String insertion)
	{
		String value = StringTools.convertToUnixStyle(input);
		// Line endings are first normalized to newline only, so a CRLF input like "a\r\nb" becomes
		// "a<br>\nb" with no stray carriage return.
		value = Pattern.compile("\n").matcher(value).replaceAll(insertion+"\n");
		return value;
	}


	/**
	 * Converts a String value to a value appropriate for JavaScript document.
	 *
	 * @param input The String to be manipulated.
	 *
	 * @return The String value appropriate for JavaScript document.
	 */
	public static String convertForJavaScript(String input) {
		String value = StringTools.convertToUnixStyle(input);
		// Backslashes are escaped first; doing it later would double the backslashes added by the
		// following replacements.
		value = value.replace("\\", "\\\\");
		value = value.replace("\n", "\\n");
		value = value.replace("\"", "\\\"");
		value = value.replace("'", "\\'");
		return value;
	}


	/**
	 * Converts a String to a form that can be used as the value
	 * of a parameter in an APPLET or OBJECT tag.<p>
	 * Every newline character (\n) is replaced by a
	 * backslash followed by a newline.
	 *
	 * @param input The String to be converted.
	 *
	 * @return The converted String that can be used as the value
	 * of a parameter.
	 */
	public static String convertForAppletParameter(String input)
	{
		String value = StringTools.convertToUnixStyle(input);
		value = value.replace("\n", "\\\n");
		return value;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String sqlExceptionToString(SQLException e) {
		StringBuilder msg = new StringBuilder("<p><font size=\"+1\">SQL error</font>\n");
		while(e != null) {
			String s = escapeHtml(e.getMessage());
			msg.append("<p>SQLState: "+e.getSQLState()+"<br>\n");
			msg.append("Message:  <font color=\"red\">"+s+"</font><br>\n");
			msg.append("Vendor:   "+e.getErrorCode()+"<br>\n");
			e = e.getNextException();
		}
		return msg.toString();
	}

	/**
	 * Returns the stack trace with a preceeding message in HTML-formatted
	 * String.
	 * @param e a <tt>Throwable</tt>
	 * @return a String containing error message and the stack trance of the <tt>Throwable</tt> in HTML format
	 */
	public static String exceptionToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		try {
			// Rethrowing lets the catch clauses pick the formatting by exception type;
			// SQLExceptions also list their chained next exceptions.
			throw e;
		} catch(SQLException sqlex) {
			sb.append(sqlExceptionToString(sqlex));
		} catch(Throwable ex) {
			sb.append("<p><font size=\"+1\">Error:</font>\n<p><font color=\"red\">"+escapeHtml(ex.getMessage())+"</font>");
		}
		sb.append("\n<p>");
		OutputStream os = new ByteArrayOutputStream();
		// auto-flush so the trace reaches the byte stream before it is read
		e.printStackTrace(new PrintWriter(os, true));
		String s = escapeHtml(os.toString());
		sb.append(HTMLTools.insertStringBeforeLineEnds(s, "<br>"));
		return sb.toString();
	}

	/**
	 * Generates a complete HTML document
	 * containing the specified string.
	 *
	 * @param text The text to be inserted into the HTML document.
	 *
	 * @return The text contained in an HTML document.
	 */
	public static String stringToPage(String text)
	{
		return "<html><body bgcolor=\"white\">"+text+"</body></html>";
	}

	/**
	 * Returns exception stack trace in a complete HTML document.
	 *
	 * @param e a <tt>Throwable</tt>.
	 * @see HTMLTools#exceptionToString
	 *
	 * @return the exception stack trace in a complete HTML document.
	 */
	public static String exceptionToPage(Throwable e)
	{
		return stringToPage(exceptionToString(e));
	}

	/**
	 * Returns a string representation of the given color.
	 *
	 * @param color The color object whose string representaion is needed.
	 *
	 * @return The String presentation of the input color.
	 */
	public static String getHTMLColorString(Color color) {
		if (color == null) {
			return null;
		}
		int c = color.getRed();
		// Packs the channels as 0xRRGGBB, so red 255, green 128, blue 0 gives 0xFF8000, printed as
		// "#ff8000".
		c *= 256;
		c += color.getGreen();
		c *= 256;
		c += color.getBlue();
		String s = Integer.toHexString(c);
		// Left-pads with zeros, so pure blue 0x0000FF becomes "0000ff" rather than "ff".
		while (s.length() < 6) {
			s = "0" + s;
		}
		return "#" + s;
	}


	/**
	 * Returns the <tt>Color</tt> object whose string representation is specified by the input String.
	 *
	 * The input is either a hash character followed by six hexadecimal digits, or one of the
	 * supported color names (case insensitive). Returns null for any other input.
	 *
	 * @param s A String representing a specific color.
	 *
	 * @return The Color object based on the input String.
	 */
	public static Color getColor(String s) {
		s = s.trim();
		s = s.toLowerCase();

		// Strings shorter than three characters cannot match any accepted form, so they are
		// rejected early; a null input throws on trim.
		if (s.length() < 3) {
			return null;
		}

		if (s.charAt(0) == '#') {
			// Only the full six-digit form is accepted, so "#fff" returns null.
			if (s.length() != 7) {
				return null;
			}
			int code = 0;
			try {
				code = Integer.parseInt(s.substring(1), 16);
			} catch (NumberFormatException e) {
				return null;
			}
			return new Color(code);
		}

		if (s.equals("black")) {
			return new Color(0x000000);
		}
		if (s.equals("white")) {
			return new Color(0xFFFFFF);
		}
		if (s.equals("red")) {
			return new Color(0xFF0000);
		}
		if (s.equals("yellow")) {
			return new Color(0xFFFF00);
		}
		if (s.equals("lime")) {
			return new Color(0x00FF00);
		}
		if (s.equals("aqua")) {
			return new Color(0x00FFFF);
		}
		if (s.equals("blue")) {
			return new Color(0x0000FF);
		}
		if (s.equals("fuchsia")) {
			return new Color(0xFF00FF);
		}
		if (s.equals("gray")) {
			return new Color(0x808080);
		}
		if (s.equals("silver")) {
			return new Color(0xC0C0C0);
		}
		if (s.equals("maroon")) {
			return new Color(0x800000);
		}
		if (s.equals("olive")) {
			return new Color(0x808000);
		}
		if (s.equals("green")) {
			return new Color(0x008000);
		}
		if (s.equals("teal")) {
			return new Color(0x008080);
		}
		if (s.equals("navy")) {
			return new Color(0x000080);
		}
		if (s.equals("purple")) {
			return new Color(0x800080);
		}
		if (s.equals("cyan")) {
			return Color.cyan;
		}
		if (s.equals("darkgray")) {
			return Color.darkGray;
		}
		if (s.equals("lightgray")) {
			return Color.lightGray;
		}
		if (s.equals("magenta")) {
			return Color.magenta;
		}
		if (s.equals("orange")) {
			return Color.orange;
		}
		if (s.equals("pink")) {
			return Color.pink;
		}
		if (s.equals("brown")) {
			return new Color(0x5C3317);
		}
		if (s.equals("darkgreen")) {
			return new Color(0x006400);
		}

		return null;
	}
}
