package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer classes extending this class
 * process result of the {@link MDSimilarity} comparisons.
 * This class is passed to a {@link MDSimilarity} object to
 * be invoked when the result of comparisons are available.
 */
@PublicApi
public abstract class MDSimilarityResultWriter {
	
	protected MDSimilarity similarity = null;
	protected PrintStream output = null;
	protected List<String> queryNames = null;
	protected boolean verbose = false;
	private int nProcessed = 0;
	private int verboseFreq = 1000;
	protected boolean writesMolecules = false; 
	protected Molecule mol = null;
	protected List<String> labels = null;
	
	/**
	 * Output is null here, so a subclass must set it before close is called.
	 */
	protected MDSimilarityResultWriter() {
		queryNames = new ArrayList<String>();
	}
	
	/**
	 * Sets verbose mode. After processing
	 * certain number of descriptor sets messages
	 * are printed. The default frequency is 1000, but
	 * it can be changed by {@link #setVerboseFrequency(int)}.
	 * @param verbose whether to be verbose
	 */
	public void setVerbosity(boolean verbose) {
		this.verbose = verbose;
	}	
	
	/**
	 * Sets verbose frequency. After processing
	 * the defined number of descriptor sets the number
	 * of processed descriptors is printed.
	 * @param verboseFreq verbosity printing freqency
	 */
	public void setVerboseFrequency(int verboseFreq) {
		this.verboseFreq = verboseFreq;
	}	
	
	/**
	 * Assigns a name to a query. These names can
	 * be used to identify queries or results in the result output 
	 * @param queryIndex index of the query
	 * @param queryName name of the query
	 */
	public void setQueryName(int queryIndex, String queryName) {
		// Inserts rather than replaces. Names must be added in index order, and indexes beyond the
		// current size throw.
		queryNames.add(queryIndex, queryName);
	}
	
	public boolean writesMolecules() {
		return writesMolecules;
	}
	
	/**
	 * Gets query name assigned by {@link #setQueryName(int, String)}.
	 * @param queryIndex index of the query
	 * @return name of the query
	 */
	public String getQueryName(int queryIndex) {
		return queryNames.get(queryIndex);
	}

	/**
	 * Opens the descriptor-set writer for output.
	 */
	public void open(MDSimilarity similarity) {
		this.similarity = similarity;
	}

	/**
	 * Allowed only when the subclass sets writesMolecules. Otherwise it throws.
	 */
	public void setMolecule(Molecule m)
			throws RuntimeException {
		if (!writesMolecules) {
			throw new RuntimeException("Bad usage: "
					+ getClass().getName() + " cannot write molecules");
		}
		this.mol = m;
	}
	
	/**
	 * Writes a descriptor set to the output.
	 * If a molecule has to be saved,
	 * {@link #setMolecule(beldetia.struc.Molecule)} must be invoked before.
	 * @param descrs descriptor set of a molecule
	 * @param passed whether the molecule passed the screening
	 */
	public abstract void write(MDSet descrs, boolean passed);

	/**
	 * Close the descriptor writer.
	 */
	public void close() {
		output.close();
	}
	
	protected void count() {
		nProcessed++;
		// The message appears every verboseFreq calls, for example at 1000, 2000 and so on. A
		// frequency of 0 throws ArithmeticException.
		if (nProcessed % verboseFreq == 0) {
			verboseMsg(nProcessed + " descriptor sets processed");
		}
	}

	protected void verboseMsg(String msg) {
		if (verbose) {
			System.out.println(msg);
		}
	}

	/**
	 * Label order must match the order in which writers print columns: query, then descriptor,
	 * then used metric. Names are needed for every query index, and each metric name needs at
	 * least 3 characters.
	 */
	protected void createLabels(MDSet cds) {
		labels = new ArrayList<String>();
		for (int q = 0; q < similarity.getNrOfQueries(); q++) {
			if (similarity.isComponentWise()) {
				for (int d = 0; d < cds.size(); d++) {
					MolecularDescriptor descr = cds.getDescriptor(d);
					String descrName = descr.getShortName();
					for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
						if (! similarity.isUsedMetric(d, m))
							continue;
						labels.add(getQueryName(q) + "_" + descrName + "_"
								+ descr.getMetricName(m).substring(0, 3));
					}
				}
			}
			else {
				labels.add(getQueryName(q));
			}
		}
	}
}
