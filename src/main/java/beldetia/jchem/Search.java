/*
 * Runs a command-line structure search: it parses the options into query sources, inputs, an
 * output format and search flags, then reads every query structure, then streams target molecules
 * from files, standard input or SMILES text and writes the ones that match. When an input is given
 * as DB:table, it hands the whole search to a database table instead. setParameters must run
 * before init, and init before run, as runSearch does, because parsing fills the input and query
 * lists that init and convert consume. convert walks the inputs one molecule at a time through
 * convert0, which tests each target with containsQuery and sends hits through write and
 * writeObject to the shared output stream. The database branch, searchInDatabase, chains one
 * database search per query and writes the hit molecules in batches.
 */
package beldetia.jchem;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.MPropHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.SearchCliBase;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.util.JCSearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.JChemLicenseUtil;
import beldetia.util.MolHandler;
import beldetia.util.config.ConfigTools;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/** jcsearch: query structure search
 */
public class Search extends SearchCliBase {

    private final RgMolecule molbuf = new RgMolecule();
    /**
     * Stream of the input being read now. convert replaces it for each new input and closes it
     * when it runs out, and printError reads its line count.
     */
    private MolInputStream mis = null;
    /**
     * Importer over mis, closed before the next input's importer replaces it. It stays null when a
     * format error is tolerated, and convert0 then treats the input as empty.
     */
    private MolImporter molimp = null;
    /**
     * Writes hit structures to ostream in the chosen output format; init creates it and run closes
     * it at the end.
     */
    private MolExporter exporter = null;

    /**
     * Set by -f :T<name>. When non-null, write prints only this property of each hit instead of
     * its structure.
     */
    private String outTagName = null;
    /**
     * Set by -f <fmt>:M<a:b:...>. These columns are copied onto database hits as properties so
     * they are exported with the structure.
     */
    private String[] outTagNames = null;

    /**
     * Output target: the file from -o, or System.out once parsing ends. A second -o is rejected
     * because this is already set.
     */
    private OutputStream ostream = null;
    /**
     * Autoflushing text writer over ostream, used for tags, hit reports, counts and error lines.
     */
    private PrintWriter printwr = null;
    private final RandomAccessFile oraf = null;
 
    private boolean forceCleaning = false;
    /**
     * Dimension passed to Cleaner: 0 from -0, 2 from -2 and 3 from -3. A value above 0 allows
     * automatic cleaning of input in formats that isDaylightFormat accepts.
     */
    private int cleanDim = 2; //-3, -2, or 0
    /**
     * Clean options, replaced by the text after -2: or -3:; for example -2:O2 gives O2.
     */
    private String cleanOpts = "01";
    private final boolean textmode = false;  /* or binary */

    /**
     * Format options for each input, kept parallel to inFiles. Entry k holds the options for input
     * k, or an empty string so the format is guessed.
     */
    private final List<String> inOptions = new ArrayList<>();
    /**
     * Inputs in the order given: file names, DB: table specs, raw structure text, System.in, or a
     * stream over a -s string. convert opens them one after another.
     */
    private final List<Object> inFiles = new ArrayList<>(); // file names or system in

    /**
     * inFileIndex is the input being read (-1 before the first), inMolIndex the position inside it
     * and outMolIndex its hit count. The last two are reset whenever an input ends.
     */
    private int inFileIndex, inMolIndex, outMolIndex;
    private int verbose = 0;
    /**
     * True while the current importer may yield more molecules; convert reads from it again before
     * opening the next input.
     */
    private boolean hasMoreMols;

    /**
     * Output format name without options, used for checks such as mrv output or cleaning. It is an
     * empty string when the -f value began with a colon.
     */
    private String outfmt = "smiles";
    /**
     * Format string with options that the exporter is built from; -f with :M rewrites it, as
     * setParameters shows.
     */
    private String outfmtWithOpts = "smiles";

    /**
     * Raw -q arguments: SMARTS or SMILES text or file names, each possibly with format options;
     * init reads them.
     */
    private final List<String> querySources = new ArrayList<>();
    /**
     * Parsed query structures in -q order. init fills the list, and both the file search and the
     * database search use it.
     */
    private final List<Molecule> queryStructures = new ArrayList<>();
    /**
     * Queries as read, before similarity standardization, so hit coloring draws hits against the
     * structure the user gave.
     */
    private final List<Molecule> nonStardardizedQueryStructures = new ArrayList<>();
    /**
     * Matches one query against one target in memory, and holds the search options that the
     * database path copies.
     */
    private final StandardizedMolSearch msearch = new StandardizedMolSearch();

    /**
     * Set by -n: output the molecules that fail the query test instead of those that pass it.
     */
    private boolean listNonHits = false;
    private boolean andMultipleQueries = true; // True: all must match; False: any is enough 
    /**
     * Combination actually used for each molecule. It equals andMultipleQueries without -n and is
     * its opposite with -n; see the end of setParameters.
     */
    private boolean andMultipleQueriesInMolSearch = true;

    /**
     * Fixed per run and read only by printError. 0 also prints stack traces, and 2 or more drops
     * the line and molecule position from messages.
     */
    private final int errorPrintingLevel;

   
    /**
     * Hit coloring and alignment settings; null unless a display option was given or a similarity
     * search writes mrv.
     */
    private HitColoringAndAlignmentOptions hcaao;

