/*
 * Command-line tool that tunes the parameters of dissimilarity metrics for molecular descriptors.
 * It reads a target, a similar (test) and a query file, then builds comparison queries from the
 * individual query sets, from hypotheses generated from them, or from both. For each descriptor
 * and each requested metric it optimizes the metric's parameters, evaluates the result to fix a
 * hit threshold, and writes the parameters as XML. All state sits in static fields:
 * clearAllVariables resets them, the process*Options methods fill them from the CmdLine,
 * initSources opens the readers and initOptimizer builds the similarity, evaluator and optimizer,
 * and these steps must run in that order. When the first argument is "config", the options are
 * first translated from an XML file into the same flags.
 */
package beldetia.descriptors;

import beldetia.common.util.ArgumentException;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.cli.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class OptimizeMetrics {
	/**
	 * Platform line separator, used in every message and in the usage text.
	 */
	private static final String NL = System.getProperty("line.separator");
	private static final String PrgName = "OptimizeMetrics";
	/**
	 * Printed at the start of verbose runs and also the first part of the usage text.
	 */
	private static final String PrgHeader = NL + PrgName + " - " + "Molecular Descriptor Dissimilarity Metrics Optimizer " + VersionInfo.getVersion() + "," + NL +
			"(C) 2002-" + VersionInfo.getBuildYear() + " Beldetia Ltd." + NL;
	/**
	 * Printed when -h is given or the command line is empty.
	 */
	private static final String UsageInfo = PrgHeader +
			"Generates parameter values for metrics used in similarity comparisons." + NL + NL +
			"Usage: " + "optimizemetrics" + " <target file> <test file> <query file> [options]" + NL + NL +
			"General options: " + NL +
			"  -h, --help               this help message" + NL +
			"  -x, --expert-help        advanced options for expert users" + NL +
			"  -v, --verbose            verbose" + NL + NL +
			"Output options:" + NL +
			"  -e, --precision <prec>   number of decimal places after the decimal point" + NL + NL +
			"Descriptor options: " + NL +
			"  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL +
			"                           use descriptors of the given type " + NL +
			"                             according to the type specific flags (see below)" + NL +
			"                             Supported types are: ChemicalFingerprint, PharmacophoreFingerprint" + NL + NL +
			"Common descriptor options: " + NL +
			"  -c, --config <configfile> " + NL +
			"                           path and name of the XML configuration file" + NL +
			"  -o, --output <filepath>  output xml file path and name" + NL +
			"  -t, --use-tag [<name>]   use existing descriptor data" + NL +
			"  -M, --metric <name> <type-name> <metric specific flags>" + NL +
			"                           configure a parametrized metric with name <name>" + NL +
			"                             as specified in the metric specific flags." + NL +
			"                             Supported type names are: Tanimoto, Euclidean." + NL +
			"                             This option may appear more than once." + NL + NL +
			"Descriptor type specific flags: " + NL + NL +
			"2D pharmacophore fingerprint options:" + NL +
			"  -z, --fuzzy <smoothing factor> " + NL +
			"                           generate fuzzy fingerprints with the given" + NL +
			"                             fuzzy smoothing factor " + NL + NL +
			"Metric specific flags: " + NL +
			"  -w, --weights            metric is weighted, generate optimized weights." + NL +
			"  -W, --cell-weights       weights for Euclidean metric of pharmacophore" + NL +
			"                           fingerprints is optimized separately for each" + NL +
			"                           fingerprint cell. Valid only for descriptor" + NL +
			"                           PharmacophoreFingerprint and metric Euclidean." + NL +
			"  -s, --scale-factor       metric is scaled, generate optimized scale factor." + NL +
			"  -a, --asymmetry-factor   metric is asymmetric, generate optimized" + NL +
			"                             asymmetry factor." + NL +
			"  -n, --normalize          normalize metric to have dissimilarity values" + NL +
			"                             as floats between 0 and 1. " + NL + NL +
			"Similarity options:" + NL +
			"  -Q, --compare-queries    compare against query descriptor sets" + NL +
			"  -H, --compare-hypothesis [<name> [C]]" + NL +
			"                           compare against hypothesis <name>" + NL +
			"                             Valid names are: Minimum, Average, Median." + NL +
			"                             Default hypothesis type is Minimum." + NL +
			"                             'C' indicates consensus fingerprint." + NL +
			"                             This flag may occur more than once with different" + NL +
			"                             hypothesis types." + NL + NL +			
			"Parameter optimization options:" + NL +
			"  -p, --percentage <value> minimal percentage of similar molecules required" + NL +
			"                             to be hits. Default value is 80." + NL +
			"  -f, --evaluator-function <name> <asymmetry-factor>" + NL +
			"                           use the specified evaluator function as the goal" + NL +
			"                             function of optimization. Allowed types are:" + NL +
			"                             Enrichment, SelectivityEffectiveness," + NL +
			"                             ActiveHitDistribution. " + NL +
			"                             Asymmetry-factor should be specified only for" + NL +
			"                             function SelectivityEffectiveness. Its default" + NL +
			"                             value is 0.5 (no asymmetry)." + NL +
			"                             Default function is Enrichment. Only one goal" + NL +
			"                             can be specified at a time." + NL + NL;

	/**
	 * Printed after UsageInfo only for -x.
	 */
	private static final String ExpertOptions = NL +
			"Advanced options for expert users:" + NL + NL +
			"2D pharmacophore fingerprint options:" + NL +
			"  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL + NL +
			"Similarity options:" + NL + 
			"  -Z, --zero-threshold    percentage threshold for zero limit in median" + NL +
			"                             hypothesis" + NL +		
			NL + 
			"Output options:" + NL + 
			"  -l, --split-output       split output configuration file by metrics" + NL + NL;

	/**
	 * Passed with the feature name to every license call. It is set through setLicenseEnvironment
	 * and is not reset by clearAllVariables.
	 */
	private static String licenseEnvironment = "";
	
	private static CmdLine cmdLine = null;

	private static boolean verbose = false;

	private static String targetFileName = null;
	private static String similarFileName = null;
	private static String queryFileName = null;
	
	/**
	 * When true, initFileReader builds the target reader from descrNames instead of from the
	 * target file.
	 */
	private static boolean descrInput = false;

	/**
	 * The four arrays below are sized to descriptorCount by alloc and indexed in the order the -k
	 * blocks appear.
	 */
	private static int descriptorCount = 0;
	private static MolecularDescriptor[] descriptors = null;
	private static String[] tagNames = null;
	private static String[] descrNames = null;

	private static boolean splitOutput = false;
	
	/**
	 * Number of decimal places in the written XML; the default is 2, and -e overrides it.
	 */
	private static int precision = 2;

	/**
	 * Hypothesis type names in the order their -H flags appear; scalingHypoIndex indexes into this
	 * list.
	 */
	private static List<String> hypoNames = new ArrayList<String>();
	/**
	 * -1 means -Z was not given; a value is applied only to a median hypothesis generator and only
	 * when it is at least 0.
	 */
	private static float zeroThreshold = -1.0f;
	
	private static MDReader queryReader = null;

	private static MDReader similarReader = null;
	private static MDReader targetReader = null;
	
	/**
	 * Reusable copies of the similar and target sets. Each optimization or evaluation pass
	 * consumes them, so they are reset after every pass.
	 */
	private static MDArrayReader sReader = null;
	private static MDArrayReader dReader = null;
		
	/**
	 * One stream per descriptor: System.out, or a file opened for that descriptor's -o.
	 */
	private static PrintStream[] outFiles = null;

	/**
	 * Index into hypoNames of the hypothesis whose components become the scaling hypotheses. -1
	 * means none was chosen, and initOptimizer then builds a separate Minimum hypothesis for
	 * scaling.
	 */
	private static int scalingHypoIndex = -1;
	
	/**
	 * Minimal percentage of similar molecules that must be hits, kept in (0, 100].
	 */
	private static float percentage = 80;
	/**
	 * Asymmetry factor given to the evaluator; it is read from the command line only together with
	 * SelectivityEffectiveness.
	 */
	private static float alpha = 0.5f;

	/**
	 * metricIndices[d][m] is the parametrized-metric index that addParametrizedMetric returned for
	 * the m-th -M of descriptor d.
	 */
	private static int[][] metricIndices = null;
		
	private static boolean compareQueries = false;

	private static String evaluatorFunctionName = "Enrichment";
	
	private static MDSimilarity similarity = new MDSimilarity();
	private static MDHitEvaluator evaluator = null;
	private static MDMetricOptimizer optimizer = null;

	private static MDSet mdSet = null;

	public static void main(String[] args) {
		// Software information is set only when it is not already present, so a value set earlier
		// in the process is kept.
		if	(!LicenseHandler.getInstance().isSoftwareInformationSet()) {
			LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "OptimizeMetrics CLI");			
		}
		// Resets the static state so a repeated call of main in the same JVM does not see options
		// from an earlier run.
		clearAllVariables();
		try {
			// Replaces the arguments with the flags built from the XML file named in args[1].
			if(args.length > 0 && args[0].equals("config")) {
				args = getArgsFromXML(args);
			}

			cmdLine = new CmdLine(args);
			// Returns false after printing help, and then nothing else runs.
			if (processCmdLineOptions()) {
				// The MDSet must exist before initSources, because each file reader is constructed
				// with it.
				mdSet = new MDSet(descriptorCount);
				mdSet.setDescriptors(descriptors);
				
				MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
				mdSet.setParameters(mdSetPar);

				initSources();
				initOptimizer();
				checkLicense();
				verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);

				// for each descriptor, optimize the parameters of each selected metric,
				// then write the resulting configuration to the descriptor's output
				for (int d = 0; d < descriptorCount; d++) {
					MolecularDescriptor descr = descriptors[d];
					MDParameters params = descr.getParameters();
					// Precision applies to every metric of this descriptor, because the parameters
					// object is shared by all of them.
					params.setOutputPrecision(precision);
					for (int m = 0; m < metricIndices[d].length; m++) {
						int index = metricIndices[d][m];
						// Selects which parametrized metric the following getters, and the
						// optimizer's changes, apply to.
						params.setCurrentParametrizedMetric(index);
						String metricName = params.getMetricName();
						if (verbose) {
							String messageHeader = NL + "Optimizing parameters for descriptor "
								+ descrNames[d] + ", metric " + metricName;
							// Builds the suffix from the set flags. For a weighted, normalized
							// metric the calls yield " (weighted", "", "", ", normalized", and
							// then ")", giving " (weighted, normalized)".
							String message = "";
							message += parameterMessage(message, params.isWeighted(), "weighted");
							message += parameterMessage(message, params.isScaled(), "scaled");
							message += parameterMessage(message, params.isAsymmetric(), "asymmetric");
							message += parameterMessage(message, params.isNormalized(), "normalized");
							message += (message.isEmpty() ? "" : ")");
							verboseMsg(messageHeader + message + NL);
						}
						// Optimizes using the similar (sReader) and target (dReader) sets; the
						// resets let the evaluation pass read both sets again from the start.
						optimizer.optimizeParameters(d, index, sReader, dReader);
						sReader.reset();
						dReader.reset();
						
						// Stores the resulting threshold in the descriptor's parameters, so it
						// appears in the XML written below and in the split output.
						evaluateOptimization(d, index, sReader, dReader);
						sReader.reset();
						dReader.reset();
						
						// The split file is written per metric, after that metric's threshold has
						// been stored.
						if (splitOutput) {writeSplitOutput(descr, metricName);} 
					}

					// The combined configuration for every metric of this descriptor is written
					// once, after all metrics are processed. A stream opened for -o is closed;
					// System.out is only flushed when no -o file was given.
					String xmlString = descr.getParameters().toString();
					outFiles[d].println(xmlString);
					
					if (outFiles[d] != System.out) {
						outFiles[d].close();
					} else {
						outFiles[d].flush();
					}
				}
				// Only these three readers are closed here; the similar and target file readers
				// were already closed in initOptimizer.
				queryReader.close();
				sReader.close();
				dReader.close();
				verboseMsg(NL + "Processing finished at " + new GregorianCalendar().getTime() + NL);
			}
		} catch (Exception ex) {
			// Any failure, including a license failure or a bad argument, ends processing with its
			// message and stack trace; main then returns normally.
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * Restores the option and pipeline fields to their declared defaults; licenseEnvironment is
	 * left as set.
	 */
	private static void clearAllVariables() {
		cmdLine = null;

		verbose = false;

		targetFileName = null;
		similarFileName = null;
		queryFileName = null;
		
		descrInput = false;

		descriptorCount = 0;
		descriptors = null;
		tagNames = null;
		descrNames = null;

		splitOutput = false;
		
		precision = 2;

		hypoNames = new ArrayList<String>();
		
		queryReader = null;
		similarReader = null;
		targetReader = null;
		
		sReader = null;
		dReader = null;
		
		outFiles = null;
		
		scalingHypoIndex = -1;
		
		percentage = 80;
		alpha = 0.5f;

		metricIndices = null;
		
		compareQueries = false;

		evaluatorFunctionName = "Enrichment";
		
		similarity = new MDSimilarity();
		evaluator = null;
		optimizer = null;

		mdSet = null;
	}

	/**
	 * Returns only the next fragment, not the whole text. The first flag that is set opens the
	 * parenthesis, later ones add a comma, and the caller appends the closing parenthesis.
	 */
	private static String parameterMessage(String message, boolean isParameterSet, String messageToAdd) {
		if (isParameterSet) {
			if (message.isEmpty()) {
				return " (" + messageToAdd;
			} else {
				return ", " + messageToAdd;
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Scores the metric with the optimized parameters at the required percentage, reports the hit
	 * counts and saves the evaluator's threshold into the descriptor's parameters. It consumes
	 * both readers, so the caller must reset them afterwards.
	 */
	private static void evaluateOptimization(int descrIndex, int metricIndex, MDReader sReader, MDReader dReader) throws MDReaderException {
		float E = evaluator.evaluateByMetric(descrIndex, metricIndex, percentage, sReader, dReader);
		verboseMsg("Maximal " + evaluatorFunctionName + " reached " + E + NL);
		verboseMsg("Number of similar hits        " + evaluator.getNumberOfSimilarHits() + NL);
		verboseMsg("Number of target hits         " + evaluator.getNumberOfDissimilarHits() + NL);

		float threshold = evaluator.getThreshold(descrIndex, metricIndex);
		verboseMsg("Threshold                     " + threshold + NL);

		descriptors[descrIndex].getParameters().setThreshold(threshold);		
	}
	
	@SuppressWarnings("deprecation")
	private static void initOptimizer() throws MDReaderException {
		sReader = new MDArrayReader(similarReader);
		similarReader.close();
		dReader = new MDArrayReader(targetReader);
		targetReader.close();
		
		MDArrayReader qReader = new MDArrayReader(queryReader);
		// Each individual query set becomes a query. The reset lets the hypothesis loop below read
		// all query sets again.
		if (compareQueries) {
			similarity.addQueries(qReader);
			qReader.reset();
		}
		// For each -H name a fresh generator is fed every query set, and the generated set is
		// added as one more query.
		for (int h = 0; h < hypoNames.size(); h++) {
			MDHypothesisGenerator hypoGen = MDHypothesisCreator.create(hypoNames.get(h));
			if (hypoGen instanceof MDMedHypothesisGenerator && zeroThreshold >= 0) {
				((MDMedHypothesisGenerator)hypoGen).setZeroPercentageThreshold(zeroThreshold);
			}
			MDSet query = qReader.next();
			while (query != null) {
				hypoGen.add(query);
				query = qReader.next();
			}
			qReader.reset();
			MDSet hypothesis = hypoGen.generate();
			similarity.addQuery(hypothesis);
			// For the consensus (or first) hypothesis, each component descriptor becomes its own
			// scaling hypothesis.
			if (h == scalingHypoIndex) {
				for (int d = 0; d < hypothesis.size(); d++) {
					MolecularDescriptor component = hypothesis.getDescriptor(d);
					component.getParameters().setScalingHypothesis(component);
				}
			}
		}

		// Without any -H, a Minimum hypothesis is still generated, but only to supply the scaling
		// hypotheses; it is not added as a query.
		if (scalingHypoIndex == -1) {
			MDMinHypothesisGenerator hypoGen = new MDMinHypothesisGenerator();
			MDSet query = qReader.next();
			while (query != null) {
				hypoGen.add(query);
				query = qReader.next();
			}
			qReader.reset();

			MDSet hypothesis = hypoGen.generate();
			for (int d = 0; d < mdSet.size(); d++) {
				MolecularDescriptor component = hypothesis.getDescriptor(d);
				component.getParameters().setScalingHypothesis(component);
			}
		}
		
		// Every selected metric of every descriptor is registered with the largest float as its
		// threshold; the real threshold is computed later in evaluateOptimization.
		for (int d = 0; d < descriptorCount; d++) {
			for (int m = 0; m < metricIndices[d].length; m++) {
				similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);
			}
		}
		similarity.passWithOneMetric();
		similarity.passWithOneDescriptor();
		similarity.setComponentWise(true);
		evaluator = new MDHitEvaluator(similarity);
		// The goal function is looked up by the name from -f, or by the default "Enrichment".
		int evaluatorIndex = evaluator.getEvaluatorFunctionIndex(evaluatorFunctionName);
		evaluator.setCurrentEvaluatorFunction(evaluatorIndex);
		evaluator.setSelectivityAsymmetryFactor(alpha);
		
		optimizer = new MDMetricOptimizer(evaluator);
		// The optimizer gets the same hit percentage that evaluateOptimization later passes to the
		// evaluator.
		optimizer.percentage = percentage;
	}

	/**
	 * Help flags are checked before alloc and getInputFileNames, so -h and -x work without any
	 * files or descriptors. alloc must run first because the later steps write into the arrays it
	 * creates, and processRemaining runs last so it reports only the tokens no step consumed.
	 */
	private static boolean processCmdLineOptions() throws ArgumentException, IOException, ParseException, MDReaderException, SQLException, MDParametersException {
		if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
			System.out.println(UsageInfo);
			return false;
		}
		if (cmdLine.find('x', "expert-help") != -1) {
			System.out.println(UsageInfo + ExpertOptions);
			return false;
		}
		alloc();
		getInputFileNames();
		verbose = cmdLine.find('v', "verbose") != -1;
		verboseMsg(PrgHeader + NL);
		processSDFileOptions();
		processOutputOptions();
		processDescriptorOptions();
		processSimilarityOptions();
		processOptimizerOptions();
		processRemaining();
		return true;
	}
	
	/**
	 * The first three positional names are the target, similar and query files, in that order.
	 * Each message lists all the names still missing at that point.
	 */
	private static void getInputFileNames() throws ArgumentException {
		targetFileName = cmdLine.getFileName(0);
		if (targetFileName == null) {
			throw new ArgumentException("Missing target, similar and query file names");
		}
		similarFileName = cmdLine.getFileName(1);
		if (similarFileName == null) {
			throw new ArgumentException("Missing similar and query file names");
		}
		queryFileName = cmdLine.getFileName(2);
		if (queryFileName == null) {
			throw new ArgumentException("Missing query file name");
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void alloc() throws ArgumentException {
		// The number of -k flags fixes descriptorCount and the sizes of every per-descriptor
		// array.
		descriptorCount = cmdLine.countFlag('k', "descriptor");
		if (descriptorCount == 0) {
			throw new ArgumentException("At least one molecular descriptor should be specified");
		}
		descriptors = new MolecularDescriptor[descriptorCount];
		tagNames = new String[descriptorCount];
		descrNames = new String[descriptorCount];
		metricIndices = new int[descriptorCount][];
		outFiles = new PrintStream[descriptorCount];
	}

	private static void processSDFileOptions() throws ArgumentException {

	}

	private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
		// -e takes exactly one parameter, read as an integer.
		int precPos = cmdLine.find('e', "precision", 1);
		if (precPos != -1) {
			precision = cmdLine.getInt(precPos + 1);
		}
		splitOutput = cmdLine.find('l', "split-output") != -1;
	}

	@SuppressWarnings("deprecation")
	private static void processDescriptorOptions() throws ArgumentException, IOException, ParseException, SQLException, MDParametersException {
		for (int i = 0; i < descriptorCount; i++) {
			cmdLine.lockDynamicBlock('k', "descriptor");
			String descrType = cmdLine.getParamString('k', "descriptor");
			if (descrType == null) {
				throw new ArgumentException("Missing descriptor type or descriptor name");
			}
			descrNames[i] = descrType;
			processCommonDescriptorOptions(i, descrType);
			if (descrType.equals("PharmacophoreFingerprint") || descrType.equals("PF")) {
				processPharmacophoreFingerprintOptions(i);
				processCommonMetricOptions(i);
				processPharmacophoreFingerprintMetricOptions(i);
			} else if (descrType.equals("ChemicalFingerprint") || descrType.equals("CF")) {
				processChemicalFingerprintOptions(i);
				processCommonMetricOptions(i);
			} else {
				// the rest:
				MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);

				// For other types, the descriptor is created by name, and its parameter class is
				// instantiated reflectively from getParametersClassName; a -c file is required and
				// loaded only when needsConfig is true.
				int cPos = 0;
				cPos = cmdLine.find('c', "config", 1);
				if (cPos == -1 && md.needsConfig()) {
					throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
				}

				String paramName = md.getParametersClassName();
				try {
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
					throw new ArgumentException("Wrong name: custom MolecularDescriptor "
							+ descrType + " is not available. Failed to access MDParameters subclass " + paramName + ".");
				}
			}
			cmdLine.unlockDynamicBlock();
		}
	}

	private static void processCommonDescriptorOptions(int descrId, String defaultTagName) throws ArgumentException {
		// -t takes zero or one parameter; without one, the tag defaults to the descriptor type
		// name, so "-k CF -t" uses tag "CF".
		int tPos = cmdLine.find('t', "use-tag", 0, 1);
		if (tPos != -1) {
			tagNames[descrId] = cmdLine.getParamCount(tPos) == 0 ? defaultTagName : cmdLine.getString(tPos + 1);
		}
		
		// Defaults to System.out; if the -o file cannot be created, a message is printed and
		// output stays on System.out.
		outFiles[descrId] = System.out;

		int outPos = cmdLine.find('o', "output", 1);
		if (outPos != -1) {
			String fn = cmdLine.getString(outPos + 1);
			try {
				outFiles[descrId] = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
			} catch (IOException ioe) {
				System.err.println("Failed to create file " + fn);
			}
		}		
	}

	@SuppressWarnings("deprecation")
	private static void processCommonMetricOptions(int descrId) throws ArgumentException, IllegalArgumentException, MDParametersException {		
		MolecularDescriptor md = descriptors[descrId];
		MDParameters params = md.getParameters();
		
		// Requires at least one -M for the descriptor; each metric's index is kept in
		// metricIndices for the main loop and initOptimizer.
		int nMetrics = cmdLine.countFlag('M', "metric");
		if(nMetrics == 0) {
			throw new ArgumentException("At least one metric should be specified for descriptor " + descrNames[descrId]);
		}
		metricIndices[descrId] = new int[nMetrics];
		
		for (int m = 0; m < nMetrics; m++) {
			cmdLine.lockDynamicBlock('M', "metric");

			// -M takes one or two parameters: "-M Tanimoto" gives an unnamed metric of type
			// Tanimoto, and "-M myTan Tanimoto" gives metric name myTan and type Tanimoto.
			int metrPos = cmdLine.find('M', "metric", 1, 2);
			if (metrPos == -1) {
				throw new ArgumentException("Incorrect number of parameters in metric specification of descriptor " + descrNames[descrId]);
			}
			String metricName = null;
			String metricType = null;
			int mp = cmdLine.getParamCount(metrPos);
			if (mp == 1) {
				metricType = cmdLine.getString(metrPos + 1);
			} else {
				metricName = cmdLine.getString(metrPos+1);
				metricType = cmdLine.getString(metrPos+2);
			}
			metricIndices[descrId][m] = params.addParametrizedMetric(metricName, metricType, queryFileName);
			// Makes the weight, scale, asymmetry and normalization setters below apply to the
			// metric just added.
			params.setCurrentParametrizedMetric(metricIndices[descrId][m]);
			
			// -w is checked first, so when both -w and -W are given, -W is ignored. A
			// pharmacophore fingerprint with the Euclidean metric gets separate feature and
			// distance weights, and every other case gets one flat weight vector; all weights
			// start at 1.
			if (cmdLine.find('w', "weights") != -1) {
				if (md instanceof PharmacophoreFingerprint 
					&& metricType.equals("Euclidean")) {
					params.setCellwiseWeights(false);
					// assign weight 1 to all distance and features at the beginning
					int nFeatures = ((PFParameters) params).getNumberOfFeatures();
					int nDistances = ((PFParameters) params).getNDists();
					float[] featureWeights = new float[nFeatures];
					float[] distanceWeights = new float[nDistances];
					Arrays.fill(featureWeights, 1);
					Arrays.fill(distanceWeights, 1);
					((PFParameters) params).setWeights(featureWeights, distanceWeights);
				}	
				else {	
					int nWeights = params.getNumberOfWeights();
					float[] weights = new float[nWeights];
					Arrays.fill(weights, 1);
					params.setWeights(weights);		
					
					if (metricType.equals("FBPA")) {
						((PFParameters) params).setFuzzinessFactor(22);
					}
				}
				
			} else if (cmdLine.find('W', "cell-weights") != -1) {
				if(md instanceof PharmacophoreFingerprint 
					&& metricType.equals("Euclidean")) {
					params.setCellwiseWeights(true);
					int nWeights = params.getNumberOfWeights();
					float[] weights = new float[nWeights];
					Arrays.fill(weights, 1);
					params.setWeights(weights);
				}
				else {
					throw new ArgumentException("Option '-W' ('--cell-weights') is not available for metric "
						+ metricType + " and descriptor " + descrNames[descrId]);
				}
			}
			// These values are placed in the parameters before optimizeParameters runs: scale
			// factor 1.0, asymmetry factor 0.0 and the normalized flag.
			if (cmdLine.find('s', "scale-factor") != -1) {
				params.setScaleFactor(1.0f);
			}
			if (cmdLine.find('a', "asymmetry-factor") != -1) {
				params.setAsymmetryFactor(0.0f);
			}
			if (cmdLine.find('n', "normalize") != -1) {
				params.setNormalized(true);
			}
			
			cmdLine.unlockDynamicBlock();
		}		
	}

	@SuppressWarnings("deprecation")
	private static void processPharmacophoreFingerprintOptions(int descrId) throws ArgumentException, IOException, ParseException, SQLException, MDParametersException {
		int cPos = cmdLine.find('c', "config", 1);
		if (cPos == -1) {
			throw new ArgumentException("Missing PharmacophoreFingerprint configuration");
		}
		PFParameters params = new PFParameters(new File(cmdLine.getString(cPos + 1)));

		int zPos = cmdLine.find('z', "fuzzy", 1);
		if (zPos != -1) {
			params.setFuzzySmoothingFactor(cmdLine.getFloat(zPos + 1));
		}

		int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
		if (pPos != -1) { 
			params.setUsePMAP(cmdLine.getString(pPos+1));
		}
		descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
	}

	@SuppressWarnings("deprecation")
	private static void processChemicalFingerprintOptions(int descrId) throws ArgumentException, MDParametersException, SQLException {
		int cPos = cmdLine.find('c', "config", 1);
		if (cPos == -1) {
			throw new ArgumentException("Missing ChemicalFingerprint configuration");
		}

		CFParameters params = new CFParameters(new File(cmdLine.getString(cPos + 1)));
		descriptors[descrId] = new ChemicalFingerprint(params);
	}

	private static void processPharmacophoreFingerprintMetricOptions(int descrId) throws ArgumentException {
	}

	private static void processSimilarityOptions() throws ArgumentException {
		// find is called again after each -H until it returns -1, handling every occurrence in
		// turn. Example: "-H Average -H Median C" gives hypoNames [Average, Median]; the first
		// pass sets scalingHypoIndex to 0 and the second, with C, sets it to 1.
		int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
		
		while (hypoPos != -1) {
			// A bare -H means Minimum, and that hypothesis is used for scaling.
			if (cmdLine.getParamCount(hypoPos) == 0) {
				verboseMsg("Using Minimum hypothesis" + NL);
				hypoNames.add("Minimum");
				scalingHypoIndex = 0;
			} else {
				// The name must equal one of MDHypothesisCreator.typeNames exactly. An unmatched
				// name adds nothing unless the list is still empty, in which case Minimum is
				// added.
				for (int h = 0; h < MDHypothesisCreator.typeNames.length; h++) {
					if (cmdLine.getString(hypoPos+1).equals((MDHypothesisCreator.typeNames[h]))) {
						hypoNames.add(MDHypothesisCreator.typeNames[h]);
						if (cmdLine.getParamCount(hypoPos) == 2) {
							if (cmdLine.getString(hypoPos + 2).equals("C")) {
								scalingHypoIndex = hypoNames.size() - 1;
							} else {
								System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
							}
						}
					}					
				}			
				if (hypoNames.isEmpty()) {
					System.err.println("Missing or bad hypothesis name, using Minimum");
					hypoNames.add("Minimum");
				}
				if (scalingHypoIndex == -1) {
					scalingHypoIndex  = 0; // first hypothesis used for scaling
				}
			}
			hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
		}
		
		// -Z takes exactly one parameter, which must lie in (0, 100].
		int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
		if (zeroThreshPos != -1) {
			zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
			if (zeroThreshold <= 0 || zeroThreshold > 100) {
				throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
			}
		}
		compareQueries = cmdLine.find('Q', "compare-queries") != -1;
		// With neither -H nor -Q, the individual queries are compared, so there is always at least
		// one kind of query.
		if (hypoNames.isEmpty() && !compareQueries) {
			verboseMsg("Comparing against all individual queries");
			compareQueries = true;
		}
	}

	private static void processOptimizerOptions() throws ArgumentException {
		// -p must lie in (0, 100]; without it, the default of 80 stays.
		int percentPos = cmdLine.find('p', "percentage", 1);
		if (percentPos != -1) {
			percentage = cmdLine.getFloat(percentPos + 1);
			if (percentage <= 0 || percentage > 100) {
				throw new ArgumentException("Hit percentage should be a value in (0.0, 100.0]");
			}
		}
		// -f takes one or two parameters. The second is read as alpha only for
		// SelectivityEffectiveness (case-insensitive); otherwise alpha keeps 0.5.
		int evaluatorPos = cmdLine.find('f', "evaluator-function", 1, 2);
		if (evaluatorPos != -1) {
			evaluatorFunctionName = cmdLine.getString(evaluatorPos + 1);
			if (evaluatorFunctionName.equalsIgnoreCase("SelectivityEffectiveness")) {				
				if (cmdLine.getParamCount(evaluatorPos) == 2) {
					alpha = cmdLine.getFloat(evaluatorPos + 2); 		
				}
			}
		}		
	}
	
	/**
	 * Every token that no option step consumed is printed to standard error, one per line, and the
	 * run continues.
	 */
	private static void processRemaining() {
		String unprocessed = cmdLine.getUnused();
		while(unprocessed != null) {
			System.err.println(unprocessed);
			unprocessed = cmdLine.getUnused();
		}
	}

	/**
	 * Only the target reader can come from descriptor names (descrInput); the similar and query
	 * readers always read their files. All three generate ids and have result cloning turned off.
	 */
	private static void initSources() throws MDReaderException {
		targetReader = initFileReader(targetFileName, descrInput);
		similarReader = initFileReader(similarFileName, false);
		queryReader = initFileReader(queryFileName, false);
		
		targetReader.setGenerateId(true);
		targetReader.setCloneResult(false);
		similarReader.setGenerateId(true);
		similarReader.setCloneResult(false);
		queryReader.setGenerateId(true);
		queryReader.setCloneResult(false);
	}
	
	/**
	 * For file input, each descriptor that has a -t tag name gets it as the tag to take, by
	 * descriptor index.
	 */
	private static MDReader initFileReader(String fn, boolean descrInput) throws MDReaderException {
		if (descrInput) {
			return new MDFileReader(descrNames);
		} else {
			MDFileReader r = new MDFileReader(fn, mdSet);
			for (int i = 0; i < descriptorCount; i++) {
				if (tagNames[i] != null) {
					r.setTakeTag(i, tagNames[i]);
				}
			}
			return r;
		}
	}
	
	private static void verboseMsg(String msg) {
		if (verbose) {
			System.out.print(msg);
		}
	}
	
	/**
	 * The file name is the descriptor's simple class name, plus "fuzzy" and the smoothing factor
	 * for fuzzy pharmacophore fingerprints, plus the metric name and ".xml". For example, a
	 * pharmacophore fingerprint with factor 0.5 and metric myEuc gives
	 * "PharmacophoreFingerprintfuzzy0.5myEuc.xml" in the working directory, holding only that
	 * metric's configuration.
	 */
	private static void writeSplitOutput(MolecularDescriptor descr, String metricName) throws FileNotFoundException {
		MDParameters params = descr.getParameters();
		String fn = descr.getClass().getName();
		fn = fn.substring(fn.lastIndexOf('.') + 1);

		if (descr instanceof PharmacophoreFingerprint) {
			PFParameters p = (PFParameters) params;
			if (p.isFuzzyFingerprint()) {
				fn += "fuzzy" + p.getFuzzySmoothingFactor();
			}
		} 
		
		PrintStream f = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn + metricName + ".xml")));
		f.println(params.getScreeningConfigurationString("ParametrizedMetric", "Name", metricName));
		f.close();
	}

