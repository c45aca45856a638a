/*
 * Command-line tool that screens a target molecule file and a test-set file against query
 * molecules, and writes tab-separated performance statistics for each chosen descriptor and
 * metric, plus optional histograms of metric values. main resets the static state, can rewrite an
 * XML config into argument tokens, and parses the options into static fields. It then builds the
 * shared MDSet, the three readers, the similarity setup and the evaluator, strictly in that order,
 * before calcStatistics writes the report. All methods share these static fields, so option
 * parsing must finish before initSources (which needs mdSet and tagNames), and initEvaluator must
 * finish before calcStatistics (which needs evaluator).
 */
package beldetia.descriptors;

import beldetia.common.util.ArgumentException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;
import beldetia.util.JChemLicenseUtil;
import beldetia.util.cli.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Produces statistics of given screen(s) of target molecules.
 */
public class HitStatistics {
    /**
     * Line separator
     */
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * Program name placed at the start of the banner that PrgHeader builds.
     */
    private static final String PrgName = "HitStatistics";
    
    /**
     * Program banner
     */
    private static final String PrgHeader = NL + PrgName + " - Molecular Descriptor Screening Statistics " + VersionInfo.getVersion() + "," + NL
            + "(C) 2002-" + VersionInfo.getBuildYear() + " Beldetia Ltd." + NL;
    
    /**
     * Usage info
     */
    private static final String UsageInfo = PrgHeader
            + "Calculates performance statistics of a given screen of target molecules." + NL + NL
            + "Usage: hitstatistics <target file> <test file> <query file> [options]" + NL
            + NL
            + "General options: " + NL
            + "  -h, --help               this help message" + NL
            + "  -x, --expert-help        advanced options for expert users" + NL
            + "  -v, --verbose            verbose" + NL
            + NL
            + "Output options:" + NL
            + "  -o, --output <filepath>  statistics output file name with full path" + NL
            + "  -T, --target-hit-output" + NL
            + "                           output target molecule hits into molecule files" + NL
            + "                             separately for each descriptor and metric with" + NL
            + "                             automatic file naming." + NL
            + "  -e, --precision <prec>   number of decimal places after the decimal point" + NL
            + NL
            + "Descriptor options: " + NL
            + "  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL
            + "                           use/generate descriptors of the given type " + NL
            + "                             according to the type specific flags (see below)" + NL
            + "                             Supported types are: CF, PF" + NL
            + NL
            + "Common descriptor options: " + NL
            + "  -c, --config <configfile> " + NL
            + "                           path and name of the XML configuration file" + NL
            + "  -t, --use-tag [<name>]   use existing descriptor data" + NL
            + "  -M, --metric {<name>}    use the metric <name> as specified in the config file" + NL
            + NL 
            + "Descriptor type specific options: " + NL
            + NL 
            + "2D pharmacophore fingerprint options:" + NL
            + "  -z, --fuzzy <smoothing factor> " + NL
            + "                           generate fuzzy fingerprints with the given" + NL
            + "                              fuzzy smoothing factor " + NL
            + NL 
            + "Similarity options:" + NL
            + "  -Q, --compare-queries    compare against query pharmacophores" + NL
            + "  -H, --compare-hypothesis [<name> [C]]" + NL
            + "                           compare against hypothesis <name>" + NL
            + "                             Valid names are: Minimum, Average, Median." + NL
            + "                             Default hypothesis type is Minimum." + NL
            + "                             'C' indicates consensus fingerprint." + NL
            + "                             This flag may occur more than once with different" + NL
            + "                             hypothesis types." + NL
            + NL 
            + "Statistics options:" + NL
            + "  -b, --by-metrics         calculate statistics by each descriptor and metric" + NL
            + "                             separately" + NL
            + "  -d, --by-descriptors     calculate statistics by each descriptor separately" + NL
            + "  -a, --by-all             calculate overall statistics" + NL
            + "  -s, --metric-distribution <lower bound> <upper bound> <histogram count>" + NL
            + "                           generate information about the distribution of" + NL
            + "                             metric values. Histogram count determines the" + NL
            + "                             number of histograms to be generated (resolution)." + NL
            + "                             From these histograms two gather the number of" + NL
            + "                             dissimilarity values below and above the given" + NL
            + "                             lower and upper bounds." + NL
            + "  -f, --memory-safe-mode   for cases when large number of molecules are to be" + NL
            + "                             processed, in this case dissimilarity values are" + NL
            + "                             not stored, but recalculated, if necessary." + NL
            + NL;
    
    /**
     * Appended after UsageInfo only when -x or --expert-help is given; -h prints UsageInfo alone.
     */
    private static final String ExpertOptions = NL + "Advanced options for expert users:" + NL
            + NL 
            + "2D pharmacophore fingerprint options:" + NL
            + "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL
            + "  -G, --Gaussian-cutoff <value> " + NL
            + "                           not smoothing outside <value>*sigma" + NL
            + "  -B, --smoothing-bound <value> " + NL
            + "                           lower bound for fuzzy smoothing " + NL
            + "  -A, --asymmetrical-smoothing" + NL
            + "                           do not smooth left side" + NL
            + "  -R, --ignore-rotomers   do not take into accound the effect of rotatable" + NL
            + "                             bonds" + NL
            + NL 
            + "Similarity options:" + NL
            + "  -r, --descriptors-and    thresholds for all descriptors, default is any" + NL
            + "  -m, --metrics-and        thresholds for all metrics, default is any" + NL
            + "  -Z, --zero-threshold     percentage threshold for zero limit in median" + NL
            + "                             hypothesis" + NL
            + NL 
            + "Statistics options:" + NL
            + "  -l, --selectivity-asymmetry <value>" + NL
            + "                           asymmetry factor for evaluator function selectivity" + NL
            + "                           effectiveness. Default is 0.5 (no asymmetry)." + NL
            + NL;
    
    
    /**
     * Starts as System.out and is replaced by the -o file; calcStatistics closes it only when it
     * is no longer System.out.
     */
    private static PrintStream outFile = System.out;
    /**
     * Parsed arguments; every process* method reads from this, so it must be set before
     * processCmdLineOptions runs.
     */
    private static CmdLine cmdLine = null;
    