    /**
     * Text for -h and for running with no arguments, built once from version data and help
     * fragments inherited from the base class.
     */
    private static final String STR_HELP = "JChem Search Utility " + VersionInfo.getVersion() +
            ", (C) 2000-" + VersionInfo.getBuildYear() + " Acme Molecular Inc." + LINE_SEP +
                "Usage: jcsearch [options] [files...]" + LINE_SEP +
                "   or  jcsearch [options] DB:[table name]" + LINE_SEP +
                "With no file, or when file is -, read standard input." + LINE_SEP +
                "When DB is specified, search is done in the database, using connection" + LINE_SEP +
                "  information saved by other jchem programs (e.g. jcman)" + LINE_SEP +
                "Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl," + LINE_SEP +
                "  pdb, pov or xyz (see -H)" + LINE_SEP +
                "Options:" + LINE_SEP +
                "-h         this help message" + LINE_SEP +
                "-H         help on output file formats" + LINE_SEP +
                "-q query   SMARTS string or name of file that contains the query structure(s)" + LINE_SEP +
                "             (More than one can be specified.) In case of -t:d or --tautomer " + LINE_SEP +
                "             expects SMILES instead of SMARTS." + LINE_SEP +
                "-t:<type>  search type." + LINE_SEP +
                "      -t:s                         substructure search (default)" + LINE_SEP +
                "      -t:f                         full structure search" + LINE_SEP +
                "      -t:ff                        full fragment search" + LINE_SEP +
                "      -t:d                         duplicate search" + LINE_SEP +
                "      -t:i[:dissim_threshold]      similarity search" + LINE_SEP+
                "                                     (in case of mrv or sdf output, the" + LINE_SEP +
                "                                     dissimilarity value is stored as molecule" + LINE_SEP +
                "                                     property)"  + LINE_SEP+
                "      -t:u                         superstructure search "  + LINE_SEP+
                "                                     (default for query tables)" + LINE_SEP +
                "      -t:c                         count all hits" + LINE_SEP +
                "--hitColoring                  colors the hits depending on search type if the" + LINE_SEP +
                "                               output format is MRV. " + LINE_SEP +
                "--hitColor                     in case of hitColoring, specify color of hit" + LINE_SEP +
                "                               atoms and bonds" + LINE_SEP +
                "                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
                "--hitHomologyColor             in case of hitColoring, specify color of homology" + LINE_SEP +
                "                               hit atoms and bonds" + LINE_SEP +
                "                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
                "--nonHitColor                  in case of hitColoring, specify color of non-hit" + LINE_SEP +
                "                               atoms and bonds" + LINE_SEP +
                "                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
                "--nonHitColor3D                in case of hitColoring in 3D molecules, specify" + LINE_SEP +
                "                               color of non-hit atoms and bonds" + LINE_SEP +
                "                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
                "--removeUnusedDef              in case of markush search, remove unused R-group" + LINE_SEP +
                "                               definitions. Default value is false." + LINE_SEP +
                "--markushScreening:y/n         specify if screening should be used in case of" + LINE_SEP +
                "                               markush search. Default value is y." + LINE_SEP +
                "--haltOnError:y/n              specify how search should handle recoverable" + LINE_SEP +
                "                               errors: stop or log and continue if possible." + LINE_SEP +
                "                               Default value is y for normal structure searches" + LINE_SEP +
                "                               and n for markush targets." + LINE_SEP +
                "--markushDisplayMode:o/r/rhg   in case of markush searching and hit coloring," + LINE_SEP +
                "                               specify the type of the resulting molecule." + LINE_SEP +
                "      Values:" + LINE_SEP +
                "        o   Default: The results is shown on the given target structure." + LINE_SEP +
                "        r   Markush reduction to hit : The markush structure is reduced" + LINE_SEP +
                "            according to the hit." + LINE_SEP +
                "        rhg Markush reduction to hit and the homology groups" + LINE_SEP +
                "            are expanded according to the matching part of the query." + LINE_SEP +
                "            which can also be a single H atom or the empty set" + LINE_SEP +
                "--align                      align or template based clean hits if DB option " + LINE_SEP +
                "                             has been set, and output format is MRV." + LINE_SEP +
                "      --align:r              rotate: if query molecule has 0 dimension, it" + LINE_SEP +
                "                             will be cleaned in 2d for alignment." + LINE_SEP +
                "      --align:p              partial clean (template based clean): if query " + LINE_SEP +
                "                             molecule has 0 dimension, same as rotate." + LINE_SEP +
                "--similarity:s/d/o           specify which score is displayed within the" + LINE_SEP +
                "                             result of a similarity search. " + LINE_SEP +
                "      Values:" + LINE_SEP +
                "        s   Default: similarity score is displayed." + LINE_SEP +
                "        d   Dissimilarity score is displayed." + LINE_SEP +
                "        o   Neither similarity nor dissimilarity score is displayed." + LINE_SEP +
                "--queryDisplay:n/y            specify whether query structure is displayed" + LINE_SEP +
                "                              within the result of a similarity search." + LINE_SEP +
                "                              Default is n." + LINE_SEP +
                "--displayLabelsAndBoxes:n/y   specify whether labels and bounding boxes for" + LINE_SEP +
                "                              the parts of the result of a similarity search" + LINE_SEP +
                "                              (target, query, score) are displayed. Default is n." + LINE_SEP +
                absoluteStereoDBIncludedHelp + LINE_SEP +
                searchOptionsHelp + LINE_SEP +
                "--undefinedRAtom:g/gh/ghe/a/u     specify the matching of an undefined R-atom" + LINE_SEP +
                "                                  in the query. Effective only when" + LINE_SEP +
                "                                  --exactQueryAtomMatching is not set." + LINE_SEP +
                "      Values:" + LINE_SEP +
                "        g   Default: Undefined R-atom matches a group of" + LINE_SEP +
                "            one or more connected atoms in target," + LINE_SEP +
                "            including at least one heavy atom." + LINE_SEP +
                "        gh  Undefined R-atom matches a group of " + LINE_SEP +
                "            one or more connected atoms in target," + LINE_SEP +
                "            which can also be a single H atom." + LINE_SEP +
                "        ghe Undefined R-atom matches a group of " + LINE_SEP +
                "            one or more connected atoms in target," + LINE_SEP +
                "            which can also be a single H atom or the empty set" + LINE_SEP +
                "            (empty set match is allowed for isolated or" + LINE_SEP +
                "            one-attachment R-atoms only)." + LINE_SEP +
                "        a   Undefined R-atom matches any single atom in target." + LINE_SEP +
                "        u   Undefined R-atom matches only an undefined R-atom in target." + LINE_SEP +
                "--bridgingRAllowed:n/y        Forbid/allow different R-atoms matching" + LINE_SEP +
                "                              the same group. Default is n." + LINE_SEP +
                "--RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms" + LINE_SEP +
                "                              with the same R-group ID should match ligands" + LINE_SEP +
                "                              with the same structure. Default is y." + LINE_SEP +
                "--maxResults:<n>              Limits the number of molecules returned." + LINE_SEP +
                "-f format  output format (default: smiles). Run jcsearch -H for details." + LINE_SEP +
                "      -f :T<column-name> write the value of the specified column of " + LINE_SEP +
                "                         matching targets"+ LINE_SEP+
                "      -f :Tname          write the molecule names of matching targets" + LINE_SEP+
                "      -f :M<column-name1:...:column-namen> " + LINE_SEP +
                "                         write the values of the specified columns" + LINE_SEP +
                "                   together with the structure of matching targets" + LINE_SEP +
                "-o file    write output to file" + LINE_SEP +
                "-s SMILES  read input from SMILES string" + LINE_SEP +
                "-v         verbose" + LINE_SEP +
                "-vv        very verbose, stack trace on error" + LINE_SEP +
                "-0         skip coordinate calculation for SMILES input" + LINE_SEP +
                "-d         use Daylight-type aromatization (Huckel-rule) instead of " + LINE_SEP +
                "           the standard one. (This flag overrides flags -S and " +
                    "--standardize!)" + LINE_SEP +
                "-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)" + LINE_SEP +
                "      -2      coordinate calculation with default options (O1)" + LINE_SEP +
                "      -2:O0   no optimization    -2:O1  optimize if needed" + LINE_SEP +
                "      -2:O2   optimize           -2:e   make double either (cis/trans) bonds" + LINE_SEP +
                "-n         List non-hits. For using with multiple targets, see options --and" + LINE_SEP +
                "           and --or." + LINE_SEP +
                "--and      If two or more queries are present, all are required to match." + LINE_SEP +
                "           (Default) If used together with option -n ," + LINE_SEP +
                "           a hit is returned if none of the query molecules match." + LINE_SEP +
                "--or       If more than one queries are present, at least one is required to" + LINE_SEP +
                "           match. If used together with option -n ," + LINE_SEP +
                "           a hit is returned if at least one query molecules does not match." + LINE_SEP +
                "--allHits  Instead of checking the existence of matching, all matchings of" + LINE_SEP +
                "           the query molecule(s) are reported." + LINE_SEP +
                "           Symbols used in hit arrays in place of specific query atoms:" + LINE_SEP +
                "            R    - R-group" + LINE_SEP +
                "            M    - multicenter" + LINE_SEP +
                "            U    - unmapable (e.g. polymer star atom)" + LINE_SEP +
                "            LP   - lone pair" + LINE_SEP +
                "            E    - R-atom matching the empty set" + LINE_SEP +
                "            EXCL - excluded query atom" + LINE_SEP +
                "-e, --expression <expression | file>   A Chemical Terms filtering expression" + LINE_SEP +
                "                                       for filtering hits. For syntax, see" + LINE_SEP +
                "                   http://www.vendor.example/jchem/doc/user/ChemicalTerms.html" + LINE_SEP +
                "-c, --config < file>                    User defined configuration XML file for" + LINE_SEP +
                "                                       Chemical Terms" + LINE_SEP +
                "-F <SQL statement>                     SQL query for filtering. The result should" + LINE_SEP +
                "  or --filterQuery <SQL statement>     contain the cd_id values. For syntax, see" + LINE_SEP +
                "       http://www.vendor.example/jchem/doc/dev/cartridge/cartapi.html#jc_compare_filterQuery" +LINE_SEP+
                "--ignoreCTExceptions:n/y If set to y, only syntactical exceptions " + LINE_SEP +
                "                         will be thrown during search. Those molecules" + LINE_SEP +
                "                                 that return exception during evaluation" + LINE_SEP +
                "                         will be left out from hit list. Default is n." + LINE_SEP +
                "-S, --standardize < file/string>      standardize query and target" + LINE_SEP +
                "                                     according to configuration file/string" + LINE_SEP +
                "-g, --ignore-error                   continue with next molecule on error" + LINE_SEP +
                "Examples:" + LINE_SEP +
                "1) Searching chlorobenzol in a SMILES file and sending the results to" + LINE_SEP +
                "   the standard output in SMILES format:" + LINE_SEP +
                "      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi" + LINE_SEP +
                "2) Searching chlorobenzol in an SDfile file and writing the result" + LINE_SEP +
                "   (structures and all other data) into another SDfile:" + LINE_SEP +
                "      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf" + LINE_SEP +
                "3) Like 2), but reading the query from a molfile and displaying" + LINE_SEP +
                "   the results using mview:" + LINE_SEP +
                "      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -";

    /**
     * Text for -H, printed just before exiting.
     */
    private static final String FMT_HELP =
        "Some output file formats. (See more in the help of molconvert):" + LINE_SEP +
 "mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)" + LINE_SEP +
 "rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)" + LINE_SEP +
 "sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)" + LINE_SEP +
 "cml  CML                           smiles  SMILES (.smiles)" + LINE_SEP +
 "Export options for various formats:" + LINE_SEP +
 "MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be" + LINE_SEP +
 "     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + LINE_SEP +
 "cml:A     use <atomArray> instead of <atom> tags in CML" + LINE_SEP +
 "smiles:0  do not write stereo information in SMILES";

