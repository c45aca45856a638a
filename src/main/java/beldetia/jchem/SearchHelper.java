/*
 * Static helpers that parse single command-line arguments into values. Most of them take an
 * argument of the form "--name:value" or "--name=value": they measure the flag name's length,
 * check that the next character is ':' or '=' via isColonOrEqualSign, and read the value from the
 * rest. Bad values print an error to standard error and then throw. parseExpressionOptions instead
 * reads the argument after the flag, and currentFileName gives a printable name for an input.
 */
package beldetia.jchem;

import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.util.config.ConfigTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class SearchHelper {

	static boolean isColonOrEqualSign(char c) {
		return c == ':' || c == '=';
	}

    /**
     * Gives an input's name for messages; an index outside the list gives "", and an entry that is
     * neither String nor File gives a 1-based label, so index 2 yields "file 3".
     */
    static String currentFileName(List<Object> inFiles, int inFileIndex) {
        if (inFileIndex < 0 || inFileIndex >= inFiles.size()) {
            return "";
        }

        Object o = inFiles.get(inFileIndex);
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof File) {
            return ((File) o).getPath();
        } else {
            return "file " + (inFileIndex + 1);
        }
    }

	/**
	 * Expects s to start with "--maxResults" and go on for at least one more character;
	 * "--maxResults=50" returns 50, while "--maxResults=x" prints an error and rethrows the
	 * NumberFormatException.
	 */
	static int parseMaxResultsOption(String s) {
		int l = "--maxResults".length();
		char c = s.charAt(l);
		if (isColonOrEqualSign(c)) {
			try {
				return Integer.parseInt(s.substring(l + 1));
			} catch (NumberFormatException e) {
				System.err.println("error: wrong maxResults flag:" + s + "\nUse -h for help.");
				throw e;
			}
		} else {
			System.err.println("error: unknown flag:" + s + "\nUse -h for help.");
			throw new IllegalStateException("error: unknown flag:" + s);
		}
	}

	/**
	 * Only an explicit value of "N" (any case) turns optimization off; "--optimizeQueries:n" gives
	 * false, while any other value, or any character other than ':' or '=' after the name, gives
	 * true.
	 */
	static boolean parseOptimizeQueryOption(String s) {
		int l = "--optimizeQueries".length();
		char c = s.charAt(l);
		if (isColonOrEqualSign(c)) {
			if (s.substring(l + 1).equalsIgnoreCase("N")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps the value letter, in any case, to a code: "T" gives 0, "C" gives 1 and "A" gives 2; any
	 * other value, or a missing separator, throws IllegalStateException.
	 */
	static int parseDbAbsoluteStereoOption(String s) {
		int l = "--DBAbsoluteStereo".length();
		char c = s.charAt(l);
		if (isColonOrEqualSign(c)) {
			String s2 = s.substring(l + 1);
			if (s2.equalsIgnoreCase("T")) {
				return 0;
			} else if (s2.equalsIgnoreCase("C")) {
				return 1;
			} else if (s2.equalsIgnoreCase("A")) {
				return 2;
			} else {
				System.err.println("error: unknown DBAbsoluteStereo flag:" + s + "\nUse -h for help.");
				throw new IllegalStateException("error: unknown DBAbsoluteStereo flag:" + s);
			}
		} else {
			System.err.println("error: unknown DBAbsoluteStereo matching flag:" + s + "\nUse -h for help.");
			throw new IllegalStateException("error: unknown DBAbsoluteStereo matching flag:" + s);
		}
	}

	/**
	 * The length check lets a bare "--haltOnError" through to DEFAULT; a separator followed by y
	 * or n gives YES or NO, and any other value throws.
	 */
	static HaltOnErrorOption parseHaltOnErrorOption(String s) {
		int l = "--haltOnError".length();
		if (s.length() > l) {
			char c = s.charAt(l);
			if (isColonOrEqualSign(c)) {
				if (s.substring(l + 1).equalsIgnoreCase("y")) {
					return HaltOnErrorOption.YES;
				} else if (s.substring(l + 1).equalsIgnoreCase("n")) {
					return HaltOnErrorOption.NO;
				} else {
					System.err.println("error: unknown haltOnError flag:" + s + "\nUse -h for help.");
					throw new IllegalStateException("error: unknown haltOnError flag:" + s);
				}
			}
		}
		return HaltOnErrorOption.DEFAULT; // haltOnError is specified in command line without parameter
	}

	/**
	 * i is the index of the flag itself, so the expression has to be the next argument; if the
	 * flag is last, this throws.
	 */
	static String parseExpressionOptions(String[] args, int i) {
		if (i >= args.length - 1) {
			System.err.println("error: No expression is specified!");
			throw new IllegalStateException("error: No expression is specified!");
		}
		i++;
		String filter = args[i];		
		try {						
			// An argument that names an existing file is replaced by the file's contents;
			// otherwise the argument text is used as the expression.
			return (new File(filter).exists())
				? ConfigTools.getContent(new BufferedReader(new FileReader(filter)))
				: filter;				
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
