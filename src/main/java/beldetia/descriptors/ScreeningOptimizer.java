package beldetia.descriptors;

import beldetia.common.util.ArgumentException;
import beldetia.license.LicenseHandler;
import beldetia.util.cli.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

/**
 * <p>This class optimizes and evaluates screening metrics configurations to enrich hits 
 * by running <a href="OptimizeMetrics.html">OptimizeMetrics</a> and <a href="HitStatistics.html">HitStatistics</a> 
 * based on a simple configuration file.</p>
 */
public class ScreeningOptimizer {
    private static final String FILE_SEP = System.getProperty("file.separator");

    // Input section
    private String inputDir = ".";
    private String outputDir = ".";
    private String randomSetDir = ".";
    private String targetFile = null;
    private String activeFile = null;

    // RandomSets section
    private boolean newRandomSets = false;
    private int numberOfRandomSets = 0;
    private int numberOfTargetTestStructures = 0;
    private int[] activeSetDivision = {35, 33, 32};
    private int[] selectedSets = null;

    // Configuration section
    private String optimizeMetricsConfigFileName = null;
    private String hitStatisticsConfigFileName = null;
    private List<Element> optimizeMetricsDescr = null;

    /**
     * Creates a new {@link beldetia.descriptors.ScreeningOptimizer}.
     */
    public ScreeningOptimizer() {
    }

    /**
     * Creates a new {@link beldetia.descriptors.ScreeningOptimizer}
     * with the configuration in the specified, XML formatted file.
     *
     * @param configFileName name of the configuration file
     * @throws DocumentException Error while parsing the XML file.
     * @throws ArgumentException Missing argument or invalid argument value
     * in configuration file.
     */
    public ScreeningOptimizer(String configFileName) throws DocumentException, ArgumentException {
        processXMLConfig(configFileName);
    }

    /**
     * Runs the virtual screening optimization with the
     * configuration provided in the constructor.
     *
     * @param verbose verbosity of logging
     * @throws ArgumentException Invalid configuration.
     * @throws IOException Error while reading data from file.
     * @throws DocumentException Error while parsing the XML file.
     * @throws SAXException Error with SAXParserFactory.
     */
    public void run(boolean verbose) throws ArgumentException, IOException, DocumentException, SAXException {
        checkParams();
        if (newRandomSets) {
            generateRandomSets(verbose);
        }
        String tfn = getFileName(targetFile);
        String afn = getFileName(activeFile);
        // The OptimizeMetrics config must be transformed first: that call fills
        // optimizeMetricsDescr, which the HitStatistics transformation reads to build its
        // Descriptors list.
        transformConfigFile(optimizeMetricsConfigFileName, outputDir + FILE_SEP + "temp-optimi.xml", true);
        transformConfigFile(hitStatisticsConfigFileName, outputDir + FILE_SEP + "temp-hitstat.xml", false);

        // The argument arrays are sized once and reused; only the set-specific slots are
        // overwritten on each iteration, and "-v" stays in the last slot when verbose.
        String[] optArgs = new String[5 + (verbose ? 1 : 0)];
        String[] hitArgs = new String[7 + (verbose ? 1 : 0)];

        optArgs[0] = "config";
        hitArgs[0] = "config";
        optArgs[1] = outputDir + FILE_SEP + "temp-optimi.xml";
        hitArgs[1] = outputDir + FILE_SEP + "temp-hitstat.xml";
        if (verbose) {
            optArgs[5] = "-v";
            hitArgs[7] = "-v";
        }
        hitArgs[5] = "-o";
        // Only the set ids listed in SelectedSets are evaluated, and they are used as given: an id
        // above NumberOfRandomSets names files that generateRandomSets never wrote.
        for (int i = 0; i < selectedSets.length; i++) {
            // OptimizeMetrics tunes on the target "opt" subset with the active opt-test and
            // opt-query splits; HitStatistics then scores the held-out "hit" subsets with the same
            // query set, so the tuned metric is judged on data it was not tuned on.
            optArgs[2] = createRandomSetName("opt", selectedSets[i], tfn);
            optArgs[3] = createRandomSetName("opt-test", selectedSets[i], afn);
            optArgs[4] = createRandomSetName("opt-query", selectedSets[i], afn);
            OptimizeMetrics.main(optArgs);
            hitArgs[2] = createRandomSetName("hit", selectedSets[i], tfn);
            hitArgs[3] = createRandomSetName("hit", selectedSets[i], afn);
            hitArgs[4] = createRandomSetName("opt-query", selectedSets[i], afn);
            // One statistics file per selected set, named <setId>-<target>-<active>.stat in the
            // output directory.
            hitArgs[6] = outputDir + FILE_SEP + selectedSets[i]
                    + "-" + tfn + "-" + afn + ".stat";
            HitStatistics.main(hitArgs);
        }
    }