    /**
     * Connection settings loaded for a DB: input and handed to the connection handler.
     */
    private Properties props;
    /**
     * Database connection for a DB: input. convert opens it and closes it once searchInDatabase
     * returns or throws.
     */
    private ConnectionHandler conh;

    /**
     * SQL text from -F or --filterQuery; only the database search uses it.
     */
    private String filterQuery = null;

    /**
     * Table part of the DB: argument; for example, DB:mytable gives mytable.
     */
    private String tableName;
    /**
     * Value from --DBAbsoluteStereo, passed only to the database search options.
     */
    private int DBAbsoluteStereo = 0;
    /**
     * Set by --allHits: report every matching of a query instead of only whether one exists.
     */
    private boolean allHits = false;
    /**
     * Whether the database search screens markush targets; --markushScreening:n turns it off.
     */
    private boolean markushScreening = true;
    private String markushScreeningOptions;
    /**
     * How the database search treats recoverable errors, taken from --haltOnError.
     */
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;
    /**
     * Filter expression from -e or --expression, either read from a file or taken literally.
     */
    private String expression = null;
    private String expressionConfigFile = null;
    /**
     * One fingerprint per query for similarity search, indexed like queryStructures.
     */
    private byte[][] queryFP;
    /**
     * Hit limit from --maxResults. The default value means no limit and is not passed to the
     * database search.
     */
    private int maxResults = Integer.MAX_VALUE;
    /**
     * Evaluator, context and compiled expression for filtering by an expression alone.
     * containsQuery creates them on first use and reuses them for each target.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP<MolContext> jep;
    /**
     * From --optimizeQueries; only the database search options receive it.
     */
    private boolean optimizeQueries = true;
    /**
     * Supplies the query and target standardizers, built from the search type and target
     * standardizer that the base class parsed.
     */
    private QueryTargetStandardizer qtStandardizer = null;


    /**
     * The public entry point uses error printing level 0, the most detailed.
     */
    public Search() {
        this(0);
    }

    private Search(int errorPrintingLevel) {
        super();
        this.errorPrintingLevel = errorPrintingLevel;
    }

    /**
     * The options live in msearch, so whatever the base class sets through this method also
     * governs in-memory matching.
     */
    protected MolSearchOptions getSearchOptions() {
		return msearch.getSearchOptions();
	}
	
	/**
	 * Replaces the options object in msearch; searchInDatabase uses this to switch to
	 * superstructure search for query tables.
	 */
	protected void setSearchOptions(MolSearchOptions options) {
		msearch.setSearchOptions(options);
	}
	