    /**
     * Set from -v; verboseMsg prints only while this is true.
     */
    private static boolean verbose = false;
    /**
     * Positional argument 0, also used as the base of the per-metric hit file names.
     */
    private static String targetFileName = null;
    /**
     * Positional argument 1, read as the set of similars by the evaluator.
     */
    private static String testSetFileName = null;
    /**
     * Positional argument 2; its bare file name, without directories, goes into the hit file
     * names.
     */
    private static String queryFileName = null;
    /**
     * When true, initFileReader builds the target reader from the descriptor names instead of from
     * targetFileName.
     */
    private static boolean descrInput = false;
    private static boolean targetHitOutput = false;
    /**
     * Number of -k flags found by alloc; sizes the four per-descriptor arrays below, which all
     * share the -k order as their index.
     */
    private static int descriptorCount = 0;
    /**
     * Built in processDescriptorOptions, one per -k flag, in the order the flags appear.
     */
    private static MolecularDescriptor[] descriptors = null;
    /**
     * Entry d stays null unless -t was given for descriptor d; initFileReader sets a take-tag only
     * for non-null entries.
     */
    private static String[] tagNames = null;
    /**
     * Descriptor type string exactly as written after -k; used as the row label in the output and
     * in hit file names.
     */
    private static String[] descrNames = null;
    /**
     * Row d lists the metric indices used for descriptor d: those named by -M, or 0 to n-1 when -M
     * is absent.
     */
    private static int[][] metricIndices = null;
    /**
     * Decimal places for every formatted number; each descriptor's parameters receive it before
     * output.
     */
    private static int precision = 2;
    /**
     * Hypothesis type names in the order they were requested; scalingHypoIndex is a position in
     * this list.
     */
    private static List<String> hypoNames = new ArrayList<>();
    /**
     * Negative means -Z was not given; initEvaluator passes it to a median generator only when it
     * is zero or more.
     */
    private static float zeroThreshold = -1.0f;
    
    /**
     * The three readers are opened by initSources and closed at the end of main.
     */
    private static MDReader queryReader = null;
    private static MDReader testSetReader = null;
    private static MDReader targetReader = null;
    
    /**
     * Position in hypoNames of the consensus hypothesis whose components become scaling
     * hypotheses; -1 makes initEvaluator scale with a Minimum hypothesis built from all queries.
     */
    private static int scalingHypoIndex = -1;
    /**
     * From -f; makes calcStatistics pass array readers to each screening call instead of computing
     * all dissimilarities up front.
     */
    private static boolean memorySafeMode = false;
    /**
     * Overridden by -l and passed to the evaluator in initEvaluator.
     */
    private static float alpha = 0.5f; // asymmetric (matrix) evaluator function
    
    /**
     * Set by -Q, or forced on when no -H is given, so that at least one kind of comparison exists.
     */
    private static boolean compareQueries = false;
    /**
     * From -r and -m; initEvaluator turns these into the all-or-one pass rules on the similarity
     * setup.
     */
    private static boolean andDescriptors = false;
    private static boolean andMetrics = false;
    
    /**
     * Report sections; processStatisticsOptions turns off byDescriptors and byAll and falls back
     * to byMetrics when nothing else is left.
     */
    private static boolean byMetrics = false;
    private static boolean byDescriptors = false;
    private static boolean byAll = false;
    private static boolean metricDistribution = false;
    /**
     * Histogram range and bin count for -s; the defaults give 100 bins over 0 to 1.
     */
    private static float lowerBound = 0;
    private static float upperBound = 1;
    private static int nHistograms = 100;
    
    /**
     * Shared with the evaluator, which is built on it, so all queries and metrics must be added
     * before initEvaluator creates the evaluator.
     */
    private static MDSimilarity similarity = new MDSimilarity();
    private static MDHitEvaluator evaluator = null;
    
    /**
     * Holds the descriptors; each MDFileReader reads into it, so it must exist before initSources.
     */
    private static MDSet mdSet = null;
    
    /**
     * Runs config expansion, parsing, setup and the statistics in one fixed order; any exception
     * ends the run after printing its message and stack trace.
     */
    public static void main(String[] args) {
        // Registers the license information for this command-line tool before any work is done.
        JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE_CLI, "hitstatistics");
        // Static fields keep values between calls in one JVM, so each run starts from the
        // defaults.
        clearAllVariables();
        
