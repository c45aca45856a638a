package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.standardizer.Standardizer;
import beldetia.util.config.ConfigTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the command-line search tools: parses the options shared by them (search type,
 * matching options, standardization, error handling) and leaves the rest to the tool.
 * <p>
 * {@link #setParameters(String[])} reads the shared options, applies them to the search options
 * of the tool and returns the arguments without the ones it consumed (the search type, matching
 * and error handling options). The standardization options ({@code -S}, {@code --standardize},
 * {@code -d}) and {@code -g} are read but left in place for the tool to skip.
 * <p>
 * Search types of {@code -t:<type>}:
 * <ul>
 * <li>{@code s}: substructure ({@link SearchConstants#SUBSTRUCTURE}, the default)</li>
 * <li>{@code f}: full structure ({@link SearchConstants#FULL})</li>
 * <li>{@code ff}: full fragment ({@link SearchConstants#FULL_FRAGMENT})</li>
 * <li>{@code d}: duplicate ({@link SearchConstants#DUPLICATE})</li>
 * <li>{@code i[:threshold]}: similarity ({@link SearchConstants#SIMILARITY}) with a
 * dissimilarity threshold</li>
 * <li>{@code u}: superstructure ({@link SearchConstants#SUPERSTRUCTURE})</li>
 * <li>{@code c}: count the substructure hits ({@link #COUNT}; the options search substructures)</li>
 * </ul>
 */
public abstract class SearchCliBase {

    /** The line separator of the platform. */
    public static final String LINE_SEP = System.lineSeparator();

    /** The search type of hit counting ({@code -t:c}). */
    public static final int COUNT = 100;

    /** The dissimilarity threshold of similarity search when none is given. */
    public static final double DEFAULT_DISSIMILARITY_THRESHOLD = JChemSearchOptions.DEFAULT_DISSIMILARITY_THRESHOLD;

    /** Help of the absolute stereo option of database search. */
    protected static String absoluteStereoDBIncludedHelp =
            "--DBAbsoluteStereo:T/C/A        absolute stereo handling of database targets." + LINE_SEP
            + "      Values:" + LINE_SEP
            + "        T   Default: as set for the table." + LINE_SEP
            + "        C   chiral flag of the target decides." + LINE_SEP
            + "        A   every target is taken as absolute stereo.";

    /** Help of the matching options. */
    protected static String searchOptionsHelp =
            "--tautomer[:y/n]               tautomer search. Default is n." + LINE_SEP
            + "--exactQueryAtomMatching[:y/n] query atoms match only the same query atoms." + LINE_SEP
            + "                               Default is n." + LINE_SEP
            + "--exactBondMatching[:y/n]      query bonds match only the same bond type." + LINE_SEP
            + "                               Default is n." + LINE_SEP
            + "--vagueBond:<0-3>              vague bond level: 0 strict (default)," + LINE_SEP
            + "                               1 single/aromatic, 2 any order with" + LINE_SEP
            + "                               hybridization check, 3 any order." + LINE_SEP
            + "--implicitHMatching:y/n/i      implicit hydrogens of the query: y match" + LINE_SEP
            + "                               (default), n must be equal, i ignored." + LINE_SEP
            + "--stereoModel:d/g/l            stereo model: d default, g global, l local.";

    /** The dissimilarity threshold of similarity search. */
    protected double dissimilarityThreshold = DEFAULT_DISSIMILARITY_THRESHOLD;

    /** True to go on with the next structure after an error ({@code -g}). */
    protected boolean ignoreError = false;

    /** The search type, see {@link SearchConstants}, or {@link #COUNT}. */
    protected int searchType = SearchConstants.SUBSTRUCTURE;

    /** True if the search type was given on the command line. */
    protected boolean searchTypeSet = false;

    /** The standardizer of the targets, or null for none. */
    protected Standardizer targetStandardizer = null;

    /** @return the search options of the tool */
    protected abstract MolSearchOptions getSearchOptions();

    /** @param options the search options to use */
    protected abstract void setSearchOptions(MolSearchOptions options);

    /**
     * Reads the shared options.
     *
     * @param args the command-line arguments
     * @return the arguments left for the tool
     * @throws Exception if an option is invalid
     */
    public String[] setParameters(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(args.length);
        List<String> matching = new ArrayList<>();
        String standardizerConfig = null;
        boolean daylight = false;
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Plain arguments, null, empty strings and a lone "-" go to the tool unchanged.
            if (s == null || s.isEmpty() || !s.startsWith("-") || s.equals("-")) {
                rest.add(s);
            } else if (s.startsWith("-t") && !s.startsWith("--")) {
                // Search type options are consumed. Index 1 is the 't', so "-t:i:0.3" and "-ti"
                // are both read.
                initSearchType(args, i, 1);
            } else if (s.startsWith("--")) {
                String name = optionName(s);
                // --standardize stays in the result together with its value, and the value is also
                // recorded here.
                if (name.equals("standardize")) {
                    rest.add(s);
                    if (i + 1 < args.length) {
                        standardizerConfig = args[++i];
                        rest.add(standardizerConfig);
                    }
                } else if (name.equals("ignore-error")) {
                    ignoreError = true;
                } else if (isMatchingOption(name)) {
                    // Collected and applied after the loop, onto whatever options object the last
                    // -t left in place.
                    matching.add(s);
                } else {
                    rest.add(s);
                    // Unknown long options stay for the tool. A value is taken with them only for
                    // the names takesValue lists.
                    if (takesValue(s) && i + 1 < args.length) {
                        rest.add(args[++i]);
                    }
                }
            } else {
                rest.add(s);
                // indexOf > 0 looks past the leading '-', so "-gd" sets both flags. g and d count
                // only in clusters that take no value.
                if (s.indexOf('g') > 0 && !takesValue(s)) {
                    ignoreError = true;
                }
                if (s.indexOf('d') > 0 && !takesValue(s)) {
                    daylight = true;
                }
                if (takesValue(s) && i + 1 < args.length) {
                    String value = args[++i];
                    rest.add(value);
                    // In a cluster ending in S, the following argument is the standardizer
                    // configuration.
                    if (s.endsWith("S")) {
                        standardizerConfig = value;
                    }
                }
            }
        }
        for (String s : matching) {
            applyMatchingOption(s);
        }
        // -d takes precedence: when it is given, any -S or --standardize configuration is ignored.
        if (daylight) {
            targetStandardizer = new Standardizer("aromatize");
        } else if (standardizerConfig != null) {
            // An existing file is read as a configuration file; any other text is passed as the
            // configuration itself.
            File f = new File(standardizerConfig);
            targetStandardizer = new Standardizer(
                    f.isFile() ? ConfigTools.inlineStructureReferences(f) : standardizerConfig);
        }
        return rest.toArray(new String[0]);
    }

    /**
     * Reads a search type option: the text after position {@code j} (the 't') of
     * {@code args[i]}, e.g. {@code ":s"}, {@code ":i:0.3"}.
     *
     * @param args the arguments
     * @param i the index of the option
     * @param j the index of the 't' in the option
     * @throws IllegalArgumentException if the type is unknown
     */
    protected void initSearchType(String[] args, int i, int j) {
        String spec = args[i].substring(j + 1);
        if (spec.startsWith(":") || spec.startsWith("=")) {
            spec = spec.substring(1);
        }
        // Limit 2 keeps everything after the type together, e.g. "i:0.3" gives {"i", "0.3"}.
        // "i:0.3:x" fails to parse as a threshold.
        String[] parts = spec.split(":", 2);
        int type;
        switch (parts[0].toLowerCase()) {
            case "s": type = SearchConstants.SUBSTRUCTURE; break;
            case "f": type = SearchConstants.FULL; break;
            case "ff": type = SearchConstants.FULL_FRAGMENT; break;
            case "d": type = SearchConstants.DUPLICATE; break;
            case "i": type = SearchConstants.SIMILARITY; break;
            case "u": type = SearchConstants.SUPERSTRUCTURE; break;
            case "c": type = COUNT; break;
            default:
                System.err.println("error: unknown search type: " + args[i]);
                throw new IllegalArgumentException("Unknown search type: " + args[i]);
        }
        // The threshold is only read for similarity. Other types keep the current value, which is
        // still stored below.
        if (type == SearchConstants.SIMILARITY && parts.length > 1 && !parts[1].isEmpty()) {
            try {
                dissimilarityThreshold = Double.parseDouble(parts[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid dissimilarity threshold: " + parts[1], e);
            }
        }
        searchType = type;
        searchTypeSet = true;
        // COUNT is not a search type of the options, so the options run a substructure search
        // while searchType keeps COUNT.
        MolSearchOptions options = new MolSearchOptions(type == COUNT ? SearchConstants.SUBSTRUCTURE : type);
        // Options set before this -t carry over to the new set; only the search type changes.
        getSearchOptions().clonecopyOptions(options);
        // Stored as a float, so the double threshold loses precision here.
        options.set(JChemSearchOptions.DISSIMILARITY_THRESHOLD, (float) dissimilarityThreshold);
        setSearchOptions(options);
    }

    private static String optionName(String s) {
        // "--vagueBond:2" gives "vagueBond". The name ends at the first ':' or '='.
        String name = s.substring(2);
        int end = name.length();
        for (int k = 0; k < name.length(); k++) {
            if (name.charAt(k) == ':' || name.charAt(k) == '=') {
                end = k;
                break;
            }
        }
        return name.substring(0, end);
    }

    private static String optionValue(String s) {
        String name = optionName(s);
        // The offset 3 skips "--" and the separator, so "--vagueBond:2" gives "2". "--tautomer"
        // gives "".
        return s.length() > name.length() + 3 ? s.substring(name.length() + 3) : "";
    }

    /** Whether an option takes the next argument as its value. */
    private static boolean takesValue(String s) {
        if (s.startsWith("--")) {
            // Only these exact names take the next argument, so "--config=x" does not consume
            // another one.
            return s.equals("--expression") || s.equals("--filterQuery") || s.equals("--config")
                    || s.equals("--standardize");
        }
        // s is never empty here, because callers pass only arguments that start with "-" and are
        // longer than "-".
        char last = s.charAt(s.length() - 1);
        return s.length() > 1 && "qfosFecS".indexOf(last) >= 0 && s.indexOf(':') < 0;
    }

    private static boolean isMatchingOption(String name) {
        switch (name) {
            case "tautomer": case "exactQueryAtomMatching": case "exactBondMatching":
            case "vagueBond": case "implicitHMatching": case "stereoModel":
            case "undefinedRAtom": case "bridgingRAllowed": case "RLigandEqualityCheck":
            case "ignoreCTExceptions":
                return true;
            default:
                return false;
        }
    }

    private void applyMatchingOption(String s) {
        String name = optionName(s);
        // Lowercased, so "Y" and "y" are accepted alike.
        String value = optionValue(s).toLowerCase();
        MolSearchOptions o = getSearchOptions();
        switch (name) {
            case "tautomer":
                // A bare --tautomer turns tautomer search on (mode 1); "n" sets mode 0.
                o.setTautomerSearch(yes(s, value, true) ? 1 : 0);
                break;
            case "exactQueryAtomMatching":
                o.setExactQueryAtomMatching(yes(s, value, true));
                break;
            case "exactBondMatching":
                o.setExactBondMatching(yes(s, value, true));
                break;
            case "bridgingRAllowed":
                // A bare --bridgingRAllowed gives false, not true.
                o.set(SearchOptions.BRIDGING_R_ALLOWED, yes(s, value, false));
                break;
            case "RLigandEqualityCheck":
                o.set(SearchOptions.R_LIGAND_EQUALITY_CHECK, yes(s, value, true));
                break;
            case "ignoreCTExceptions":
                // A bare --ignoreCTExceptions also gives false.
                o.set(SearchOptions.IGNORE_CT_EXCEPTIONS, yes(s, value, false));
                break;
            case "vagueBond":
                o.setVagueBondLevel(choice(s, value, "0", "1", "2", "3"));
                break;
            case "implicitHMatching":
                // y, n and i map to 1, 2 and 3 (enabled, disabled, ignored). The table default 0
                // cannot be chosen here.
                o.setImplicitHMatching(1 + choice(s, value, "y", "n", "i"));
                break;
            case "stereoModel":
                // d, g and l map to 0, 1 and 2. Model 3 cannot be chosen here.
                o.setStereoModel(choice(s, value, "d", "g", "l"));
                break;
            case "undefinedRAtom":
                // The value is only validated here; the lowercase text itself is what gets stored.
                choice(s, value, SearchOptions.UNDEFINED_R_ATOM_VALUES);
                o.set(SearchOptions.UNDEFINED_R_ATOM, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown option: " + s);
        }
    }

    private static boolean yes(String option, String value, boolean ifEmpty) {
        if (value.isEmpty()) {
            return ifEmpty;
        }
        // Only "n" and "y" are accepted; any other non-empty value throws.
        return choice(option, value, "n", "y") == 1;
    }

    /**
     * Returns the index of the value in values. It prints to stderr and then throws if no value
     * matches.
     */
    private static int choice(String option, String value, String... values) {
        for (int k = 0; k < values.length; k++) {
            if (values[k].equals(value)) {
                return k;
            }
        }
        System.err.println("error: invalid value of option " + option + LINE_SEP + "Use -h for help.");
        throw new IllegalArgumentException("Invalid value of option " + option);
    }
}