    /**
     * Parses the arguments left after the base class has handled its own, filling inputs, queries,
     * output settings and flags; it must run before init.
     */
    public String[] setParameters(String[] argsInput) throws Exception {

        // The loop below walks the array that the base class returns.
        String [] args = super.setParameters(argsInput);

        // Built after the base class has parsed searchType and targetStandardizer, so it sees
        // their values.
        qtStandardizer = new QueryTargetStandardizer.Builder().searchType(searchType).targetStandardizer(targetStandardizer).create();
        
        // Display option names are collected first and applied after the loop, so where they
        // appear on the command line does not matter.
        hcaao = null;
        StringBuilder hitDisplayOptionBuilder = new StringBuilder();
        
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            if (s == null || s.isEmpty()) continue;
            // A lone dash means standard input, with no format options, so the format is guessed.
            if (s.equals("-")) {
                inFiles.add(System.in);
                inOptions.add("");
            } else if (s.startsWith("--")) {
            
                if (s.startsWith("--maxResults")) {
                    maxResults = SearchHelper.parseMaxResultsOption(s);
                } else if (s.startsWith("--optimizeQueries")) {
                    optimizeQueries = SearchHelper.parseOptimizeQueryOption(s);
                } else if (s.startsWith("--DBAbsoluteStereo")) {
                    DBAbsoluteStereo =  SearchHelper.parseDbAbsoluteStereoOption(s);
                } else if (s.equalsIgnoreCase("--and")) {
                    andMultipleQueries = true;
                } else if (s.equalsIgnoreCase("--or")) {
                    andMultipleQueries = false;
                } else if (s.equalsIgnoreCase("--allHits")) {
                	allHits = true;
                } else if (HitColoringAndAlignmentOptions.isAcceptedOptionName(s.substring(2))) {
                	if (hcaao == null) {
                		hcaao = createColoringAndAlignmentOptions();
                	}					
                	hitDisplayOptionBuilder.append(s.substring(2));
                	hitDisplayOptionBuilder.append(" ");
                } else if (s.startsWith("--markushScreening")) {
                    parseMarkushScreeningOption(s);
                } else if (s.equalsIgnoreCase("--haltOnError") || s.startsWith("--haltOnError")) {
                    haltOnError = SearchHelper.parseHaltOnErrorOption(s);
                } else if (s.equalsIgnoreCase("--expression")) {
                    // The post-increment passes the option's own index and then moves i past its
                    // value, so the loop does not read the value as an input.
                    expression = SearchHelper.parseExpressionOptions(args, i++);
                }else if (s.equalsIgnoreCase("--filterQuery")) {
                    // The value must exist; the option in last position throws.
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        throw new IllegalStateException("error: No expression is specified!");
                    }
                    filterQuery = args[++i];
                }
                 else if (s.equalsIgnoreCase("--config")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No config file is specified!");
                        throw new IllegalStateException("error: No config file is specified!");
                    }
                    expressionConfigFile = args[++i];
                    
                } else if (s.equalsIgnoreCase("--standardize")) {
                    // The value was consumed before this loop; skipping it here keeps it from
                    // being taken as an input file.
                    i++; //  Already handled
                } else {
                    // Unknown long options are reported, but parsing goes on.
                    System.err.println("error: unknown option:" + s);
                }
            } else if (s.charAt(0) == '-') {
                // Each letter after a single dash is a separate flag, so -vn means -v -n. Flags
                // that take a value consume the following arguments in letter order; for example,
                // -qo q.smi out.txt gives -q q.smi and -o out.txt.
                for (int j = 1; j < s.length(); j++) {
                    char c = s.charAt(j);
                     switch (c) {
                    
                         // -0 turns off automatic coordinate cleaning, but -2 or -3 still forces
                         // cleaning through forceCleaning.
                         case '0':   cleanDim =   0;   break;
                         case '2':   
                             cleanDim =   2;   
                             forceCleaning= true;  
                             // Options are taken only if at least one character follows the colon
                             // or equals sign. -2:O2 sets cleanOpts to O2 and moves j to the end
                             // so O2 is not read as flags. A bare -2: leaves the colon to the next
                             // round, where the default case rejects it.
                             if (j < s.length()-2) {
                                 c = s.charAt(j+1);
                                 if (c == ':' || c == '=') {
                                     cleanOpts = s.substring(j+2);
                                     j = s.length()-1;
                                 }
                             }
                             break;
                         // Same as -2, but for 3D cleaning.
                         case '3':  
                             cleanDim = 3;   
                             forceCleaning = true;  
                             if (j < s.length()-2) {
                                 c = s.charAt(j+1);
                                 if (c == ':' || c == '=') {
                                     cleanOpts = s.substring(j+2);
                                     j = s.length()-1;
                                 }
                             }
                             break;
                             
                         // -F takes the next argument as SQL text.
                         case 'F':
                         if (i >= args.length - 1) {
                            System.err.println("error: No expression is specified!");
                            throw new IllegalStateException();
                        }
                        filterQuery = args[++i];
                        break;
                         // -H prints the format help and ends through ExitException with code 0,
                         // which main turns into the process exit code.
                         case 'H':   System.out.println(FMT_HELP);
                                     throw new ExitException(0);
                         // The -S value is skipped here, as with --standardize.
                         case 'S':   i++;  break;
                         case 'c':
                            if (i >= args.length - 1) {
                                System.err.println("error: No config file is specified!");
                                throw new IllegalStateException();
                            }
                            expressionConfigFile = args[++i];
                            break;
                         // -d and -g are accepted by this loop and have no effect here.
                         case 'd':
                         case 'g':   break;
                         case 'e':   
                            if (i < args.length - 1){
                                String filter = args[++i];
                                try {
                                    // The value is first tried as a file holding the expression.
                                    // If reading fails with any IOException, including a missing
                                    // file, the text itself becomes the expression.
                                    expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                                } catch (IOException e) {
                                    expression = filter;
                                }
                        
                            }else {
                                System.err.println("error: No expression is specified!");
                                throw new IllegalStateException();
                            }
                        break;
                         // Any failure here, including a missing value past the end of args, is
                         // reported as a missing output format and rethrown wrapped.
                         case 'f':   try {
                                         i++;
                                         outfmtWithOpts = args[i];
                                         int colonIndex = outfmtWithOpts.indexOf(':');
                                         // outfmt is the part before the first colon: sdf:Mcd_id
                                         // gives sdf, and :Tname gives an empty string.
                                         outfmt = outfmtWithOpts.substring(0, colonIndex >= 0 ? colonIndex : outfmtWithOpts.length());
                                         // The four SMILES and SMARTS formats keep their options
                                         // untouched, so their own tag options go to the exporter.
                                         if (!(outfmt.equals("smiles") || outfmt.equals("smarts") || outfmt.equals("cxsmiles") || outfmt.equals("cxsmarts"))) {                                               
                                             // -f :T<column> sets only outTagName; outfmt stays
                                             // empty and outfmtWithOpts keeps the full text. This
                                             // break leaves the switch.
                                             if (outfmtWithOpts.startsWith(":T")) {                                              
                                                outTagName = outfmtWithOpts.substring(2);
                                                break;                                                
                                             }else if (colonIndex >= 0 && outfmtWithOpts.startsWith("M", colonIndex + 1)) {
                                                 if (!outfmtWithOpts.startsWith(":T")) {
                                                     outfmtWithOpts = outfmtWithOpts.substring(colonIndex);
                                                     String outTag = outfmtWithOpts.substring(2);
                                                     outTagNames = outTag.split(":");
                                                     if (!outfmt.equals("")) {
                                                         outfmtWithOpts = outfmt;
                                                     } else {
                                                         outfmtWithOpts = "smiles";
                                                     } 
                                                     if (outfmt.equals("")) {
                                                         outfmtWithOpts = "smiles:T";
                                                         // Rejoins the column names with colons after the
                                                         // smiles:T prefix.
                                                         for (int n = 0; n < outTagNames.length; n++) {
                                                             if (n == (outTagNames.length - 1)) {
                                                                 outfmtWithOpts += outTagNames[n];
                                                             } else {
                                                                 outfmtWithOpts += outTagNames[n] + ":";
                                                             }
                                                         }
                                                     }
                                                }
                                             }
                                         }
                                         break;
                                     } catch (Throwable e) {
                                         System.err.println("error: output format not specified");
                                         throw new Exception(e);
                                     }
                         case 'h':   System.out.println(STR_HELP);
                                     throw new ExitException(0);
                         case 'n':   listNonHits = true;  break;
                         case 'o':   if (ostream != null) {
                                         System.err.println("error: more than one output file specified");
                                         throw new IllegalStateException();
                                     }                                     
                                     if (i >= args.length -1) {
                                         System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
                                         throw new IllegalStateException();
                                     }
                                     // The file is created at once, so an unwritable path fails
                                     // during parsing.
                                     try {
                                         ostream = new FileOutputStream(args[++i]);
                                     } catch (IOException ex) {
                                         System.err.println(s.concat(": cannot open for writing"));
                                         throw new IllegalStateException();
                                     }
                                     break;
                         // Every -q adds one source; several sources make a multi-query search
                         // combined by --and or --or.
                         case 'q':   if (i < args.length - 1){
                        		 	       querySources.add(args[++i]);
                                     }else{
                                         System.err.println("error: query not specified");
                                         throw new IllegalStateException();
                                     }
                                     break;
                         case 's':   {
                                         i++;
                                         // The SMILES text is split into text and options by the
                                         // same rule used for file names, and the text becomes an
                                         // in-memory input.
                                         String[] smiopts = MFileFormatUtil.splitFileAndOptions(args[i]);
                                         byte[] data = ByteArrayConverterUtil.convertToByteArray(smiopts[0]);
                                         inFiles.add(new ByteArrayInputStream(data));
                                          // support CXSMILES input without setting it explicitly
                                         if (smiopts[1] == null){
                                         	smiopts[1] = "cxsmiles:";
                                         }
                                         else{
                                        	 	 String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                        	 	 if(fmtopts[0] == null && fmtopts[1] != null){
                                        	 		 smiopts[1] = "cxsmiles:" + fmtopts[1];
                                        	 	 }
                                         }                                         
                                         inOptions.add(smiopts[1]);
                                         break;
                                     }
                         // -t hands search type parsing to the base class.
                         case 't':   initSearchType(args, i, j);  break;
                         // Each v raises verbosity, so -v gives 1 and -vv gives 2.
                         case 'v':   verbose++;  break;
                         // Any other flag letter stops parsing.
                         default:    System.err.println("Unknown option: -" + c);
                                     System.err.println("Use -h for help.");
                                     throw new IllegalStateException();
                     }
                }
            } else {
                // Plain arguments are inputs; DB: arguments are kept as strings so convert can
                // recognize them.
                if (!s.startsWith("DB:")) {
                    // Only the file part goes into inFiles; its options go into the parallel list.
                    String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                    inFiles.add(ss[0]);
                    inOptions.add(ss[1] == null ? "" : ss[1]);
                    // A probe open. A missing file is tolerated because the argument may be
                    // structure text, which convert detects later; other read errors abort
                    // parsing.
                    try {
                        InputStream is = new FileInputStream(s);
                        is.close();
                    } catch (FileNotFoundException e) {
                        //try to treat it as SMILES
                    } catch (IOException ex) {
                        System.err.println(s.concat(": cannot open"));
                        throw ex;
                    }
                } else {
                    inFiles.add(s); //database
                    inOptions.add("");
                }
            }
        }
         
        // Applies only when no display flag was given, since hcaao would already be set otherwise.
        if (hcaao == null && searchType == SearchConstants.SIMILARITY && outfmt.equals("mrv")) {
            // the MRV hits of a similarity search show their similarity by default (--similarity:s)
            hcaao = createColoringAndAlignmentOptions();
        }
        // The collected option names are applied in one call; an unknown name prints the collected
        // list and rethrows.
        if (hcaao != null){
            try {
            	 HitColoringAndAlignmentOptions.setOptions(hcaao, hitDisplayOptionBuilder.toString());
            } catch (IllegalArgumentException e) {
            	System.err.println("error: unknown hit coloring or align flag among options:" + hitDisplayOptionBuilder + "\nUse -h for help.");
                throw e;
            }
        }
        
        // With -n, convert0 inverts each molecule's result, so the per-molecule test uses the
        // opposite combination. --and -n must output molecules matching no query, which is NOT(any
        // matches), so the test is OR and then inverted. --or -n outputs molecules where some
        // query fails, which is NOT(all match).
        andMultipleQueriesInMolSearch = (listNonHits ? !andMultipleQueries : andMultipleQueries);
               
        // No input arguments means standard input.
        if (inFiles.isEmpty()) {
            inFiles.add(System.in);
            inOptions.add("");
        }

        // Without -o, output goes to standard output.
        if (ostream == null) ostream = System.out;
	return args;
    }

    /**
     * Reads --markushScreening, --markushScreening:y or --markushScreening=n. The value after the
     * separator must be exactly y or n, in either case, and anything else throws. The bare option,
     * or one with no separator, leaves screening on.
     */
    private void parseMarkushScreeningOption(String s) {
        markushScreening = true;
    	int optionLength = "--markushScreening".length();
        if (s.length() > optionLength) {
			char c = s.charAt(optionLength);
			if (SearchHelper.isColonOrEqualSign(c)) {
				if (s.substring(optionLength + 1).equalsIgnoreCase("y")) {
					markushScreening = true;
					
					if (s.length() > optionLength + 3) {
						markushScreeningOptions = s.substring(optionLength + 3);
					}
					else {
						markushScreeningOptions = null;
					}
				}
				else if (s.substring(optionLength + 1).equalsIgnoreCase("n")) {
					markushScreening = false;
                }
                else {
					System.err.println("error: unknown markushScreening flag:" + s + "\nUse -h for help.");
					throw new IllegalStateException("error: unknown markushScreening flag:" + s);
				}
			}
        }
    }

    /**
     * initialize the query structure
     */
    private void init() throws IOException
    {
        // Resets the reading state so the first convert call opens input 0, since convert's loop
        // advances inFileIndex before using it.
        inFileIndex = -1;
        inMolIndex = -1;
        outMolIndex = 0;
        hasMoreMols = false;
        // Autoflush makes each printed line reach the output as it is written.
        printwr = new PrintWriter(ostream, true);
        
        // With a tag column, write never uses the exporter, so plain smiles is enough for it.
        exporter = new MolExporter(ostream, outTagName == null ? outfmtWithOpts : "smiles");    
        exporter.setThreadCount(1);
        
	
        
        // At least one -q is required; even an empty query counts, as shown below.
        int j, size = querySources.size();
        if (size == 0) {
            throw new IllegalArgumentException("jcsearch: no query specified.");
        }

        
        MolSearchOptions mso = getSearchOptions();
        // Counts molecules within the current source starting at 1, so the error message names the
        // molecule that failed to read.
        int molInSource = 1;
        for (j = 0; j < size; ++j) {
            Molecule queryStructure;
            // read structures ...
            String source = null;            
            try {
                source = querySources.get(j);
                 String[]  ss = MFileFormatUtil.splitFileAndOptions(source);
                 String qstr = ss[0];                 
                 // '' or empty text adds an empty molecule as the query instead of reading
                 // anything.
                 if (!qstr.equals("''") && !qstr.isEmpty()) {
                    // The importer is chosen from the search options and the source, which may be
                    // a file name or structure text.
                    MolImporter qmolimp = JCSearchUtil.getQueryImporter(mso, source);
                    molInSource = 1;

                    queryStructure = null;                
                    while ((queryStructure = qmolimp.read()) != null) {
                        // Each query is standardized as soon as it is read; standardize also
                        // records the unstandardized form for hit display.
                        standardize(queryStructure, true);
                        queryStructures.add(queryStructure);
                        ++molInSource;
                    }
                    qmolimp.close();
                } else {
                    queryStructures.add(new Molecule());
                    ++molInSource;
                }
            } catch (IOException e) {
                // A read error stops startup after reporting the source and molecule position; -v
                // adds the stack trace.
                StringBuilder errorMsg = new StringBuilder("Error in ").append(source)
                       .append(" at molecule ").append(molInSource)
                       .append('.');
                System.err.println(errorMsg.toString());
                System.err.println(e.getMessage());
                if(verbose > 0){
                    e.printStackTrace(System.err);
                }
                throw e;
            }
                  	
        }

        // Similarity queries get their fingerprints once here, after standardization, with the
        // same parameters containsQuery uses for targets, so the Tanimoto comparison works on
        // fingerprints of the same kind.
        if (searchType == SearchConstants.SIMILARITY){
            int count = queryStructures.size();
            queryFP = new byte[count][];
            for (int x=0 ; x<count ; x++){
                queryFP[x] = new MolHandler(queryStructures.get(x)).generateFingerprintInBytes(16, 2, 6);                        
            }
        }
        // The query standardizer, if there is one, is handed to msearch.
        Standardizer standardizer = qtStandardizer.getQueryStandardizer();
        if (standardizer != null) {
            msearch.setStandardizer(standardizer);
        }
        // The expression filter is set on the in-memory options only when an expression was given;
        // the config file is set first, then the filter text.
        if (expression != null) {
            if (expressionConfigFile != null) {
                msearch.getSearchOptions().setChemTermsFilterConfig(new File(expressionConfigFile));
            }
            msearch.getSearchOptions().setChemTermsFilter(expression);
        }

    }
    
    /**
     * In similarity mode, both query and target are standardized in place here, after a clone of
     * each query is kept. In other modes the query is recorded as it is and the target is left
     * alone. For queries, nonStardardizedQueryStructures grows along with queryStructures, one
     * entry per query.
     */
    private void standardize(Molecule m, boolean query) {
        if (searchType == SearchConstants.SIMILARITY) {
            if (query) {
                nonStardardizedQueryStructures.add(m.cloneMoleculeWithDocument());
            }
            if (query) {
                qtStandardizer.standardizeQuery(m);
            } else {
                qtStandardizer.standardizeTarget(m);
            }
        } else {
            if (query) {
                nonStardardizedQueryStructures.add(m);
            }
        }
    }

    /**
     * Converts one molecule, if exists.
     * @return false if no more molecules
     * @throws Exception 
     */
    private boolean convert() throws Exception {
        // The current input is tried first; the first call skips this because hasMoreMols starts
        // false.
        if (hasMoreMols) {
            ++inMolIndex;
            hasMoreMols = convert0();
            // At the end of an input, the counters are reported and reset. "processed" equals the
            // molecules read: for three molecules, inMolIndex goes 0, 1 and 2 on the reads that
            // succeed and 3 on the empty read, so x/3 is printed.
            if (!hasMoreMols) {
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... " + SearchHelper.currentFileName(inFiles, inFileIndex) + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + '/' + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }
        // Opens inputs until one yields a molecule, every input is used, or maxResults is reached;
        // an empty input just moves on to the next.
        while (!hasMoreMols && (inFileIndex < inFiles.size()-1) && (totalMolIndex < maxResults)) {
            ++inFileIndex;
            Object in = inFiles.get(inFileIndex);
            String format = inOptions.get(inFileIndex);
            
            // Streams come from standard input or a -s string; an empty format lets MolInputStream
            // guess.
            if (in instanceof InputStream) {
                if (in instanceof MolInputStream) {
                    mis = (MolInputStream) in;
                } else {
					if (!"".equals(format)) {
						mis = new MolInputStream((InputStream) in, format);
					} else {
						mis = new MolInputStream((InputStream) in);
					}
                }
                if (verbose > 1)
                    System.err.println("Reading file "+(inFileIndex+1)+" ("+
                                       mis.getFormat()+" format) ... ");
            } else if (in instanceof File) {
                File f = (File) in;
                // The format is taken from the file name when none was given.
                if (format.equals("")) {
                    format = MFileFormatUtil.getUnguessableFormat(f.getName());
                }
                mis = new MolInputStream(new FileInputStream(f), format, null, f.getPath());
                if (verbose > 1)
                    System.err.println("Reading file "+(inFileIndex+1)+
                                       ": "+f.getPath()+" ("+
                                       mis.getFormat()+" format) ... ");
            } else if (in instanceof String) {
                // A DB: input runs the whole database search and returns false, which ends run's
                // loop, so inputs after it are not read.
                if (((String) in).startsWith("DB:")) {

                    String sin = ((String)in);
                tableName = sin.substring(3);

                // Connection settings come from the stored settings file; failure to read it
                // aborts the run.
                SettingsHandler settingsHandler = null;
                try {
                    settingsHandler = new SettingsHandler();
                    props = settingsHandler.getSettings();
                } catch (IOException exc) {
                    System.err.println("Cannot read properties file ");
                    throw(exc);
                }


                conh = new ConnectionHandler();
                // Stops if the stored settings are not enough to connect.
                if (!conh.loadValuesFromProperties(props)) {
                    System.err.println("More properties needed to make the connection.");
                    throw new IllegalStateException("More properties needed to make the connection.");
                }

                    try {
                        conh.connectToDatabase();
                        // The property table is created on first use, with a notice about granting
                        // access.
                        if (!DatabaseProperties.propertyTableExists(conh)) {
                        
                           DatabaseProperties.createPropertyTable(conh);
                        
                            System.err.println("Table " + conh.getPropertyTable() + " has been created." +LINE_SEP+
                                "It will store information on tables containing structures." + LINE_SEP +
                                "If necessary, please grant read/write access rights on this table to users." + LINE_SEP) ;          
                        }
                    } catch (Exception exc) {
                        System.err.println("Cannot connect:");
                        exc.printStackTrace();
                        throw(exc);
                    }


                // The connection is closed after the search, even when the search throws.
                if (conh != null) {  
                    try {
                        searchInDatabase();   
                    } finally {
                        try {
                            conh.close();
                        } catch (Exception e) {
                            System.err.println("Cannot close connection:");
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            } else  if (!MFileFormatUtil.isURLOrFileName((String) in)) {
                String s = (String) in;
                if (format.equals(""))
                    format = "cxsmiles";
                mis = new MolInputStream(new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(s)), format, null, s);
            } else {
                String s = (String) in;
                // The format is taken from the name when possible; otherwise MolInputStream
                // detects it from the content.
                if (format.equals("")) 
                	format = MFileFormatUtil.getUnguessableFormat(s);
                if(!"".equals(format)) {
                    mis = new MolInputStream(new FileInputStream(s), format, null, s);
                } else {
                    // Here we do not give format so the file can be guessed.
                    mis = new MolInputStream(new FileInputStream(s), null, null, s);
                }
                if (verbose > 1)
                    System.err.println("Reading file "+(inFileIndex+1)+
                                       " "+s+" ("+mis.getFormat()+
                                       " format) ... ");
            }
            } else {
                // Only the object types that setParameters adds are handled.
                throw new IOException("internal error:bad object type in files vector: "+
                                      in.getClass().getName());
            }
            String infmt = mis.getFormat();
            // Gzip input is unwrapped, and the format of its content is detected again.
            if (infmt.equals("gzip")) {
                mis = new MolInputStream(new GZIPInputStream(mis));
                infmt = mis.getFormat();
            }
            // The previous importer is closed before the next one replaces it.
            if (molimp != null) molimp.close();
            molimp = null;
            try {
                molimp = new MolImporter(mis);
            } catch (IOException ex) {
                if (!(ex instanceof MolFormatException && outfmt.equals(infmt)))
		    // In case of binary formats, the header (magic number)
		    // of the input has already been consumed by mis,
		    // so reporting the error here is the best solution.
		    throw ex;
            }
            ++inMolIndex; // we have not incremented this counter yet
            // Reads the first molecule of the new input. If there is none, the counters are
            // reported and reset, and the loop tries the next input.
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... " + SearchHelper.currentFileName(inFiles, inFileIndex) + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + '/' + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }
        return hasMoreMols;
    }

    /**
     * Reads and handles one target. It returns false at the end of input or when maxResults is
     * reached, and true after any other molecule, even one that failed to read or was not a hit.
     */
    private boolean convert0() throws Exception {
        Molecule m;
        // No importer means the input is treated as empty.
        if (molimp == null)
            return false;
        RgMolecule molbuf = this.molbuf;
        // With ignoreError set, the reader returns an error molecule instead of throwing.
        if ((m = ConfigTools.readMol(molimp, ignoreError)) == null) {
            return false;
        } else {
            // An unreadable molecule is reported and skipped, and reading goes on.
            if (ConfigTools.isReadErrorMol(m)) {
                String errorMsg = ConfigTools.getReadErrorMessage(m);
                printError(errorMsg);
                return true;
            }
            boolean writeIt = (msearch == null) || containsQuery(m);
            // -n inverts the test result, completing the logic set up at the end of setParameters.
            if (listNonHits)
		writeIt = !writeIt;
            if (writeIt) {
                // outMolIndex counts hits in this input, and totalMolIndex counts hits over all
                // inputs, which maxResults limits.
                ++outMolIndex;
                ++totalMolIndex;
                // Count mode only tallies hits; run prints totalMolIndex at the end.
                if (searchType ==COUNT){
                	//count only number of hits , no need to output
                }else{
					
                    // The input format is stored as a property with options after a colon, and
                    // only the name is kept; for example, smiles:xyz gives smiles.
                    String infmt = MPropHandler.getPropertyString(m, "informat");
                    int colon = (infmt != null ? infmt.indexOf(':') : -1);
                    if (infmt != null && colon >= 0)
                        infmt = infmt.substring(0, colon);
                    // Coordinates are computed automatically only when a SMILES-like input (one
                    // isDaylightFormat accepts) goes to an output it does not accept, with
                    // cleanDim above 0; SMILES in and sdf out with the default cleanDim of 2 gives
                    // a 2D clean. -2 or -3 clean every hit.
                    boolean cleanNeeded = (cleanDim > 0 && infmt != null &&
                                           MoleculePropertiesUtil.isDaylightFormat(infmt) &&
                                           !MoleculePropertiesUtil.isDaylightFormat(outfmt));
                    if (forceCleaning || cleanNeeded) {
                        Cleaner.clean(m, cleanDim, cleanOpts);
                    }
                    try{
	                    // mrv output with display options writes the colored hit instead of the
	                    // plain molecule.
	                    if (outfmt.equals("mrv") && hcaao != null) {
	                    	printColoredHit(m);
	                    } else {
	                        write(m);
	                    }
                    }catch(Exception e){
                		// Without -g, an export error stops the search. With -g, a message line
                		// replaces the molecule and the run continues.
                		if (!ignoreError){
                			throw new SearchException(e.getMessage(), e);
                		}
                		
                		StringBuilder o = new StringBuilder("Export error when writing molecule ")
									.append(outMolIndex).append(": ")
									.append(e.getMessage());
                    	writeObject(o.toString());
                    }
                    
                    // Returning false ends this input, and convert's loop then stops opening
                    // others.
                    if (totalMolIndex >= maxResults) {
                    	return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Writes one colored or aligned hit per query for a target, or every matching per query with
     * --allHits, drawn against the unstandardized query. A failure for one query is printed, and
     * the next query is still tried.
     */
    private void printColoredHit(Molecule m) {
    	if (!outfmt.equals("mrv") && hcaao != null) {
            System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
    	}
			assert (hcaao != null);
			HitColoringAndAlignmentOptions hco = hcaao;
			MolSearchOptions mso = getSearchOptions();
			for(int i=0 ; i < nonStardardizedQueryStructures.size() ; i++ ){
				Molecule query = nonStardardizedQueryStructures.get(i);
				HitDisplayTool hdt = new HitDisplayTool(hco, mso, query, qtStandardizer.getQueryStandardizer());
				try {
					Molecule[] hit = new Molecule[1];
					// getHits returns every matching; otherwise a one-element array holds the
					// single hit.
					if (allHits) {
						hit = hdt.getHits(m, null, 0);
					} else {
						hit[0] = hdt.getHit(m);
					}
					if (hit != null) {
						for (Molecule h : hit){
							write(h);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
     * Saves a molecule.
     * @param m
     * @throws IOException
     */
    private void write(Molecule m) throws IOException {
        // Without a tag column the molecule is exported; otherwise only the tag text is printed,
        // as one line.
        if (outTagName == null) {
            exporter.write(m);
        } else {
                   String tag = MPropHandler.getPropertyString(m, outTagName);
                   // This is needed to make -T name work, equally to -f X:Tname.
                   if (tag == null && "name".equalsIgnoreCase(outTagName)) {
                       tag = m.getName();
                   }
		   boolean tagIsEmpty = (tag == null || tag.isEmpty());
		   /* In "absolute(all) hit reporting mode" we display all
		      possible matchings of the last molecule. When no more
		      matchings are found, we want to write no hit report at
		      all, because such a report has already been written at the
		      result of the last-but-one matching. In principle a check
		      of the fact whether this is the first matching of a query
		      would be enough, but in practice G atom matching can result
		      in two separately stored matchings when (in the first
		      matching) there are two G atoms that match a common atom. */
		   boolean hitsArePrinted = allHits && searchType != SearchConstants.SIMILARITY;
		   // A null tag prints nothing, since writeObject writes only strings and byte arrays.
		   if (!hitsArePrinted || !tagIsEmpty) {
                       writeObject(tag);
                   }
        }
    }
    
    private void searchInDatabase() throws Exception
    {
        // Runs the whole search in the database table instead of reading targets. Several queries
        // are chained by passing each result list as the filter for the next search.
        if (verbose > 0) {
            System.out.println("Searching in database table " + tableName + "\n");
        }
        
        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);   
        searcher.setStructureTable(tableName);
        
        try{
		        // The table type decides the default search type: a query table switches to
		        // superstructure search unless -t was given.
		        DatabaseProperties dbp = new DatabaseProperties(conh, false);
		        String tableNameWithSchema = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
				int type =  dbp.getTableType(tableNameWithSchema);
		        // 4: query table, 6: superstructure search
		        if (type == 4) {
		        	if(!searchTypeSet){
			            MolSearchOptions correctedOptions = new MolSearchOptions(SearchConstants.SUPERSTRUCTURE);
			            // The current options are copied into the superstructure options, so the
			            // other settings carry over.
			            getSearchOptions().clonecopyOptions(correctedOptions);
		                setSearchOptions(correctedOptions);
                        System.out.println("Warning: Superstructure search is the default search type for the query tables.");
		        	}
                }
        }catch(SQLException se){
                System.err.println(se);  
                throw se; 
            
                }
        
        // Results are kept in memory rather than written to a table.
        searcher.setResultTableMode(JChemSearch.NO_RESULT_TABLE); 
        
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }
        
        MolSearchOptions mso = getSearchOptions();
        // The database options start as a copy of the in-memory options and then take the fields
        // only the database search uses.
        JChemSearchOptions jso = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        mso.clonecopy(jso);          
        jso.setCacheRegistrationNeeded(false);
        jso.setDissimilarityThreshold(dissimilarityThreshold);
        jso.setOptimizeQueries(optimizeQueries);
        jso.setAbsoluteStereo(DBAbsoluteStereo);
        if(expression != null){
            if (expressionConfigFile != null) {
                jso.setChemTermsFilter(expression);
                jso.setChemTermsFilterConfig(expressionConfigFile);
            } else {
                jso.setChemTermsFilter(expression);
            }
        }
        // The limit is passed only when --maxResults was given.
        if (maxResults != Integer.MAX_VALUE) {
            jso.setMaxResultCount(maxResults);
        }
        if (filterQuery != null) {
            jso.setFilterQuery(filterQuery);
        }
        
        int noQueries = queryStructures.size();
        // For --or with several queries, the chain keeps the molecules matching no query (or
        // matching all of them with -n), and a final complement search inverts that. Without -n,
        // each step returns the non-hits of its query among the previous results, leaving
        // molecules that match nothing, and the complement is every molecule matching at least one
        // query. With --and, the chain returns hits, or non-hits with -n, which already gives "all
        // match" or "none match".
        boolean useComplementaryIDs = (noQueries > 1 && !andMultipleQueries);
        if(useComplementaryIDs){
            jso.setReturnsNonHits(!listNonHits);
        }else{
            jso.setReturnsNonHits(listNonHits);
        }               
        jso.setMarkushScreeningEnabled(markushScreening);
        if (markushScreening) {
        	jso.setMarkushScreeningTypes(markushScreeningOptions);
        }
        jso.setHaltOnError(haltOnError);
        
        // getQuery returns null if no query structure was read.
        Molecule query = getQuery(noQueries);
       
        searcher.setQueryStructure(query);
        searcher.setSearchOptions(jso);
        
        runDBSearch(searcher);
        
        // Each later query searches only among the previous results, so the list narrows step by
        // step.
        if(noQueries > 1){
            for(int i=1 ; i < noQueries ; i++){                
                searcher.setQueryStructure(queryStructures.get(i));
                searcher.setFilterIDList(searcher.getResults());
                runDBSearch(searcher);     
            }
            
        }

        // The complement search uses an empty query with options that return hits, and it excludes
        // the chained results, so it yields every other molecule.
        if(useComplementaryIDs){
            JChemSearchOptions cleanOptions = getSearchOptionForComplementsSearch(jso);                
            searcher.setSearchOptions(cleanOptions);
            searcher.setFilterIDList(null);
            searcher.setFilterIDNotList(searcher.getResults());
            searcher.setQueryStructure("");
            runDBSearch(searcher);        
        }
        
        try {
	       // Count mode records the result count for run to print.
	       if(searchType == COUNT){
	    	   	totalMolIndex = searcher.getResultCount();
	       } else if(isCd_idTheOnlyOutput()) {
               int [] ids = searcher.getResults();
               for (int cd_id : ids) {
                   writeObject(Integer.toString(cd_id));
               }
	        } else {
	        	if (searcher.getResultCount() != 0) {
					List<String> dataFieldNames = new ArrayList<String>();
					// The requested columns are fetched together with the structures.
					if (outTagName != null){ 
						dataFieldNames.add(outTagName);
					}else if(outTagNames != null){
						Collections.addAll(dataFieldNames, outTagNames);
					}
					HitColoringAndAlignmentOptions options;
                    
					if (hcaao == null) {
                        options = createColoringAndAlignmentOptions();
                    } else {
                    	options = hcaao;
                    }

                    if (!outfmt.equals("mrv") && hcaao != null) {
                        System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
                    }                                         
                    
                    // Hits are fetched 100 at a time: 250 hits give batches of 100, 100 and 50,
                    // and 200 hits give two batches of 100.
                    int cells = searcher.getResultCount();
                    int batchNumber = (cells%100 == 0 ? cells/100 : (cells/100) + 1);                    
                    for (int j = 0 ; j < batchNumber ; j++ ) {
                    	int batchSize = ((cells%100 == 0 || j+1 != batchNumber ) ? 100 : cells%100); 
						int [] ids = new int[batchSize];
						for(int k = 0 ; k < batchSize ; k++)
							ids[k] = searcher.getResult(j*100+k);
						ArrayList<Object[]> dataFieldValues = new ArrayList<Object[]>();
						// dataFieldValues receives one array per molecule, in column order,
						// matching mols by index.
						Molecule[] mols = searcher.getHitsAsMolecules(ids, options, dataFieldNames, dataFieldValues);
						for (int i = 0; i < mols.length; i++) {
							++outMolIndex;
							if (outTagName != null) {
								 Object[] dataField = dataFieldValues.get(i);
								 String dataFieldString;
								 // A null column value becomes an empty string, so every requested
								 // property is set.
								 if (dataField[0] != null){
                                    dataFieldString = dataField[0].toString();
								 } else {
                                    dataFieldString = "";
								 }
                                
								 mols[i].setProperty(outTagName, dataFieldString);
							} else if (outTagNames != null) {
								Object[] dataField = dataFieldValues.get(i);
								for (int k = 0; k < outTagNames.length; k++) {
									String dataFieldString;
									if (dataField[k] != null){
										dataFieldString = dataField[k].toString();
									} else {
										dataFieldString = "";
									}
									mols[i].setProperty(outTagNames[k], dataFieldString);
								}
							}
							String infmt = MPropHandler.getPropertyString(mols[i], "informat");
							int colon = (infmt != null ? infmt.indexOf(':') : -1);
							if (infmt != null && colon >= 0)
								infmt = infmt.substring(0, colon);
							// Unlike the file path, a database hit is cleaned when it has no
							// coordinates (dimension 0) and isDaylightFormat does not accept the
							// output format, provided cleanDim is above 0 and the informat
							// property exists.
							boolean cleanNeeded = (cleanDim > 0 && infmt != null && mols[i].getDim() == 0 && !MoleculePropertiesUtil.isDaylightFormat(outfmt));
							if (forceCleaning || cleanNeeded) {
								Cleaner.clean(mols[i], cleanDim, cleanOpts);
                            }
                            try {
								write(mols[i]);
							} catch(Exception e) {
								// Export errors are handled as in convert0: rethrown without -g,
								// and written as a message line with it.
								if (!ignoreError) {
									throw e;
								}

								StringBuilder o = new StringBuilder("Export error when writing molecule ")
										.append(outMolIndex).append(": ")
										.append(e.getMessage());
								writeObject(o.toString());
							}
                           }
					}

					// Limits reached by the search are reported on standard output after the hits.
					if (searcher.isMaxResultCountReached()) {
		    				System.out.println("(Maximum hits reached)\n");               		
					}
					if (searcher.isMaxTimeReached()) {
										System.out.println("(Maximum searching time reached)\n");
					}
	        	}

					if (verbose >= 1) {
		    			System.err.println("Found " + searcher.getResultCount() + " hits in table "+tableName+".");
					}
			}
		} catch (Exception e){
	            e.printStackTrace() ;
		    throw(e);		
		}
	// Tells run that the database search produced the output, so run does not print its molecule
	// summary.
	hadDB = true;
    }
    
    /**
     * Returns the first query, or null when none was read; searchInDatabase runs the later queries
     * in its chain.
     */
    private Molecule getQuery(int noQueries) {
        if(noQueries > 0){
            return queryStructures.get(0);
        }
        return null;
    }
    
    /**
     * Copies the options into fresh substructure options with non-hit return turned off, for the
     * complement step.
     */
    private JChemSearchOptions getSearchOptionForComplementsSearch(JChemSearchOptions jso) {
        JChemSearchOptions cleanOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE); 
        jso.clonecopyOptions(cleanOptions); 
        cleanOptions.setReturnsNonHits(false);
        return cleanOptions;
    }
    
    /**
     * Display options start with removal of unused R-group definitions off; setOptions may change
     * this later.
     */
    private HitColoringAndAlignmentOptions createColoringAndAlignmentOptions() {
    	HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
    	options.setRemoveUnusedDefinitions(false);
    	return options;
    }

    /**
     * True only when the -f value began with a colon (empty outfmt) and the only requested column
     * is cd_id, given through :Tcd_id or :Mcd_id and compared ignoring case. Any other format or
     * column gives false.
     */
    private boolean isCd_idTheOnlyOutput() {
        boolean cd_idExportSpecified = false;
        if (outfmt.length() > 0) {
            return false;
        }
        
        if (outTagName != null) {
            if (!outTagName.equalsIgnoreCase("cd_id")) {
                return false;
            }
            cd_idExportSpecified = true;
        }
        
        if (outTagNames != null) {
            if (outTagNames.length > 1) {
                return false;
            }
            if (outTagNames.length == 1) {
                if (!outTagNames[0].equalsIgnoreCase("cd_id")) {
                    return false;
                }
                cd_idExportSpecified = true;
            }
        }

        return cd_idExportSpecified;
    }
    
    /**
     * Runs one search step, printing a message and rethrowing on failure; for unsupported queries
     * the stack trace is printed only with verbosity above 2.
     */
    private void runDBSearch(JChemSearch searcher) throws Exception {
        try {            
            searcher.run();
        } catch (UnsupportedQueryException e) {
            System.err.println("Error: your query is not supported:" + e.getMessage());
            if (verbose > 2 ) e.printStackTrace();
            throw e;
        } catch (Exception e) {
            System.err.println("Error during search " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A string is printed as one line, with a newline added only if missing; a byte array goes
     * straight to the stream; any other value, including null, writes nothing.
     */
    private void writeObject(Object o) throws IOException {
        if (o instanceof String) {
            String text = (String) o;
            printwr.print(text);
            if (!text.endsWith("\n"))
                printwr.print("\n");
            printwr.flush();
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            ostream.write(bytes);
            ostream.flush();
        }
    }

    /**
     * Hits over all inputs, compared with maxResults; in count mode this is the total that run
     * prints.
     */
    private int totalMolIndex = 0;

    /**
     * msearch keeps its query between calls, so a single query is set only for the first target.
     */
    private boolean firstQuery = true;


    /**
     * Decides whether a target passes. It standardizes a copy, then tests each query in turn and
     * stops as soon as the result is decided: in --and mode the first failing query returns false,
     * and in --or mode the first match returns true.
     */
    private boolean containsQuery(Molecule m) throws Exception {
        // A copy is searched, so standardization does not change the molecule that is written out.
        Molecule copy = m.clone();
        prepareMolSearch(copy);     
        int numberOfQueries = queryStructures.size();
        // With no query structures, the expression alone decides; it is compiled on the first call
        // and reused.
        if (numberOfQueries==0 && expression != null) {
            try {
                if (evaluator == null) {
                    evaluator = new Evaluator();
                    context = new MolContext();
                    jep = evaluator.compile(expression, MolContext.class);
                }
                context.setMolecule(copy);
                return jep.evaluate_boolean(context);
            } catch (ParseException e) {
                e.printStackTrace();
                throw new SearchException(e.getMessage());
            }
        }
        
        for (int i = 0; i < numberOfQueries; ++i) {
            boolean match;
            if ( searchType == SearchConstants.SIMILARITY ) {
            	
                MolHandler mh = new MolHandler(copy);
                byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);
                // Dissimilarity is 1 minus the Tanimoto score: a Tanimoto of 0.8 gives 0.2, which
                // matches with a threshold of 0.3 but not with 0.1.
                double dissim = 1.0 - Similarity.getTanimoto(queryFP[i], targetFP);
                match = (dissim <= dissimilarityThreshold);
                // Stored on the original molecule so it is exported; with several queries, the
                // value of the last query tested remains.
                m.setProperty("dissimilarity", String.valueOf(dissim));

            } else {
                // With several queries the query must be set again each time, because msearch
                // holds only one.
                if (numberOfQueries > 1 || firstQuery) {
                    Molecule query = queryStructures.get(i);
                    msearch.setQuery(query);
                    firstQuery = false;
                }
				 
                if (allHits) {
                    // findAllGroups returns null when there is no matching.
                    int[][][] groupHits = msearch.findAllGroups();
                    match = (groupHits != null);
                    try {
						if(searchType != COUNT){
                            if (match) {
                                // A header with the number of matchings comes before them; the
                                // query index appears only when there are several queries.
                                String header = SearchUtil.getHitReportHeader(groupHits.length,
                                        (numberOfQueries > 1 ? i : -1));
                                writeObject(header);
                                printGroupHits(groupHits);
                            } else {
                                // no hits. Terminate current output line by writing "0" for hit count.
                                String header = SearchUtil.getHitReportHeader(0, (numberOfQueries > 1 ? i : -1));
                                writeObject(header);
                            }
						}else{
							//count only number of hits, no need to output
                            if (match) {
                                // In count mode every matching counts. convert0 adds 1 for the
                                // molecule, so adding the length minus 1 here makes 3 matchings
                                // count as 3. It returns true at once, without testing further
                                // queries.
                                totalMolIndex += groupHits.length - 1;
                               return true;
                            }
						}
					} catch (IOException e) {
                        e.printStackTrace();
                        throw e;
					}
                } else {
                    match = msearch.isMatching();
                }
            }
            // NOTE: if listNonHits, the complementary check is done later
            if (andMultipleQueriesInMolSearch && !match) {
                return false;
            } else if (!andMultipleQueriesInMolSearch && match) {
                return true;
            }
        }
        // Reaching this point means every query matched under --and, or none matched under --or.
        return (andMultipleQueriesInMolSearch) ? true : false;
    }

    /**
     * Verbosity above 2 makes the matching verbose. The target is standardized in similarity mode
     * and then set as msearch's target.
     */
    private void prepareMolSearch(Molecule m) {
        if (verbose > 2) {
	  getSearchOptions().setVerbose(true);
	  if (verbose > 2)
	      System.out.println("verbose");
        }
        standardize(m, false);
        msearch.setTarget(m);
    }

    /**
     * Writes each matching as its own line, numbered by its index.
     */
    private void printGroupHits(int[][][] groupHits) throws IOException {
        StringBuilder sb = new StringBuilder(200);
	for (int j = 0; j < groupHits.length; ++j) {
	    sb.setLength(0);
	    SearchUtil.printSearchHit(sb, new SearchHit(groupHits[j]), j);
	    writeObject(sb.toString());
	}
    }

    public long otell() throws IOException {
	if (oraf == null) {
	  throw new IOException(
            "Search cannot determine output file position");
	}
        return oraf.getFilePointer();
    }

    public void close() throws IOException {
	if (oraf == null) {
	  throw new IOException(
            "Search cannot close file opened by someone else");
	}
        oraf.close();
    }

	private void printError(Exception ex) {
		printError(ex, ex.getMessage());
	}

	private void printError(String msg) {
		printError(null, msg);
	}

	/**
	 * Starts the message with the current input's name when that input is a string or a file.
	 * Below level 2, with an open stream, it adds the line number and the molecule position, which
	 * is 1-based and left out for the first molecule: an inMolIndex of 4 prints "error in molecule
	 * 5".
	 */
	private void printError(Exception ex, String msg) {
		String s = "";
		Object o = inFiles.get(inFileIndex);
		if (o instanceof String)
			s += o + ":";
		else if (o instanceof File)
			s += ((File) o).getPath() + ":";
		if (errorPrintingLevel < 2 && mis != null) {
			s += mis.getLineCount() + ": error in molecule";
			if (inMolIndex > 0)
				s += " " + (inMolIndex + 1);
			s += ":";
		}
		System.err.println(s + msg);
		if (ex != null && errorPrintingLevel == 0) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Set by searchInDatabase and reset by run at its start.
	 */
	private boolean hadDB = false;
	
    /**
     * Calls convert until it reports no more molecules, counting the calls that returned true,
     * then prints the total in count mode. The exporter is closed even when a step fails.
     */
    private void run() throws Exception {
    	hadDB = false;
        int n = 0;
        try {
	    while (convert()) {
		++n;
	    }
	    if (molimp != null) {
		molimp.close();
	    }

	    if (searchType == COUNT){
	        writeObject(Integer.toString(totalMolIndex));
	    }

        } catch (IOException | SearchException ex){
            // Read and search errors are reported with the input position and rethrown.
            printError(ex);
            throw ex;
        } finally {
        	try {
        		exporter.close(2);
			} catch (IOException e) {
				printError(e);
			}
        }
        // The summary is printed only for file searches; n counts processed molecules, hits and
        // non-hits alike.
        if (verbose > 0 && ! hadDB) {
            if (n == 0)
		System.err.println("No structures found.");
	    else
		System.err.println(n+" molecule"+(n>1? "s" : "")+" processed.");
        }
    }

    /**
     * Runs the three steps in dependency order: parsing fills the lists init reads, and init
     * builds the exporter and queries that run uses.
     */
    private static void runSearch(String[] args, int errorPrintingLevel) throws Exception {
    	Search search = new Search(errorPrintingLevel);
        try {
            search.setParameters(args);
            search.init();
            search.run();
        } catch (UnsupportedQueryException e) {
            System.err.println("Error: your query is not supported:" + e.getMessage());
            if (search.verbose > 2 ) e.printStackTrace();
            throw e;
        } catch (Exception e) {
            if (search.verbose > 2 ) e.printStackTrace();
            throw e;
        }
    }

    /**
     * With no arguments it prints the help. An ExitException from -h or -H becomes the exit code,
     * and any other error prints a message and exits with 1.
     */
    public static void main(String[] args) {
        JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE_CLI, "jcsearch");
    	         
        if (args.length == 0) {
            System.out.println(STR_HELP);
            return;
        }
        try {
            runSearch(args, 0);
        } catch (ExitException e) {
            System.exit(e.getExitCode());
        } catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
            System.err.println("The program will exit with exit code: 1");
            System.exit(1);
        }
    }
    
    /**
     * Same as main, but without the no-arguments help check and without exiting the process:
     * errors come back wrapped in a RuntimeException.
     */
    public static void mainWithoutExit(String[] args) {
    	mainWithoutExit(args, 0);
    }
    
    /**
     * errorPrintingLevel sets how much printError prints; see that field.
     */
    public static void mainWithoutExit(String[] args, int errorPrintingLevel) {
        try {
            runSearch(args, errorPrintingLevel);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
    }
}