// args: config <xml file> [<target file> <test file> <query file>] [options]
	private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException, SAXException {
		// args[1] names the XML file, and its sections are turned into one whitespace-separated
		// flag string.
		String xmlFileName = args[1];
		Document doc = SafeXmlReader.INSTANCE.readXml(xmlFileName);
		
		StringBuffer sb = new StringBuffer();
		boolean inputInXml = transformInput(sb, doc);
		transformDescriptors(sb, doc);
		transformSimilarityOptions(sb, doc);
		transformParameterOptimizationOptions(sb, doc);
		StringTokenizer stk = new StringTokenizer(sb.toString());
		// The two leading arguments, "config" and the XML name, are dropped. Example: "config
		// run.xml t s q -v" with 8 XML tokens gives 8 + 6 - 2 = 12 slots: t s q, the 8 tokens, and
		// -v.
		String[] newArgs = new String[stk.countTokens() + args.length-2];
		int i = 0;
		// Without an Input element, args[2..4] are taken as the three file names and placed first;
		// with one, the file names are already at the front of the token string, and every
		// argument from index 2 on is appended after the tokens.
		if (!inputInXml) {
			for (int j = 2; j < 5; j++) {
				newArgs[i++] = args[j];
			}
		}
		while (stk.hasMoreTokens()) {
			newArgs[i++] = stk.nextToken();
		}
		for (int j = inputInXml ? 2 : 5; j < args.length; j++) {
			newArgs[i++] = args[j];
		}
		return newArgs;
	}

	/**
	 * Appends the target, test and query file names in positional order and reports whether an
	 * Input element exists.
	 */
	private static boolean transformInput(StringBuffer sb, Document doc) {
		Element inp = (Element)doc.selectSingleNode("//*/Input");
		if (inp == null) {
			return false;
		}
		sb.append(inp.attributeValue("TargetFile")).append(' ');
	    sb.append(inp.attributeValue("TestFile")).append(' ');
	    sb.append(inp.attributeValue("QueryFile")).append(' ');
	    return true;
	}
	
	/**
	 * Each Descriptor element becomes a -k block with -c and -o, followed by any optional flags
	 * present. Its metrics are appended right after, so they fall inside that -k block; both fuzzy
	 * attributes map to -z.
	 */
	private static void transformDescriptors(StringBuffer sb, Document doc) {
		List<Element> l = doc.selectNodes("//*/Descriptors/Descriptor").stream().map(node -> (Element) node).toList();
		Iterator<Element> it = l.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			String type = e.attributeValue("Type");
			sb.append(" -k ").append(type);
			sb.append(" -c ").append(e.attributeValue("ConfigFile"));
			sb.append(" -o ").append(e.attributeValue("OutputFile"));
			appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
			appendOptional(sb, e, "FuzzySmoothingVector", "-z");
			appendOptional(sb, e, "GaussianCutoff", "-G");
			appendOptional(sb, e, "SmoothingBound", "-B");
			appendOptional(sb, e, "AsymmetricalSmoothing", "-A");
			appendOptional(sb, e, "IgnoreRotatableBonds", "-R");
			
			transformMetrics(sb, (List) e.selectNodes("Metrics/Metric").stream().map(node -> (Element) node)
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Each Metric element becomes "-M <Name> <BaseMetric>". An attribute counts only when it is
	 * exactly "true", and Weighted takes precedence over WeightedCellwise, matching the -w/-W
	 * order in processCommonMetricOptions.
	 */
	private static void transformMetrics(StringBuffer sb, List<Element> metrics) {
		Iterator<Element> it = metrics.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			sb.append(" -M ").append(e.attributeValue("Name")).append(' ').append(e.attributeValue("BaseMetric"));

			if (e.attributeValue("Weighted") != null && e.attributeValue("Weighted").equals("true")) {
				sb.append(" -w ");
			} else if (e.attributeValue("WeightedCellwise") != null && e.attributeValue("WeightedCellwise").equals("true")) {
				sb.append(" -W ");
			}
			if (e.attributeValue("Scaled") != null && e.attributeValue("Scaled").equals("true")) {
				sb.append(" -s ");
			}
			if (e.attributeValue("Asymmetric") != null && e.attributeValue("Asymmetric").equals("true")) {
				sb.append(" -a ");
			}
			if (e.attributeValue("Normalized") != null && e.attributeValue("Normalized").equals("true")) {
				sb.append(" -n ");
			}
		}
		return;
	}
	
	/**
	 * Produces -Q, one "-H <Type>" per Hypothesis element with " C " for a consensus one, and -Z.
	 * Nothing is added when the SimilarityOptions element is absent.
	 */
	private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
		Element inp = (Element)doc.selectSingleNode("//*/SimilarityOptions");
		if (inp == null) {
			return;
		}
		if (inp.attributeValue("CompareQueries") != null && inp.attributeValue("CompareQueries").equals("true")) {
			sb.append(" -Q ");
		}
		List<Element> l = inp.selectNodes("Hypotheses/Hypothesis").stream().map(node -> (Element) node).toList();
		Iterator<Element> it = l.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			sb.append(" -H ").append(e.attributeValue("Type"));
			if (e.attributeValue("Consensus") != null && e.attributeValue("Consensus").equals("true")) {
				sb.append(" C ");
			}
		}
		if (inp.attributeValue("ZeroThreshold") != null) {
			sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
		}
		return;
	}

	/**
	 * Produces -p, and "-f <Name>" with an optional asymmetry factor for each EvaluatorFunction
	 * element.
	 */
	private static void transformParameterOptimizationOptions(StringBuffer sb, Document doc) {
		Element inp = (Element)doc.selectSingleNode("//*/ParameterOptimizationOptions");
		if (inp == null) {
			return;
		}
		if (inp.attributeValue("Percentage") != null) {
			sb.append(" -p ").append(inp.attributeValue("Percentage"));
		}
		List<Element> l = inp.selectNodes("EvaluatorFunction").stream().map(node -> (Element) node).toList();
		Iterator<Element> it = l.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			sb.append(" -f ").append(e.attributeValue("Name"));
			if (e.attributeValue("AsymmetryFactor") != null) {
				sb.append(' ').append(e.attributeValue("AsymmetryFactor"));
			}
		}
		return;
	}

	/**
	 * Adds " <flag> <value>" only when the attribute exists, so absent attributes leave the
	 * command line unchanged.
	 */
	private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
		if (n.attributeValue(attr) != null) {
			sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
		}
	}

	/**
	 * Reports the license state for the feature in licenseEnvironment without throwing.
	 */
	public static boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Optimize Metrics", licenseEnvironment);
	}

	/**
	 * Called in main after the optimizer is built and before any optimization; the
	 * LicenseException it can throw is caught by main's handler.
	 */
	private static void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Optimize Metrics", licenseEnvironment);
	}

	/**
	 * Must be called before main for the environment to affect checkLicense, since
	 * clearAllVariables does not reset it.
	 */
	public static void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

}