    /**
     * Generates the random subsets defined by <b>RandomSets</b> element and
     * attributes.
     */
    private void generateRandomSets(boolean verbose) throws IOException {
        String[] args = new String[5 + (verbose ? 1 : 0)];

        String tfn = getFileName(targetFile);
        // The same args array is reused for all three passes; each pass overwrites exactly the
        // slots it changes and leaves "-v" in place.
        args[0] = inputDir + FILE_SEP + tfn;
        args[3] = "-n";
        args[4] = Integer.toString(numberOfTargetTestStructures);
        if (verbose) {
            args[5] = "-v";
        }

        // Generate opt-xxx and hit-xxx files for targets
        for (int i = 0; i < numberOfRandomSets; i++) {
            // Set ids start at 1, matching the ids users give in SelectedSets.
            args[1] = createRandomSetName("opt", i + 1, tfn);
            args[2] = createRandomSetName("hit", i + 1, tfn);
            RandomMoleculeSubset.main(args);
        }

        String afn = getFileName(activeFile);
        // The active file is split in two steps: first the hit share is cut off, then the
        // remaining "opt" part is split again into test and query.
        args[0] = inputDir + FILE_SEP + afn;
        args[3] = "-p";
        args[4] = Integer.toString(activeSetDivision[0]);

        // Generate X percent of all actives for hit
        for (int i = 0; i < numberOfRandomSets; i++) {
            args[1] = createRandomSetName("hit", i + 1, afn);
            args[2] = createRandomSetName("opt", i + 1, afn);
            RandomMoleculeSubset.main(args);
        }

        args[3] = "-p";
        // The second share is taken from what remains after the hit share, so it is rescaled to a
        // percentage of that remainder: with 35/33/32, 33 * 100 / (100 - 35) = 3300 / 65 = 50 in
        // integer division. The third share is whatever is left and is never passed on. A first
        // share of 100 divides by zero.
        args[4] = Integer.toString(activeSetDivision[1] * 100 / (100 - activeSetDivision[0]));

        // Generate Y percent of the remaining for optimialization query
        for (int i = 0; i < numberOfRandomSets; i++) {
            // This pass reads the "opt" files written by the previous pass, so it must run after
            // it.
            args[0] = createRandomSetName("opt", i + 1, afn);
            args[1] = createRandomSetName("opt-test", i + 1, afn);
            args[2] = createRandomSetName("opt-query", i + 1, afn);
            RandomMoleculeSubset.main(args);
        }
    }