        try {
            // The form "config <xml file> [more args]" is turned into an ordinary argument list by
            // getArgsFromXML.
            if(args != null && args.length > 0 && args[0].equals("config")){
                args = getArgsFromXML(args);
            }
            
            cmdLine = new CmdLine(args);
            // Returns false after printing help, in which case nothing else runs.
            if (processCmdLineOptions()) {
                // Initialize the common MDSet with the descriptors:
                mdSet = new MDSet(descriptorCount);
                // Entry i of the descriptors array becomes component i of the set, matching the
                // indices used everywhere else.
                mdSet.setDescriptors(descriptors);
                
                // This makes accessing parameters more convenient
                MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
                mdSet.setParameters(mdSetPar);
                
                // Needs mdSet and tagNames, so it comes after the set is built and the options are
                // parsed.
                initSources();
                // Reads the queries through queryReader, so it must follow initSources, and it
                // must come before calcStatistics, which uses the evaluator.
                initEvaluator();
                
                verboseMsg(NL + "Processing started at " + (new GregorianCalendar()).getTime() + NL);
                // Writes the whole report and flushes or closes outFile.
                calcStatistics();
                
                // Reached only when no exception occurred; on failure the catch below runs and
                // these closes are skipped.
                queryReader.close();
                targetReader.close();
                testSetReader.close();
                
                verboseMsg("Processing finished at " + (new GregorianCalendar()).getTime() + NL);
            }
            
        } catch (Exception ex) {
            // Errors are reported on stderr and main then returns normally.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Puts every static field back to its declared default so that repeated main calls in one JVM
     * start alike.
     */
    private static void clearAllVariables() {
        outFile = System.out;
        cmdLine = null;
        
        verbose = false;
        targetFileName = null;
        testSetFileName = null;
        queryFileName = null;
        descrInput = false;
        targetHitOutput = false;
        descriptorCount = 0;
        descriptors = null;
        tagNames = null;
        descrNames = null;
        metricIndices = null;
        precision = 2;
        hypoNames = new ArrayList<>();
        
        queryReader = null;
        testSetReader = null;
        targetReader = null;
        
        scalingHypoIndex = -1;
        memorySafeMode = false;
        alpha = 0.5f;
        
        compareQueries = false;
        andDescriptors = false;
        andMetrics = false;
        
        byMetrics = false;
        byDescriptors = false;
        byAll = false;
        metricDistribution = false;
        lowerBound = 0;
        upperBound = 1;
        nHistograms = 100;
        
        similarity = new MDSimilarity();
        evaluator = null;
        
        mdSet = null;
    }
    
    /**
     * Writes the per-metric screening rows and, if asked, the metric histograms, then flushes or
     * closes outFile.
     */
    private static void calcStatistics() throws MDReaderException {
        // These MDReaders are to be used by the evaluator.
        MDReader tReader = targetReader;
        MDReader tsReader = testSetReader;
        
        // Must be set before the first dissimilarity is computed, since both branches below lead
        // to computing dissimilarities.
        similarity.setComponentWise(true);
        
        // In normal mode all dissimilarities are computed once here and kept by the evaluator, so
        // later screen and distribution calls need no readers.
        if (!memorySafeMode) {
            evaluator.calcDissimilarity(tsReader, tReader);
        } else {
            // in memory safe mode the array is not stored in progress
            tsReader = new MDArrayReader(testSetReader);
            // Wrapped readers are handed to every screen call, and the values are computed again
            // each time they are needed.
            tReader = new MDArrayReader(targetReader);
        }
        
        // In memory-safe mode the molecule counts are not yet known here, so they are written
        // after the first screening call instead.
        initOutFile();
        
        // Shared by both report loops, so the molecule counts are written only once even when both
        // sections run.
        boolean firstTime = true;
        if (byMetrics) {
            if (!memorySafeMode) {
                // In memory-safe mode the header is written after the first screen so that the
                // counts come before it.
                writeHeaderToOutFile();
            }
            
            for (int d = 0; d < descriptorCount; ++d) {
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                // Sets the precision on the descriptor's own parameters, which is where getDecForm
                // later gets its format.
                params.setOutputPrecision(precision);
                
                for (int m = 0; m < metricIndices[d].length; ++m) {
                    int index = metricIndices[d][m];
                    // Selects the metric, so that getThreshold below returns this metric's
                    // threshold.
                    params.setCurrentParametrizedMetric(index);
                    
                    float[] E;
                    if (!memorySafeMode) {
                        // E holds one value per entry of evaluator.evaluatorFunctions, in the same
                        // column order as the header.
                        E = evaluator.screen(d, index, params.getThreshold());
                    } else {
                        E = evaluator.screen(d, index, params.getThreshold(), tsReader, tReader);
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            writeHeaderToOutFile();
                            firstTime = false;
                        }
                    }
                    
                    // Also reads the hit counts that this screen call left in the evaluator, so it
                    // must follow the call directly.
                    writeEvaluatorValuesToOutFile(d, index, E);
                }
            }
        }
        
        if (byDescriptors) {
            // not yet implemented
        }
        
        if (byAll) {
            // not yet implemented
        }
        
        if (metricDistribution) {
            // Written once, above the per-descriptor blocks, each of which starts with the
            // descriptor name.
            writeDistributionHeaderToOutFile();
            for (int d = 0; d < descriptorCount; ++d) {
                String descrName = descrNames[d];
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                params.setOutputPrecision(precision);
                
                writeDescrToOutFile(descrName);
                for (int m = 0; m < metricIndices[d].length; ++m) {
                    int index = metricIndices[d][m];
                    params.setCurrentParametrizedMetric(index);
                    
                    // Holds the bin edges: nHistograms bins need nHistograms + 1 edges, so 4 bins
                    // over 0 to 1 would use 0, 0.25, 0.5, 0.75 and 1 if the bins are equal.
                    float[] values = new float[nHistograms + 1];
                    int[] distr;
                    if (!memorySafeMode) {
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound,
                                nHistograms, values);
                    } else {
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound,
                                nHistograms, values, tsReader, tReader);
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            firstTime = false;
                        }
                    }
                    // Prints bin i as [values[i], values[i+1]] followed by count distr[i].
                    writeDistributionToOutFile(d, values, distr);
                }
            }
        }
        // System.out is only flushed, not closed, when no -o file was given.
        if (outFile != System.out) {
            outFile.close();
        } else {
            outFile.flush();
        }
    }
    
    /**
     * Writes the report preamble: the three file names and the number of queries, which includes
     * any hypotheses added by initEvaluator.
     */
    private static void initOutFile() {
        outFile.println("Target file name\t" + targetFileName);
        outFile.println("Test set file name\t" + testSetFileName);
        outFile.println("Query file name\t" + queryFileName);
        outFile.println();
        outFile.println("Number of queries\t" + similarity.getNrOfQueries());
        // The test-set and target counts come from the dissimilarities computed in calcStatistics,
        // which memory-safe mode skips.
        if (!memorySafeMode) {
            outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
            outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
            outFile.println();
        }
    }
    
    /**
     * One column per evaluator function, then the fixed count columns written by
     * writeEvaluatorValuesToOutFile.
     */
    private static void writeHeaderToOutFile() {
        outFile.print("Descr\tMetric\t");
        // The loop walks evaluator.evaluatorFunctions, so the column order matches the float array
        // that screen returns.
        for (int i = 0; i < evaluator.evaluatorFunctions.length; ++i) {
            outFile.print(evaluator.evaluatorFunctions[i] + "\t");
        }
        outFile.println("Threshold\tTest Hits\tTarget Hits\tBefore actives");
    }
    
    /**
     * Writes a descriptor name
     */
    private static void writeDescrToOutFile(String descrName) {
        outFile.println(descrName);
    }
    
    /**
     * Used in memory-safe mode once the first screening call has filled in the counts.
     */
    private static void writeMoleculeNumbersToOutFile() {
        outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
        outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
        outFile.println();
    }
    
    /**
     * Writes one report row for the given descriptor and metric from the most recent screen call,
     * and can also export that metric's target hits to a molecule file.
     */
    private static void writeEvaluatorValuesToOutFile(
            int descrIndex,
            int metricIndex,
            float[] E) throws MDReaderException {
        // Format built from the precision set in calcStatistics.
        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();
        
        outFile.print(descrNames[descrIndex] + "\t" + descriptors[descrIndex].getMetricName() + "\t");
        for (int i = 0; i < E.length; i++) {
            // NaN values are printed through Float's own string form instead of the decimal
            // format.
            if (Float.isNaN(E[i])) {
                outFile.print(E[i] + "\t");
            } else {
                outFile.print(decFormat.format(E[i]) + "\t");
            }
        }
        // write the number of positive and negative hits
        int nDissimilarHits = evaluator.getNumberOfDissimilarHits();
        // One list per query, holding the dissimilars recorded for that query.
        List[] dissimilars = evaluator.getInsertedDissimilars();
        int nInsertedDissimilars = 0;
        // The total over all queries goes in the column after the target hit count.
        for (int i = 0; i<dissimilars.length; ++i) {
            nInsertedDissimilars += dissimilars[i].size();
        }

        // Threshold, test hits, target hits and the total inserted dissimilars, in that column
        // order.
        outFile.print(decFormat.format(evaluator.getThreshold(descrIndex, metricIndex)) + "\t"
                + evaluator.getNumberOfSimilarHits() + "\t" + nDissimilarHits + "\t"
                + nInsertedDissimilars);
        
        // List dissimilars integer list counts actives for each query individually
        outFile.print("\t" + dissimilars[0].size());
        // The per-query sizes go in a single comma-separated cell; the first entry is written
        // before the loop, so at least one list must exist.
        for (int i = 1; i < dissimilars.length; ++i) {
            outFile.print(", " + dissimilars[i].size());
        }
        outFile.println();
        
        // Write target hits into their own file
        if (targetHitOutput) {
            // Takes the ids one by one from the evaluator, exactly nDissimilarHits of them; the
            // file walk below expects them in ascending target order.
            int[] targetHitIds = new int[nDissimilarHits];
            for (int i = 0; i < nDissimilarHits; ++i) {
                targetHitIds[i] = evaluator.getNextDissimilarHit();
            }
            
            // file name
            int nDissimilars = evaluator.getNumberOfDissimilars();
            int hitCounter = 0;
            // For example, targets t.sdf, queries /q/a.sdf, descriptor CF and metric M with
            // hypotheses Minimum and Median give t.sdf-a.sdf-CF-M-Minimum-Median plus the
            // extension. The target path is kept whole, so the file lands next to the target file.
            StringBuilder fn = new StringBuilder(targetFileName + "-" + new File(queryFileName).getName()
                    + "-" + descrNames[descrIndex] + "-" + descriptors[descrIndex].getMetricName());
            for (int i = 0; i < hypoNames.size(); ++i) {
                fn.append("-" + hypoNames.get(i));
            }
            
            // The target file is read again from the start so that molecules can be matched to hit
            // ids by their position.
            try (BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(targetFileName)); MolImporter molImp = new MolImporter(new MolInputStream(inFile))) {
                String inFormat = molImp.getFormat();
                
                // A mol input is written as sdf, so that many molecules can go into one file.
                String outFormat = (inFormat.equals("mol")) ? "sdf" : inFormat;

                // The extension follows the output format: .sdf for mol input, .smiles for
                // Daylight formats, otherwise the format name.
                String outExtension = (inFormat.equals("mol")) ? ".sdf" : (MoleculePropertiesUtil.isDaylightFormat(inFormat)) ? ".smiles" : "." + inFormat;
                
                // Line-based Daylight formats get a newline after each exported molecule; other
                // formats add nothing.
                String sep = (MoleculePropertiesUtil.isDaylightFormat(inFormat)) ? "\n" : "";
                
                fn.append(outExtension);
                PrintStream targetHitFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn.toString())));
                Molecule molecule = molImp.read();
                // Walks target positions i while keeping the next expected hit. With ids {2, 5},
                // molecules 0 to 5 are read, 2 and 5 are written, and the loop stops once
                // hitCounter reaches 2.
                for (int i = 0; i < nDissimilars && hitCounter < nDissimilarHits; ++i) {
                    // Only the next expected id is compared, so an id that is lower than the
                    // current position is never matched.
                    if (i == targetHitIds[hitCounter]) {
                        targetHitFile.print(MolExporter.exportToFormat(molecule, outFormat) + sep);
                        ++hitCounter;
                    }
                    molecule = molImp.read();
                }
                targetHitFile.close();
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
    }
    
    /**
     * Writes one line per bin under the metric name, using the descriptor's decimal format for the
     * bin edges.
     */
    private static void writeDistributionToOutFile(int descrIndex, float[] values, int[] distr) {
        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();
        outFile.println("\t" + descriptors[descrIndex].getMetricName());
        for (int i = 0; i < nHistograms; ++i) {
            outFile.println("\t\t\t["
                    + decFormat.format(values[i]) + ", "
                    + decFormat.format(values[i + 1]) + "]\t"
                    + distr[i]);
        }
    }
    
    private static void writeDistributionHeaderToOutFile() {
        outFile.println("\nMetric Distributions\n");
    }
    
    /**
     * Builds the comparison setup (individual queries, hypotheses, scaling, metrics and pass
     * rules) and then creates the evaluator on it.
     */
    private static void initEvaluator() throws MDReaderException {
        // Buffers the queries so that reset can replay them for each pass below.
        MDArrayReader qar = new MDArrayReader(queryReader);
        if (compareQueries) {
            // Each query is added as its own comparison; reset rewinds the buffer for the
            // hypothesis passes.
            similarity.addQueries(qar);
            qar.reset();
        }
        
        for (int h = 0; h < hypoNames.size(); ++h) {
            // A new generator for each requested name, so hypotheses of the same type are built
            // independently.
            MDHypothesisGenerator hypoGen = MDHypothesisCreator.create(hypoNames.get(h));
            if (hypoGen instanceof MDMedHypothesisGenerator) {
                // The -Z percentage applies only to median generators, and only when it was given.
                if (zeroThreshold >= 0) {
                    ((MDMedHypothesisGenerator) hypoGen).setZeroPercentageThreshold(zeroThreshold);
                }
            }
            
            // Every query feeds the generator; reset afterwards lets the next hypothesis or the
            // scaling pass read them again.
            for (MDSet query = qar.next(); query != null; query = qar.next()) {
                hypoGen.add(query);
            }
            qar.reset();
            
            MDSet hypothesis = hypoGen.generate();
            // The generated hypothesis is added as one more query, after any individual queries
            // added above.
            similarity.addQuery(hypothesis);

            // Optionally, scale fingerprints.
            if (h == scalingHypoIndex) {
                for (int d = 0; d < hypothesis.size(); ++d) {
                    MolecularDescriptor component = hypothesis.getDescriptor(d);
                    component.getParameters().setScalingHypothesis(component);
                }
            }
        }
        
        // Without a consensus hypothesis, scale with the minimum hypothesis of the queries.
        if (scalingHypoIndex == -1) {
            // Uses the same query buffer, so it needs the reset done after the previous pass.
            MDMinHypothesisGenerator hypoGen = new MDMinHypothesisGenerator();
            for (MDSet query = qar.next(); query != null; query = qar.next()) {
                hypoGen.add(query);
            }
            qar.reset();
            
            MDSet hypothesis = hypoGen.generate();
            // mdSet.size() equals descriptorCount, so every descriptor gets a scaling hypothesis.
            for (int d = 0; d < mdSet.size(); ++d) {
                MolecularDescriptor component = hypothesis.getDescriptor(d);
                component.getParameters().setScalingHypothesis(component);
            }
        }
        
        for (int d = 0; d < descriptorCount; ++d) {
            for (int m = 0; m < metricIndices[d].length; ++m) {
                // Registers each chosen metric of each descriptor with a threshold of
                // Float.MAX_VALUE.
                similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);
            }
        }
        
        // With -m a candidate must pass every metric, otherwise one metric is enough; -r works the
        // same way for descriptors below.
        if (andMetrics) {
            similarity.passWithAllMetrics();
        } else {
            similarity.passWithOneMetric();
        }
        
        if (andDescriptors) {
            similarity.passWithAllDescriptors();
        } else {
            similarity.passWithOneDescriptor();
        }
        
        // Created last, after the similarity setup is complete; the alpha from -l is applied to it
        // right away.
        evaluator = new MDHitEvaluator(similarity);
        evaluator.setSelectivityAsymmetryFactor(alpha);
    }
    
    /**
     * Returns false when only help was printed. Otherwise it fills every option field, in an order
     * where alloc comes before the descriptor options that fill its arrays.
     */
    private static boolean processCmdLineOptions()
            throws ArgumentException, IOException, ParseException, MDReaderException, MDParametersException {
        // With no arguments at all the general usage is printed, just as with -h.
        if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
            // print general usage (missing mandatory args)
            System.out.println(UsageInfo);
            return false;
        } else if (cmdLine.find('x', "expert-help") != -1) {
            System.out.println(UsageInfo + ExpertOptions);
            return false;
        }
        
        // All three positional file names are needed before anything else is read.
        getInputFileNames();
        alloc();
        verbose = (cmdLine.find('v', "verbose") != -1);
        // The banner goes through verboseMsg, so it is printed only with -v.
        verboseMsg(PrgHeader + NL);
        
        processOutputOptions();
        processDescriptorOptions();
        processSimilarityOptions();
        processStatisticsOptions();
        // Runs last and reports whatever the earlier lookups left unused.
        processRemaining();
        
        return true;
    }
    
    /**
     * Reads positional arguments 0, 1 and 2 in order. If, for example, only the target is given,
     * this fails with "Missing similar and query file names".
     */
    private static void getInputFileNames() throws ArgumentException {
        targetFileName = cmdLine.getFileName(0);
        if (targetFileName == null) {
            throw new ArgumentException("Missing target, similar and query file names");
        }
        
        testSetFileName = cmdLine.getFileName(1);
        if (testSetFileName == null) {
            throw new ArgumentException("Missing similar and query file names");
        }
        
        queryFileName = cmdLine.getFileName(2);
        if (queryFileName == null) {
            throw new ArgumentException("Missing query file name");
        }
    }
    
    /**
     * Counts the -k flags and sizes the per-descriptor arrays; zero descriptors is an error.
     */
    private static void alloc() throws ArgumentException {
        descriptorCount = cmdLine.countFlag('k', "descriptor");
        if (descriptorCount == 0) {
            throw new ArgumentException("At least one molecular descriptor should be specified");
        }
        descriptors = new MolecularDescriptor[descriptorCount];
        metricIndices = new int[descriptorCount][];
        tagNames = new String[descriptorCount];
        descrNames = new String[descriptorCount];
    }
    
    /**
     * Reads -e, -o and -T; the precision given here applies to every descriptor.
     */
    private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
        // -e, --precision <prec>
        int precPos = cmdLine.find('e', "precision", 1);
        if (precPos != -1) {
            precision = cmdLine.getInt(precPos + 1);
        }
        // -o, --output <filepath>
        int outPos = cmdLine.find('o', "output", 1);
        if (outPos != -1) {
            String fn = cmdLine.getString(outPos + 1);
            try {
                // If the file cannot be created, an error is printed and outFile stays System.out.
                outFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
        // -T, --target-hit-output
        targetHitOutput = (cmdLine.find('T', "target-hit-output") != -1);
    }
    
    /**
     * Builds descriptor i from the i-th -k block: its type, tag, type-specific parameters and
     * metric list.
     */
    private static void processDescriptorOptions() throws ArgumentException, IOException, ParseException, MDParametersException {
        //-k, --descriptor <type> ...
        for (int i = 0; i < descriptorCount; ++i) {
            // Brackets the lookups for descriptor i, so that -c, -t, -M and similar flags are read
            // within this -k block.
            cmdLine.lockDynamicBlock('k', "descriptor");
            String descrType = cmdLine.getParamString('k', "descriptor");
            if (descrType == null) {
                throw new ArgumentException("Missing descriptor type name");
            }
            // The type is stored as written, so PF and PharmacophoreFingerprint label the output
            // differently.
            descrNames[i] = descrType;
            
            // Runs before the type-specific options because the default tag name is the type
            // string.
            processCommonDescriptorOptions(i, descrType);
            
            if (descrType.equals("PF") || descrType.equals("PharmacophoreFingerprint")) {
                processPFOptions(i);
                // Must come after processPFOptions, which sets descriptors[i];
                // processCommonMetricOptions reads its metrics from it.
                processCommonMetricOptions(i);
                
            } else if (descrType.equals("CF") || descrType.equals("ChemicalFingerprint")) {
                processCFOptions(i);
                processCommonMetricOptions(i);
            } else {
                // Try, if it is a custom MolecularDescriptor implementation (may exist or not):
                MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);
                
                int cPos = cmdLine.find('c', "config", 1);
                // A -c file is required only if the custom descriptor says it needs one.
                if ((cPos == -1) && md.needsConfig()) {
                    throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
                }
                
                String paramName = md.getParametersClassName();
                try {
                    // Loads the parameters class the descriptor names, through its no-argument
                    // constructor.
                    Class<?> p = Class.forName(paramName);
                    MDParameters params = (MDParameters) p.getDeclaredConstructor().newInstance();
                    if (md.needsConfig()) {
                        params.fromFile(new File(cmdLine.getString(cPos + 1)));
                    } 
                    md.setParameters(params);
                    descriptors[i] = md;
                    processCommonMetricOptions(i);
                } catch (Exception cnfe) {
                    cnfe.printStackTrace();
                    throw new ArgumentException("Wrong name: custom MolecularDescriptor " + descrType + " is not available. Failed to access MDParameters subclass " + paramName + ".");
                }
            }
            cmdLine.unlockDynamicBlock();
        }
    }
    
    /**
     * -t takes zero or one value. A bare -t uses the descriptor type as the tag name, so "-k CF
     * -t" reads tag CF.
     */
    private static void processCommonDescriptorOptions(int descrId, String defaultTagName) throws ArgumentException {
        // -t, --use-tag [<name>]
        int tPos = cmdLine.find('t', "use-tag", 0, 1);
        if (tPos != -1) {
            tagNames[descrId] = (cmdLine.getParamCount(tPos) == 0) ? defaultTagName : cmdLine.getString(tPos + 1);
        }
    }
    
    /**
     * Fills metricIndices for one descriptor, which must already be stored in descriptors.
     */
    private static void processCommonMetricOptions(int descrId) throws ArgumentException {
        MolecularDescriptor md = descriptors[descrId];
        // -M, --metric {<name>}
        int metrPos = cmdLine.find('M', "metric", 0, md.getNumberOfMetrics());
        if (metrPos != -1) {
            int mp = cmdLine.getParamCount(metrPos);
            if (mp == 0) {
                throw new ArgumentException("Missing metric name after the --metric option");
            }
            metricIndices[descrId] = new int[mp];
            for (int i = 1; i <= mp; ++i) {
                // Parameters start at metrPos + 1, so the loop runs from 1 to mp and stores them
                // at index i - 1.
                metricIndices[descrId][i - 1] = md.getMetricIndex(cmdLine.getString(metrPos + i));
            } 
        } else {
            verboseMsg("No metric selected for descriptor " + descrNames[descrId] + ", using all available metrics." + NL);
            // Without -M, a descriptor with 3 metrics gets {0, 1, 2}.
            metricIndices[descrId] = new int[md.getNumberOfMetrics()];
            for (int mi = 0; mi < md.getNumberOfMetrics(); ++mi) {
                metricIndices[descrId][mi] = mi;
            }
        }
    }
    
    /**
     * Builds a pharmacophore fingerprint from the -c file plus any smoothing, rotatable-bond and
     * PMAP options found.
     */
    private static void processPFOptions(int descrId) throws ArgumentException, IOException, ParseException, MDParametersException {
        // -c, --config <configfile>
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing PF configuration");
        }
        // The config file is read first, and the flags below override what it sets.
        PFParameters params = new PFParameters(new File(cmdLine.getString(cPos + 1)));
        
        // -z, --fuzzy <smoothing factor>
        int zPos = cmdLine.find('z', "fuzzy", 1);
        if (zPos != -1) {
            params.setFuzzySmoothingFactor(cmdLine.getFloat(zPos + 1));
        }
        
        // -G, --Gaussian-cutoff <value>
        int gPos = cmdLine.find('G', "Gaussian-cutoff", 1);
        if (gPos != -1) {
            params.setFuzzyCutOff(cmdLine.getFloat(gPos + 1));
        }
        
        // -B, --smoothing-bound <value>
        int bPos = cmdLine.find('B', "smoothing-bound", 1);
        if (bPos != -1) {
            params.setFuzzyLowerBound(cmdLine.getInt(bPos + 1));
        }
        
        // -A, --asymmetrical-smoothing
        int aPos = cmdLine.find('A', "asymmetrical-smoothing");
        if (aPos != -1) {
            params.setSymmetricalFuzzy(false);
        }
        
        // -R, --ignore-rotomers
        int rPos = cmdLine.find('R', "ignore-rotomers");
        if (rPos != -1) {
            params.setIgnoreRotatableBonds(true);
        }
        
        // -P, --PMAP-tag [<name>]
        int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
        if (pPos != -1) {
            params.setUsePMAP(cmdLine.getString(pPos + 1));
        }
        
        // The descriptor is built from the string form of the parameters.
        descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
    }
    
    /**
     * Builds a chemical fingerprint whose parameters come only from the -c file.
     */
    private static void processCFOptions(int descrId) throws ArgumentException, MDParametersException {
        // -c, --config <configfile>
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing CF configuration");
        }
        CFParameters params = new CFParameters(new File(cmdLine.getString(cPos + 1)));
        descriptors[descrId] = new ChemicalFingerprint(params);
    }
    
    /**
     * Collects the -H hypotheses, -Z, -Q, -r and -m.
     */
    private static void processSimilarityOptions() throws ArgumentException {
        // -H, --compare-hypothesis [<name> [C]]
        for (int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2); hypoPos != -1; hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2)) {
            // A bare -H adds Minimum and also makes it the consensus hypothesis used for scaling.
            if (cmdLine.getParamCount(hypoPos) == 0) {
                verboseMsg("Using Minimum hypothesis" + NL);
                hypoNames.add("Minimum");
                scalingHypoIndex = hypoNames.size() - 1;
            } else {
                // The name must match one of MDHypothesisCreator.typeNames exactly; an unknown
                // name adds nothing here.
                for (int h = 0; h < MDHypothesisCreator.typeNames.length; h++) {
                    if (cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {
                        hypoNames.add(MDHypothesisCreator.typeNames[h]);
                        // A second value of C marks this hypothesis as the consensus; any other
                        // value is reported and ignored.
                        if (cmdLine.getParamCount(hypoPos) == 2) {
                            if (cmdLine.getString(hypoPos + 2).equals("C")) {
                                scalingHypoIndex = hypoNames.size() - 1;
                            } else {
                                System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
                            }
                        }
                    }
                }
                
                // The fallback applies only while the list is still empty, so an unknown name
                // after a valid -H adds nothing.
                if (hypoNames.isEmpty()) {
                    System.err.println("Missing or bad hypothesis name, using Minimum");
                    hypoNames.add("Minimum");
                    scalingHypoIndex = 0;
                }
            }
        }
        
        // -Z, --zero-threshold [percentage]
        int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
        if (zeroThreshPos != -1) {
            zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
            // Allowed range is (0, 100]; for example 0 or 150 throws, while 100 is accepted.
            if (zeroThreshold <= 0.0f || zeroThreshold > 100.0f) {
                throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
            }
        }
        
        // -Q, --compare-queries
        compareQueries = (cmdLine.find('Q', "compare-queries") != -1);
        
        // With neither -H nor -Q, the individual queries are compared.
        if (hypoNames.isEmpty() && !compareQueries) {
            System.err.println("Comparing against all individual queries");
            compareQueries = true;
        }
        
        // -r, --descriptors-and
        andDescriptors = (cmdLine.find('r', "descriptors-and") != -1);
        
        // -m, --metrics-and
        andMetrics = (cmdLine.find('m', "metrics-and") != -1);
    }
    
    /**
     * Reads the report sections, the -s histogram settings, -f and -l.
     */
    private static void processStatisticsOptions() throws ArgumentException {
        // -d, --by-descriptors
        byDescriptors = (cmdLine.find('d', "by-descriptors") != -1);
        
        // -a, --by-all
        byAll = (cmdLine.find('a', "by-all") != -1);
        
        // -b, --by-metrics
        byMetrics = (cmdLine.find('b', "by-metrics") != -1);
        
        // -s, --metric-distribution <lower bound> <upper bound> <histogram count>
        int metricDistPos = cmdLine.find('s', "metric-distribution", 3);
        if (metricDistPos != -1) {
            metricDistribution = true;
            lowerBound = cmdLine.getFloat(metricDistPos + 1);
            upperBound = cmdLine.getFloat(metricDistPos + 2);
            nHistograms = cmdLine.getInt(metricDistPos + 3);
        }
        
        // -d and -a are reported on stderr and switched off before the fallback test below.
        if (byDescriptors) {
            notYetImplemented('d', "by-descriptors");
            byDescriptors = false;
        }
        if (byAll) {
            notYetImplemented('a', "by-all");
            byAll = false;
        }
        
        // -f, --memory-safe-mode
        memorySafeMode = (cmdLine.find('f', "memory-safe-mode") != -1);
        
        // Only -d given means byDescriptors is cleared above and byMetrics becomes true here.
        if (!byDescriptors && !byMetrics && !byAll && !metricDistribution) {
            byMetrics = true;
        }
        
        // -l, selectivity asymmetry factor
        int selectivityPos = cmdLine.find('l', "selectivity-asymmetry", 1);
        if (selectivityPos != -1) {
            alpha = cmdLine.getFloat(selectivityPos + 1);
        }
    }
    
    private static void processRemaining(){
        // Prints each leftover argument that the option lookups did not use, one per line.
        String unprocessed = cmdLine.getUnused();
        while (unprocessed != null) {
            System.err.println(unprocessed);
            unprocessed = cmdLine.getUnused();
        }
    }
    
    /**
     * Opens the three readers; only the target reader can be switched to descriptor-name input.
     */
    private static void initSources() throws MDReaderException {
        // If descrInput has been found, it tells not to assume that filenames
        // point to molecule files, but use them as "descriptor" names, ignoring
        // MD and tag specifications.
        targetReader = initFileReader(targetFileName, descrInput);
        testSetReader = initFileReader(testSetFileName, false);
        queryReader = initFileReader(queryFileName, false);
        
        // All three readers get the same settings: generated ids and no cloning of results.
        targetReader.setGenerateId(true);
        targetReader.setCloneResult(false);
        testSetReader.setGenerateId(true);
        testSetReader.setCloneResult(false);
        queryReader.setGenerateId(true);
        queryReader.setCloneResult(false);
    }
    
    /**
     * Sets up a MolecularDescriptorReader for the given file.
     */
    private static MDReader initFileReader(String fn, boolean descrInput) throws MDReaderException {
        if (descrInput) {
            return new MDFileReader(descrNames);
        } else {
            // Reads into the shared mdSet, so mdSet must already exist.
            MDFileReader r = new MDFileReader(fn, mdSet);
            for (int i=0; i<descriptorCount; ++i) {
                if (tagNames[i] != null) {
                    r.setTakeTag(i, tagNames[i]);
                }
            }
            
            return r;
        }
    }
    /**
     * Prints a warning on stderr; the caller clears the flag itself.
     */
    private static void notYetImplemented(char shortForm, String longForm) {
        System.err.println("Option -" + shortForm + ", --" + longForm + " is not yet implemented, ignored");
    }
    /**
     * Writes to System.out, not to outFile, so verbose text never mixes into the report.
     */
    private static void verboseMsg(String msg) {
        if (verbose) {
            System.out.print(msg);
        }
    }

    // XML
    /**
     * Parses the input config file and combines the options found there with
     * the remaining program parameters given on the command line.
     */
    private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException, SAXException {
        String xmlFileName = args[1];
        
        Document doc = SafeXmlReader.INSTANCE.readXml(xmlFileName);

        StringBuffer sb = new StringBuffer();
        // Returns true if the XML holds an Input element, which decides whether the XML tokens or
        // the extra arguments come first.
        boolean inputInXml = transformInput(sb, doc);
        transformOutput(sb, doc);
        transformDescriptors(sb, doc);
        transformSimilarityOptions(sb, doc);
        transformStatisticsOptions(sb, doc);

        // Splits on whitespace, so an attribute value that contains spaces becomes several tokens.
        StringTokenizer stk = new StringTokenizer(sb.toString());
        // The two dropped entries are "config" and the XML path.
        String[] newArgs = new String[stk.countTokens()+args.length-2];  //1 for the XML configfile & 1 for "config"
        int i = 0;
        
        // Without Input in the XML, the extra arguments must hold the file names and are placed
        // first. For example, "config c.xml t s q" gives t s q followed by the XML options.
        if(!inputInXml) {
            for (int j = 2; j < args.length; ++j) {
                newArgs[i++] = args[j];
            }
        }
        while (stk.hasMoreTokens()) {
            newArgs[i++] = stk.nextToken();
        }
        // With Input in the XML, the three file names lead and the extra arguments follow the XML
        // options.
        if(inputInXml) {
            for (int j = 2; j < args.length; ++j) {
                newArgs[i++] = args[j];
            }
        }
        
        return newArgs;
    }
    
    /**
     * Appends the three file names as positional tokens, in target, test and query order.
     */
    private static boolean transformInput(StringBuffer sb, Document doc) {
        // Takes the first Input element found below the document root.
        Element inp = (Element) doc.selectSingleNode("//*/Input");
        if(inp == null) {
            return false;
        }
        // An absent attribute appends the text "null", because StringBuffer.append does that for a
        // null String.
        sb.append(inp.attributeValue("TargetFile")).append(' ');
        sb.append(inp.attributeValue("TestFile")).append(' ');
        sb.append(inp.attributeValue("QueryFile")).append(' ');
        return true;
    }

    /**
     * Transforms the "Output" XML element into the corresponding command-line option representation.
     * Does nothing if there is no "Output" XML element.
     */
    private static void transformOutput(StringBuffer sb, Document doc) {
        // Turns FileName, Precision and TargetHitOutput into -o, -e and -T.
        Element out = (Element) doc.selectSingleNode("//*/Output");
        if(out == null) {
            return;
        }
        String fn = out.attributeValue("FileName");
        if(fn != null) {
            sb.append(" -o ").append(fn).append(' ');
        }
        String prec = out.attributeValue("Precision");
        if(prec != null) {
            sb.append(" -e ").append(prec).append(' ');
        }
        String targetHitOut = out.attributeValue("TargetHitOutput");
        // Only the exact value "true" adds -T.
        if("true".equals(targetHitOut)) {
            sb.append(" -T ");
        }
    }

    /**
     * Transforms the "Descriptors" XML element into the corresponding command-line option representation.
     */
    private static void transformDescriptors(StringBuffer sb, Document doc) {
        // Each Descriptor element becomes one -k block, in document order.
        List<Element> l = doc.selectNodes("//*/Descriptors/Descriptor").stream().map(node -> (Element) node).toList();
        Iterator<Element> it = l.iterator();
        Element e;
        String type;
        String tag;
        while(it.hasNext()) {
            e = it.next();
            type = e.attributeValue("Type");
            // -c is always written with the ConfigFile attribute, even when that attribute is
            // missing.
            sb.append(" -k ").append(type).append(" -c ").append(e.attributeValue("ConfigFile"));
            tag = e.attributeValue("UseTag");
            if(tag != null) {
                sb.append(" -t ").append(tag);
            }
            appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
            // Both attributes map to -z, so an element with both yields two -z flags.
            appendOptional(sb, e, "FuzzySmoothingVector", "-z");
            appendOptional(sb, e, "GaussianCutoff", "-G");
            appendOptional(sb, e, "SmoothingBound", "-B");
            if ("true".equals(e.attributeValue("AsymmetricalSmoothing"))) {
                sb.append(" -A ");
            }
            if ("true".equals(e.attributeValue("IgnoreRotatableBonds"))) {
                sb.append(" -R ");
            }
            // The metric names must follow the other options of this -k block.
            transformMetrics(sb, e.selectNodes("Metrics/Metric").stream().map(node -> (Element) node).collect(Collectors.toList()));
        }
    }

    /**
     * Transforms the "Metrics" XML element into the corresponding command-line option representation.
     */
    private static void transformMetrics(StringBuffer sb, List<Element> metrics) {
        // Writes a single -M before the first name; with no Metric elements nothing is written,
        // and all metrics are then used.
        boolean first = true;
        Iterator<Element> it = metrics.iterator();
        Element e;
        while(it.hasNext()) {
            e = it.next();
            if(first) {
                sb.append(" -M ");
                first = false;
            }
            // Metric names are separated by spaces, so each name becomes its own token.
            sb.append(e.attributeValue("Name")).append(' ');
        }
    }

    /**
     * Transforms the "SimilarityOptions" XML element into the corresponding command-line option representation.
     */
    private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
        // Turns CompareQueries, MetricsAnd, DescriptorsAnd, each Hypothesis and ZeroThreshold into
        // -Q, -m, -r, -H and -Z.
        Element inp = (Element) doc.selectSingleNode("//*/SimilarityOptions");
        if(inp == null) {
            return;
        }

        if(inp.attributeValue("CompareQueries") != null && inp.attributeValue("CompareQueries").equals("true")) {
            sb.append(" -Q ");
        }

        if(inp.attributeValue("MetricsAnd") != null && inp.attributeValue("MetricsAnd").equals("true")) {
            sb.append(" -m ");
        }

        if(inp.attributeValue("DescriptorsAnd") != null && inp.attributeValue("DescriptorsAnd").equals("true")) {
            sb.append(" -r ");
        }

        List<Element> l = inp.selectNodes("Hypotheses/Hypothesis").stream().map(node -> (Element) node).toList();
        Iterator<Element> it = l.iterator();
        Element e;
        while(it.hasNext()) {
            e = it.next();
            // One -H per Hypothesis element, with C appended when Consensus is "true".
            sb.append(" -H ").append(e.attributeValue("Type"));
            if(e.attributeValue("Consensus") != null &&  e.attributeValue("Consensus").equals("true")) {
                sb.append(" C ");
            }
        }

        if(inp.attributeValue("ZeroThreshold") != null) {
            sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
        }
    }

    /**
     * Transforms the "StatisticsOptions" XML element into the corresponding command-line option representation.
     */
    private static void transformStatisticsOptions(StringBuffer sb, Document doc) {
        // Turns the boolean attributes into -b, -d, -a and -f, and the child elements into -s and
        // -l.
        Element inp = (Element)doc.selectSingleNode("//*/StatisticsOptions");

        if(inp == null) {
            return;
        }

        if(inp.attributeValue("ByMetrics") != null && inp.attributeValue("ByMetrics").equals("true")) {
            sb.append(" -b ");
        }

        if(inp.attributeValue("ByDescriptors") != null && inp.attributeValue("ByDescriptors").equals("true")) {
            sb.append(" -d ");
        }

        if(inp.attributeValue("ByAll") != null && inp.attributeValue("ByAll").equals("true")) {
            sb.append(" -a ");
        }

        if(inp.attributeValue("MemorySafeMode") != null && inp.attributeValue("MemorySafeMode").equals("true")) {
            sb.append(" -f ");
        }

        List<Element> l = inp.selectNodes("MetricDistribution").stream().map(node -> (Element) node).toList();
        Iterator<Element> it = l.iterator();
        Element e;
        while(it.hasNext()) {
            e = it.next();
            // Each MetricDistribution element adds one -s with its three values; only the first -s
            // is read by processStatisticsOptions.
            sb.append(" -s ").append(e.attributeValue("LowerBound")).append(' ').append(e.attributeValue("UpperBound")).append(' ').append(e.attributeValue("HistogramCount"));
        }

        List<Element> s = inp.selectNodes("SelectivityAsymmetry").stream().map(node -> (Element) node).toList();
        Iterator<Element> it1 = s.iterator();
        Element e1;
        while(it1.hasNext()) {
            e1 = it1.next();
            // The value is read from the attribute named exactly AsymmeteryRatio.
            sb.append(" -l ").append(e1.attributeValue("AsymmeteryRatio"));
        }
    }

    /**
     * Appends the given optional attribute with its flag to the command line buffer.
     */
    private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
        // Writes the flag and the value only when the attribute exists.
        if(n.attributeValue(attr) != null) {
            sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
        }
    }
}