    /**
     * Transforms the configuration file for <a href="OptimizeMetrics.html">OptimizeMetrics</a> or
     * <a href="HitStatistics.html">HitStatistics</a>. Removes the
     * Input and Output elements and replaces the Descriptors element for HitStatistics,
     * or moves the original Descriptors element to OptimizeMetrics with filling
     * Descriptor/@OutputFile attributes.
     *
     * @param inFn          input file name
     * @param outFn         output file name
     * @param optimizeMetricsConfig
     *                      OptimizeMetrics or HitStatistics config
     * @throws ArgumentException Invalid configuration.
     * @throws DocumentException Error while parsing the XML file.
     * @throws SAXException Error with XML parser.
     */
    private void transformConfigFile(String inFn, String outFn, boolean optimizeMetricsConfig) throws ArgumentException, DocumentException, SAXException {
        try {
            Document doc = SafeXmlReader.INSTANCE.readXml(inFn);
            Element inp = (Element) doc.selectSingleNode("//*/Input");
            if (inp != null) {
                inp.detach();
            }
            Element out = (Element) doc.selectSingleNode("//*/Output");
            if (out != null) {
                out.detach();
            }
            String tfn = getFileName(targetFile);
            String afn = getFileName(activeFile);
            if (optimizeMetricsConfig) {
                // Each Descriptor gets an OutputFile attribute naming where OptimizeMetrics writes
                // its tuned config; the same paths are later fed to HitStatistics as ConfigFile,
                // which ties the two runs together.
                optimizeMetricsDescr =
                        doc.selectNodes("//*/Descriptors/Descriptor").stream().map(node -> (Element) node).collect(Collectors.toList());
                int i = 1;
                for (Iterator<Element> it = optimizeMetricsDescr.iterator(); it.hasNext(); ) {
                    Element e = it.next();
                    // Descriptors are numbered from 1 in document order, so with two Descriptors
                    // the files are opt-1-<Type>-... and opt-2-<Type>-...; order must match
                    // between the two runs.
                    e.addAttribute("OutputFile",
                            outputDir + FILE_SEP + "opt-" + i + "-"
                                    + e.attributeValue("Type") + "-" + tfn + "-" + afn + ".xml");
                    i++;
                }
            } else {
                // The HitStatistics config must contain a Descriptors element; if it has none,
                // descr is null and detach throws.
                Node descr = doc.selectSingleNode("//*/Descriptors");
                descr.detach();
                // The replacement is appended as the last child of the root, so it ends up after
                // any other elements regardless of where the original stood.
                Element descriptors = doc.getRootElement().addElement("Descriptors");
                for (Iterator<Element> it = optimizeMetricsDescr.iterator(); it.hasNext(); ) {
                    Element e = it.next();
                    descriptors.addElement("Descriptor")
                            .addAttribute("Type", e.attributeValue("Type"))
                            .addAttribute("ConfigFile", e.attributeValue("OutputFile"))
                            .addText("\n");
                }
            }
            PrintStream f = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFn)));
            f.println(doc.asXML());
            f.close();
        } catch (IOException e) {
            throw new ArgumentException("I/O error. " + e.getMessage());
        }
    }

    /**
     * Extracts the file name omitting the path.
     *
     * @param fn complete path
     * @return file name part only
     */
    private String getFileName(String fn) {
        // When the path contains no separator, lastIndexOf gives -1 and the whole string is
        // returned.
        return fn.substring(fn.lastIndexOf(FILE_SEP) + 1);
    }

    /**
     * Creates the random subset file name from common parts and id.
     *
     * @param prefix file name prefix
     * @param setId  random set id
     * @param fn     basic (original) filename
     * @return full name
     */
    private String createRandomSetName(String prefix, int setId, String fn) {
        return randomSetDir + FILE_SEP + prefix + "-" + setId + "-" + fn;
    }

    /**
     * Checks consistency of the configuraton parameters.
     *
     * @throws ArgumentException Missing or invalid configuration element or attribute.
     */
    private void checkParams() throws ArgumentException {
        if (targetFile == null) {
            throw new ArgumentException("TargetFile is not specified.");
        }
        if (activeFile == null) {
            throw new ArgumentException("ActiveFile is not specified.");
        }
        // Zero doubles as "unset" here, so an explicit 0 is rejected the same way as a missing
        // attribute.
        if (numberOfRandomSets == 0) {
            throw new ArgumentException("NumberOfRandomSets is not specified.");
        }
        // The target test size is only needed when new random sets are generated.
        if (newRandomSets && numberOfTargetTestStructures == 0) {
            throw new ArgumentException("NumberOfTargetTestStructures is not specified.");
        }
        if (selectedSets == null) {
            throw new ArgumentException("SelectedSets is not specified.");
        }
        if (optimizeMetricsConfigFileName == null) {
            throw new ArgumentException("OptimizeMetricsConfigFileName is not " +
                    " specified.");
        }
        if (hitStatisticsConfigFileName == null) {
            throw new ArgumentException("HitStatisticsConfigFileName is not " +
                    " specified.");
        }
    }

    /*-------------------------------------------------------------------------------------*/
    /*----------------------------XML configuration file processing------------------------*/
    /*-------------------------------------------------------------------------------------*/

    /**
     * Processes the XML configuration file according to the XML Schema definition:<br><br>
     * <pre><code>
     *  <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
     *
     *    <xs:element name="ScreeningOptimizer">
     *      <xs:complexType>
     *        <xs:sequence>
     *
     *          <xs:element name="Input" minOccurs="1" maxOccurs="1">
     *            <xs:complexType>
     *              <xs:attribute name="InputDir" type="xs:string"
     *                    use="optional" default="."/>
     *              <xs:attribute name="OutputDir" type="xs:string"
     *                    use="optional" default="."/>
     *              <xs:attribute name="RandomSetDir" type="xs:string"
     *                    use="optional" default="."/>
     *              <xs:attribute name="TargetFile" type="xs:string"
     *                    use="required"/>
     *              <xs:attribute name="ActiveFile" type="xs:string"
     *                    use="required"/>
     *            </xs:complexType>
     *          </xs:element>
     *
     *          <xs:element name="RandomSets" minOccurs="1" maxOccurs="1">
     *            <xs:complexType>
     *              <xs:attribute name="NewRandomSets" type="xs:boolean"
     *                    use="optional" default="false"/>
     *              <xs:attribute name="NumberOfRandomSets" type="xs:short"
     *                    use="required"/>
     *              <xs:attribute name="NumberOfTargetTestStructures"
     *                    type="xs:int" use="required"/>
     *              <xs:attribute name="ActiveSetDivision" use="optional"
     *                    default="35/33/32">
     *                <xs:simpleType>
     *                  <xs:restriction base="xs:string">
     *                    <xs:pattern value="([0-9]+)/([0-9]+)/([0-9]+)"/>
     *                  </xs:restriction>
     *                </xs:simpleType>
     *              </xs:attribute>
     *              <xs:attribute name="SelectedSets" use="required">
     *                <xs:simpleType>
     *                  <xs:restriction base="xs:string">
     *                    <xs:pattern
     *                        value="([0-9]+)(,([0-9]+))*"/>
     *                  </xs:restriction>
     *                </xs:simpleType>
     *              </xs:attribute>
     *            </xs:complexType>
     *          </xs:element>
     *
     *          <xs:element name="Configuration" minOccurs="1" maxOccurs="1">
     *            <xs:complexType>
     *              <xs:attribute name="OptimizeMetrics" type="xs:string"
     *                    use="required"/>
     *               <xs:attribute name="HitStatistics" type="xs:string"
     *                    use="required"/>
     *            </xs:complexType>
     *          </xs:element>
     *
     *        </xs:sequence>
     *      </xs:complexType>
     *    </xs:element>
     *
     *  </xs:schema>
     * </code></pre>
     *
     * @param configFileName name of the configuration file
     * @throws ArgumentException Missing or invalid element in configuration.
     */
    private void processXMLConfig(String configFileName) throws ArgumentException {
        // Any failure while parsing, including a NumberFormatException from a numeric attribute,
        // is reported as an ArgumentException with the message prefixed.
        try {
            Document doc = SafeXmlReader.INSTANCE.readXml(configFileName);
            processInputTag(doc);
            processRandomSetsTag(doc);
            processConfigurationTag(doc);
        } catch (Exception e) {
            throw new ArgumentException("Configuration error. " + e.getMessage());
        }
    }

    /**
     * Processes <b>Input</b> element.
     *
     * @param doc XML document
     * @throws ArgumentException Missing or invalid attribute.
     */
    private void processInputTag(Document doc) throws ArgumentException {
        Element inp = (Element) doc.selectSingleNode("//*/Input");
        if (inp == null) {
            throw new ArgumentException("Missing <Input> element in configuration");
        }
        if (inp.attributeValue("InputDir") != null) {
            inputDir = inp.attributeValue("InputDir");
        }
        if (inp.attributeValue("OutputDir") != null) {
            outputDir = inp.attributeValue("OutputDir");
        }
        if (inp.attributeValue("RandomSetDir") != null) {
            randomSetDir = inp.attributeValue("RandomSetDir");
        }
        // These are left null when absent; checkParams reports them later when run starts.
        targetFile = inp.attributeValue("TargetFile");
        activeFile = inp.attributeValue("ActiveFile");
    }

    /**
     * Processes <b>RandomSets</b> element.
     *
     * @param doc XML document
     * @throws ArgumentException Missing or invalid attribute.
     */
    private void processRandomSetsTag(Document doc) throws ArgumentException {
        Element rs = (Element) doc.selectSingleNode("//*/RandomSets");
        if (rs == null) {
            throw new ArgumentException("Missing <RandomSets> element in configuration");
        }
        // Only the exact lowercase string "true" turns generation on; anything else leaves it off.
        if (rs.attributeValue("NewRandomSets") != null
                && rs.attributeValue("NewRandomSets").equals("true")) {
            newRandomSets = true;
        }
        if (rs.attributeValue("NumberOfRandomSets") == null) {
            throw new ArgumentException("Missing NumberOfRandomSets " +
                    "attribute in <RandomSets>");
        }
        numberOfRandomSets = Integer.parseInt(rs.attributeValue("NumberOfRandomSets"));
        if (rs.attributeValue("NumberOfTargetTestStructures") == null) {
            throw new ArgumentException("Missing NumberOfTargetTestStructures " +
                    " attribute in <RandomSets>");
        }
        numberOfTargetTestStructures = Integer.parseInt(
                rs.attributeValue("NumberOfTargetTestStructures"));
        if (rs.attributeValue("ActiveSetDivision") != null) {
            StringTokenizer stok = new StringTokenizer(
                    rs.attributeValue("ActiveSetDivision"), "/");
            // Exactly three parts are required, but they are not checked to sum to 100 or to stay
            // in range.
            if (stok.countTokens() != 3) {
                throw new ArgumentException("Wrong format of ActiveSetDivision");
            }
            for (int i = 0; i < 3; i++) {
                String d = stok.nextToken();
                // This writes into the field's default array, so a parsed value replaces the
                // 35/33/32 defaults for this instance.
                activeSetDivision[i] = Integer.parseInt(d);
            }
        }
        if (rs.attributeValue("SelectedSets") == null) {
            throw new ArgumentException("Missing attribute SelectedSets.");
        } else {
            StringTokenizer stok = new StringTokenizer(
                    rs.attributeValue("SelectedSets"), ",");
            int nSelected = stok.countTokens();
            // StringTokenizer skips empty tokens, so a value made only of commas counts as zero
            // sets and is rejected here.
            if (nSelected == 0) {
                throw new ArgumentException("Wrong format of SelectedSets");
            }
            selectedSets = new int[nSelected];
            for (int i = 0; i < nSelected; i++) {
                String d = stok.nextToken();
                selectedSets[i] = Integer.parseInt(d);
            }
        }
    }

    /**
     * Processes <b>Configuration</b> element.
     *
     * @param doc XML document
     * @throws ArgumentException Missing or invalid attribute.
     */
    private void processConfigurationTag(Document doc) throws ArgumentException {
        Element cfg = (Element) doc.selectSingleNode("//*/Configuration");
        if (cfg == null) {
            throw new ArgumentException("Missing <Configuration> element in configuration.");
        }
        if (cfg.attributeValue("OptimizeMetrics") == null) {
            throw new ArgumentException("Missing attribute OptimizeMetrics.");
        }
        optimizeMetricsConfigFileName = cfg.attributeValue("OptimizeMetrics");
        if (cfg.attributeValue("HitStatistics") == null) {
            throw new ArgumentException("Missing attribute HitStatistics.");
        }
        hitStatisticsConfigFileName = cfg.attributeValue("HitStatistics");
    }

    /*-------------------------------------------------------------------------------------*/
    /*-------------------------------- Main routines --------------------------------------*/
    /*-------------------------------------------------------------------------------------*/

    private static final String NL = System.getProperty("line.separator");

    /**
     * Program name.
     */
    private static final String PrgName = "ScreeningOptimizer";

    /**
     * Version and copyright info.
     */
    private static final String PrgHeader = NL +
            PrgName + " - Virtual Screening Optimizer " + VersionInfo.getVersion() + "," + NL +
            "(C) 2002-" + VersionInfo.getBuildYear() + " Example Ltd." + NL;

    /**
     * Usage info.
     */
    private static final String UsageInfo = PrgHeader +
            "Tunes and evaluates screening configurations to enrich hits." + NL + NL +
            "Usage: " + PrgName.toLowerCase() + " <configuration file> [options]" + NL + NL +
            "Options: " + NL +
            "  -h, --help               this help message" + NL +
            "  -v, --verbose            verbose" + NL + NL;

    /**
     * Command line parser.
     */
    private static CmdLine cmdLine = null;

    /**
     * Optional arguments.
     */
    private static boolean verbose = false;

    /**
     * Configuration file.
     */
    private static String configFileName = null;

    private static final String SOFTWARE = "Virtual Screening Optimizer CLI";
    private static final String VENDOR = "Beldetia";

    /**
     * Main interface to run screening optimization from command line.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Software information is only set when no caller has set it before, so an embedding
        // application keeps its own.
        if (!LicenseHandler.getInstance().isSoftwareInformationSet())
            LicenseHandler.getInstance().setSoftwareInformation(VENDOR, SOFTWARE);

        try {
            cmdLine = new CmdLine(args);
            if (processCmdLineOptions()) {
                verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);
                ScreeningOptimizer o = new ScreeningOptimizer(configFileName);
                o.run(verbose);
                verboseMsg("Processing finished at " + new GregorianCalendar().getTime() + NL);
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Processes the command line options.
     *
     * @throws ArgumentException Missing or invalid argument.
     */
    private static boolean processCmdLineOptions() throws ArgumentException {
        // With no arguments or with help requested, usage is printed and nothing is run.
        if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
            System.out.println(UsageInfo);
            return false;
        }

        configFileName = cmdLine.getFileName(0);
        if (configFileName == null) {
            throw new ArgumentException("Missing configuration file name.");
        }

        // The verbose flag must be set before the header message below, since verboseMsg checks
        // it.
        verbose = cmdLine.find('v', "verbose") != -1;

        verboseMsg(PrgHeader + NL);
        return true;
    }

    /**
     * If verbose mode is on, displays message on standard output.
     *
     * @param msg message
     */
    private static void verboseMsg(String msg) {
        if (verbose) {
            System.out.print(msg);
        }
    }
}
