package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compares target descriptor sets with every added query, either by one overall dissimilarity or
 * metric by metric. A target passes when it matches at least one query.
 */
@PublicApi
public class MDSimilarity implements Licensable {
	private List<MDSet> queries = null;
	/**
	 * One coefficient matrix per query, in the same order as queries. The matrices are reused on
	 * every comparison, so their values only hold the last target's results.
	 */
	private List<float[][]> queryCoeffs = null;
	/**
	 * Indexed [descriptor][metric] and sized from the first query added. A negative value means
	 * the metric is unused, 0 means the target's default threshold is pending, and a positive
	 * value is an explicit threshold.
	 */
	private float[][] thresholds = null;
	/**
	 * Copied from the thresholds at the first query, so every entry starts at -1 and no scaling
	 * happens in the shown code.
	 */
	private float[][] metricScales = null;
	/**
	 * Counts the entries in thresholds[d] that are not negative. Kept in step by useMetric and
	 * read by the all-metrics pass rule.
	 */
	private int[] nUsedMetrics = null;
	private boolean andMetrics = false;
	private boolean andDescriptors = false;
	private List<MDSimilarityResultWriter> resultWriters = null;
	private boolean componentWise = false;
	private float threshold = 1.0f;
	/**
	 * Set when useMetric(int, int) leaves a 0 that still needs replacing with the target
	 * descriptor's default threshold.
	 */
	private boolean initNeeded = false;
	private String licenseEnvironment = "";

	/**
	 * Creates an instance with no queries and no result writers.
	 * By default the comparison is not component-wise.
	 */
	public MDSimilarity() {
		this.queries = new ArrayList<MDSet>(10);
		this.queryCoeffs = new ArrayList<float[][]>(10);
		this.resultWriters = new ArrayList<MDSimilarityResultWriter>();
	}

	public void setComponentWise(boolean componentWise) {
		this.componentWise = componentWise;
	}

	/**
	 * Adds a result writer that will write
	 * the result of the comparisons.
	 * Any number of writers can be added.
	 * @param rwr a result writer
	 */
	public void addResultWriter(MDSimilarityResultWriter rwr) {
		resultWriters.add(rwr);
	}

	/**
	 * Adds a query to be compared with targets.
	 * For component-wise comparison
	 * all the descriptors of the query must
	 * have explicit thresholds set. See
	 * {@link MolecularDescriptor#setThreshold(float) MolecularDescriptor.setThreshold()}.
	 * @param query a set of descriptors describing a query.
	 */
	public void addQuery(MDSet query) {
		// The shape is fixed by the first query only. Later queries with more descriptors or
		// metrics than the first would index outside these arrays.
		if (thresholds == null) {
			thresholds = new float[query.size()][];
			nUsedMetrics = new int[thresholds.length];
			for (int i = 0; i < thresholds.length; i++) {
				nUsedMetrics[i] = 0;
				MolecularDescriptor queryMD = query.getDescriptor(i);
				thresholds[i] = new float[queryMD.getNumberOfMetrics()];
				Arrays.fill(thresholds[i], -1);
			}
			// Copy taken while every entry is still -1, before any useMetric call can change it.
			metricScales = copy(thresholds);
		}
		queries.add(query);
		// Each query gets its own coefficient matrix of the same shape, so results for different
		// queries never share storage.
		queryCoeffs.add(copy(thresholds));
	}

	/**
	 * Adds queries to be compared with the targets. For
	 * each query each descriptor of the query descriptor set
	 * must have explicit thresholds set. See
	 * {@link MolecularDescriptor#setThreshold(float) MolecularDescriptor.setThreshold()}.
	 * @param queries an array of descriptor sets describing queries.
	 */
	public void addQueries(MDSet[] queries) {
		for (int q = 0; q < queries.length; q++) {
			addQuery(queries[q]);
		}
	}

	/**
	 * Adds queries to be compared with the targets. For
	 * each query each descriptor of the query descriptor set
	 * must have explicit thresholds set. See
	 * {@link MolecularDescriptor#setThreshold(float) MolecularDescriptor.setThreshold()}.
	 * @param queryReader a descriptor reader containing queries.
	 */
	public void addQueries(MDReader queryReader) throws MDReaderException {
		MDSet query = queryReader.next();
		while (query != null) {
			addQuery(query);
			query = queryReader.next();
		}
	}

	/**
	 * Gets one of the query descriptor sets. The
	 * queries can be array indexed from 0 to
	 * the number of queries minus one.
	 * @param queryIndex index of the query
	 * @return descriptor set describing a query
	 * @see #getNrOfQueries()
	 */
	public MDSet getQuery(int queryIndex) {
		checkQueriesSize();
		return queries.get(queryIndex);
	}

	/**
	 * Gets the number of query descriptor sets added
	 * to the comparator.
	 * @return the number of query descriptor sets.
	 */
	public int getNrOfQueries() {
		return queries.size();
	}

	/**
	 * Sets the dissimilarity threshold to compare
	 * to the dissimilarity between two descriptor sets.
	 * Valid only in overall (non-component-wise) mode.
	 * Default is 1.0. The threshold can
	 * reduce the number of results for the result
	 * writers.
	 * @param threshold a dissimilarity threshold
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	/**
	 * When comparing descriptors in component-wise mode
	 * a threshold can be set. This threshold
	 * overrides the one set as part of the query.
	 * Default is <code>-1</code> - in this case
	 * the metric is not used.
	 * To use a metric without explicit threshold use
	 * function {@link #useMetric(int, int)}.
	 * @param mdIndex index of the descriptor in
	 * the MDSet
	 * @param metricIndex index of metric
	 * @param threshold threshold
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 * @see #setThreshold(float)
	 */
	public void useMetric(int mdIndex, int metricIndex, float threshold) {
		// The count rises only on the step from unused to used, so setting the same metric twice
		// does not count it twice. A negative threshold marks the metric unused again and lowers
		// the count.
		if (thresholds[mdIndex][metricIndex] < 0) {
			if (threshold >= 0) {
				nUsedMetrics[mdIndex]++;
			}
		} else if (threshold < 0) {
			nUsedMetrics[mdIndex]--;
		}
		thresholds[mdIndex][metricIndex] = threshold;
	}

	/**
	 * When comparing descriptors in component-wise mode
	 * for a metric a threshold must be set -
	 * either explicitly using {@link #useMetric(int, int, float)}
	 * or implicitly using the descriptor defaults.
	 * In case there is no explicit threshold set by the
	 * {@link #useMetric(int, int, float)} function, the <code>target</code>
	 * of the the {@link #compare(MDSet)} or {@link #compare(MDReader)}
	 * methods must have a default threshold set.
	 * @param mdIndex index of the descriptor in
	 * the MDSet
	 * @param metricIndex index of metric
	 * @see #useMetric(int, int, float)
	 */
	public void useMetric(int mdIndex, int metricIndex) {
		if (thresholds[mdIndex][metricIndex] < 0) {
			nUsedMetrics[mdIndex]++;
		}
		// A 0 marks the threshold as pending. initThresholds replaces it from the next target, so
		// a true threshold of 0 set here would also be overwritten.
		thresholds[mdIndex][metricIndex] = 0;
		initNeeded = true;
	}

	public boolean isUsedMetric(int mdIndex, int metricIndex) {
		return (thresholds[mdIndex][metricIndex] >= 0);
	}

	public int getNrOfUsedMetrics(int mdIndex) {
		return nUsedMetrics[mdIndex];
	}

	public float threshold(int mdIndex, int metricIndex) {
		return thresholds[mdIndex][metricIndex];
	}

	public boolean isComponentWise() {
		return componentWise;
	}

	/**
	 * In component-wise comparison mode
	 * when checking metric pass/fail,
	 * all the used metrics in each descriptor
	 * must be within the threshold.
	 * @see #passWithOneMetric()
	 * @see MolecularDescriptor#getThreshold(int)
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public void passWithAllMetrics() {
		this.andMetrics = true;
	}

	public boolean isPassWithAllMetrics() {
		return andMetrics;
	}


	/**
	 * In component-wise comparison
	 * when checking metric pass/fail,
	 * any of the metrics in each descriptor
	 * is enough to be within the threshold.
	 * This is the default.
	 * @see #passWithAllMetrics()
	 * @see MolecularDescriptor#getThreshold(int)
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public void passWithOneMetric() {
		this.andMetrics = false;
	}

	public boolean isPassWithOneMetric() {
		return !andMetrics;
	}

	/**
	 * In component-wise comparison mode
	 * when checking descriptor pass/fail,
	 * all the descriptors in the
	 * sets must pass.
	 * @see #passWithOneDescriptor()
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public void passWithAllDescriptors() {
		this.andDescriptors = true;
	}

	public boolean isPassWithAllDescriptors() {
		return andDescriptors;
	}

	/**
	 * In component-wise comparison mode
	 * when checking descriptor pass/fail,
	 * it is enough if any of the descriptors in the
	 * sets passes. This is the default.
	 * @see #passWithAllDescriptors()
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public void passWithOneDescriptor() {
		this.andDescriptors = false;
	}

	public boolean isPassWithOneDescriptor() {
		return !andDescriptors;
	}

	/**
	 * Fills every pending 0 threshold with the given descriptor set's default for that metric. It
	 * runs only once per pending batch.
	 */
	private void initThresholds(MDSet mdSet) {
		if (!this.initNeeded) {
			return;
		}
		for (int mdIndex = 0; mdIndex < mdSet.size(); mdIndex++) {
			MolecularDescriptor md = mdSet.getDescriptor(mdIndex);
			for (int metricIndex = 0; metricIndex < md.getNumberOfMetrics(); metricIndex++) {
				// Exact comparison with 0 is deliberate, because useMetric(int, int) stores
				// exactly 0.
				if (thresholds[mdIndex][metricIndex] == 0) {
					thresholds[mdIndex][metricIndex] = md.getThreshold(metricIndex);
				}
			}
		}
		this.initNeeded = false;
	}

	/**
	 * Compares one metric of one descriptor
	 * of the the given target to all the
	 * queries. The queries may have any
	 * value for the specified descriptor, the
	 * comparison is always done based on
	 * a dissimilarity coefficient. Please
	 * do not assume that the coefficient is from the [0, 1]
	 * interval.
	 * The comparison will be component-wise.
	 * @param mdIndex index of the descriptor in the MDSet
	 * @param metricIndex index of the metric
	 * @param target the descriptor set to compare to the queries
	 * @return whether the target matched to any query.
	 * @see #getDissimilarityCoeff(int, int, int)
	 * @see #compare(MDSet)
	 * @see #compare(MDReader)
	 */
	public boolean compare(int mdIndex, int metricIndex, MDSet target)
			throws RuntimeException {

		checkLicense();
		checkQueriesSize();

		if (! componentWise)
			throw new RuntimeException("Bad usage. This method is applicable in component-wise mode only.");

		// Pending default thresholds are taken from this target.
		if (this.initNeeded) {
			this.initThresholds(target);
		}
		// An unused metric takes the target's default threshold and stays at that value for later
		// calls. nUsedMetrics is incremented here.
		if (thresholds[mdIndex][metricIndex] < 0) {
			thresholds[mdIndex][metricIndex] = target.getDescriptor(mdIndex).getThreshold(metricIndex);
			nUsedMetrics[mdIndex]++;
		}
		// Resets every coefficient to -1, so only the metric compared below holds a value
		// afterwards.
		clear(queryCoeffs);
		boolean passed = false;
		for (int q = 0; q < queries.size(); q++) {
			float[][] coeffs = queryCoeffs.get(q);
			MDSet query = queries.get(q);
			MolecularDescriptor descr = target.getDescriptor(mdIndex);
			coeffs[mdIndex][metricIndex] = descr.getDissimilarity(query.getDescriptor(mdIndex), metricIndex);
			if (metricScales[mdIndex][metricIndex] >= 0) {
				coeffs[mdIndex][metricIndex] *= metricScales[mdIndex][metricIndex];
				// Scaled coefficients are capped at 1, so a scaled value never exceeds 1.
				if (coeffs[mdIndex][metricIndex] > 1.f) {
					coeffs[mdIndex][metricIndex] = 1.f;
				}
			}
			// The loop does not stop early, so coefficients are filled for all queries even after
			// one has passed.
			passed = passed || (coeffs[mdIndex][metricIndex] <= thresholds[mdIndex][metricIndex]);
		}
		return passed;
	}

	private void checkQueriesSize() {
		if (queries.isEmpty()) {
			throw new RuntimeException("Bad usage. No queries have been added yet.");
		}
	}

	/**
	 * Compares a descriptor set with the queries
	 * arranged in the object. To compare with the queries
	 * the descriptor set must have descriptors
	 * of the same kind as in the queries. The method
	 * can be invoked in two different modes depending
	 * on {@link #setComponentWise(boolean)}. In component-wise
	 * mode each descriptor of the query is compared
	 * to the corresponding descriptor from the target.
	 * In this case for each descriptor there is one threshold
	 * for all the sets. This threshold can be set in the queries
	 * (see {@link MolecularDescriptor#setThreshold(float)}).
	 * In non-component-wise mode only an overall dissimilarity
	 * coefficient is used. The dissimilarity between
	 * the target and query descriptor set has to be lower
	 * that the overall threshold. The threshold
	 * can be set  by {@link #setThreshold(float)} in this case.
	 * @param target the descriptor set to compare
	 * to the queries. In component-wise mode
	 * the target calls the metrics functions and
	 * needs default thresholds to be set (see
	 * {@link MolecularDescriptor#getThreshold(int)}),
	 * unless the explicit thresholds were set by {@link #useMetric(int, int, float)}.
	 * @return whether the target matched to any query.
	 * @throws RuntimeException if no queries have been added
	 * @see #addQuery(MDSet)
	 * @see #addQueries(MDReader)
	 * @see #compare(MDReader)
	 */
	public boolean compare(MDSet target) throws RuntimeException {
		checkLicense();
		// Pending default thresholds are taken from this target. They are fixed by the first
		// target compared after useMetric(int, int).
		if (this.initNeeded) {
			this.initThresholds(target);
		}

		checkQueriesSize();

		clear(queryCoeffs);
		boolean passed = false;
		int nDescrPassed;
		for (int q = 0; q < queries.size(); q++) {
			nDescrPassed = 0;
			float[][] coeffs = queryCoeffs.get(q);
			MDSet query = queries.get(q);
			if (! componentWise) {
				// In overall mode only cell [0][0] holds a value. All other cells stay -1 from
				// clear.
				coeffs[0][0] = target.getDissimilarity(query);
				// Strictly less than, whereas component-wise checks use less-or-equal.
				if (coeffs[0][0] < threshold)
					nDescrPassed ++;
			}
			else {
				for (int d = 0; d < query.size(); d++) {
					int nMetricPassed = 0;
					for (int t = 0; t < thresholds[d].length; t++) {
						// Only used metrics are computed. Unused cells keep the -1 from clear.
						if (thresholds[d][t] >= 0) {
							MolecularDescriptor descr = target.getDescriptor(d);
							coeffs[d][t] = descr.getDissimilarity(query.getDescriptor(d), t);
							if (metricScales[d][t] >= 0) {
								coeffs[d][t] *= metricScales[d][t];
								if (coeffs[d][t] > 1.f) {
									coeffs[d][t] = 1.f;
								}
							}
							nMetricPassed += coeffs[d][t] <= thresholds[d][t] ? 1 : 0;
						}
					}
					// All-metrics mode requires every used metric of descriptor d to pass. A
					// descriptor with no used metrics passes only in that mode, because 0 == 0.
					boolean descrPassed = this.andMetrics ? (nMetricPassed == nUsedMetrics[d]) : (nMetricPassed > 0);
					nDescrPassed += descrPassed ? 1 : 0;
				}
			}
			
			// All-descriptors mode requires every descriptor of the query. In overall mode
			// nDescrPassed is at most 1, so this needs query.size() to be 1.
			passed = passed || (andDescriptors ? (nDescrPassed == query.size()): (nDescrPassed > 0));
		}
		return passed;
	}

	/**
	 * Compares a set or sets of descriptors in a reader
	 * to the queries arranged in the object.
	 * The comparisons method can be invoked in any mode
	 * (component-wise or overall). Thresholds or end result
	 * will be evaluated accordingly.
	 * The result of each comparison is passed to the
	 * added result writers, e.g. {@link MDSimilarityTableWriter}.
	 * @param targetReader reader of the database to
	 * compare the queries to. The number of the
	 * descriptors and metrics used when calculating the
	 * descriptors must equal to the ones used in queries.
	 * @return number of target descriptor sets matching to
	 * the queries
	 * @throws MDReaderException if reading a target fails
	 * @throws RuntimeException if no queries have been added
	 * @see #compare(MDSet)
	 */
	public int compare(MDReader targetReader) throws MDReaderException, RuntimeException {
		checkQueriesSize();

		int nPassedTargets = 0;
		// Writers are opened before any target is read, so headers come from the queries and the
		// current thresholds.
		openWriters();
		MDSet target = targetReader.next();
		// An empty reader returns null here, so initialisation then waits for a target.
		if (this.initNeeded && target != null) {
			this.initThresholds(target);
		}

		while (target != null) {
			boolean passed = compare(target);
			nPassedTargets += passed ? 1 : 0;
			for (int r = 0; r < resultWriters.size(); r++) {
				MDSimilarityResultWriter rw = resultWriters.get(r);
				if (rw.writesMolecules()) {
					// The molecule must be set before write, so writers that save molecules see
					// the one matching this target.
					rw.setMolecule(targetReader.getMolecule());
				}
				rw.write(target, passed);
			}
			target = targetReader.next();
		}
		closeWriters();
		return nPassedTargets;
	}

	/**
	 * Gets the dissimilarity coefficient of one metric of the
	 * query descriptor and the target descriptor.
	 * The function can be used after invoking
	 * {@link #compare(MDSet)} or {@link #compare(MDReader)}.
	 * @param queryIndex index of the query
	 * @param mdIndex index of the descriptor
	 * in the descriptor set
	 * @param metricIndex index of the metric in a
	 * descriptor.
	 * @return the dissimlarity coefficient of the
	 * query and target descriptors or -1 if the
	 * comparison was not performed (e.g. in non-component-wise
	 * mode).
	 */
	public float getDissimilarityCoeff(int queryIndex, int mdIndex, int metricIndex) {

		// The values reflect only the most recent compare call, and -1 marks an entry that was not
		// computed.
		return queryCoeffs.get(queryIndex)[mdIndex][metricIndex];
	}

	/**
	 * Gets the dissimilarity coefficients calculated for all
	 * the metrics in a descriptor comparing to the query and
	 * target. The function can be used after invoking
	 * {@link #compare(MDSet)} or {@link #compare(MDReader)}.
	 * @param queryIndex index of the query
	 * @param mdIndex index of the descriptor
	 * in the descriptor set
	 * @return the dissimlarity coefficients of the query and target descriptors or -1
	 * if the comparison was not performed (e.g. in non-component-wise
	 * mode).
	 */
	public float[] getDissimilarityCoeffs(int queryIndex, int mdIndex) {

		return queryCoeffs.get(queryIndex)[mdIndex];
	}

	/**
	 * Returns the live matrix, not a copy. The next compare overwrites it, and a caller's edits
	 * change stored results.
	 */
	public float[][] getDissimilarityCoeffs(int queryIndex) {

		return queryCoeffs.get(queryIndex);
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Screen", this.licenseEnvironment);
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Screen", this.licenseEnvironment);
	}

	/**
	 * Sets the license environment of this instance.
	 * @param env the license environment
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	 * -1 is the marker for a coefficient that was not computed.
	 */
	private void clear(List<float[][]> coeffs) {
		int n = coeffs.size();
		for (int i = 0; i < n; i++) {
			float[][] cfs = coeffs.get(i);
			for (int j = 0; j < cfs.length; j++) {
				Arrays.fill(cfs[j], -1);
			}
		}
	}

	private float[][] copy(float[][] s) {
		float[][] copied = new float[s.length][];

		for (int i = 0; i < s.length; i++) {
			copied[i] = new float[s[i].length];
			System.arraycopy(s[i], 0, copied[i], 0, s[i].length);
		}
		return copied;
	}

	private void openWriters() {
		for (int r = 0; r < resultWriters.size(); r++) {
			MDSimilarityResultWriter rw = resultWriters.get(r);
			rw.open(this);
			// The statistics writer needs pairwise query dissimilarities. They are computed for
			// descriptor 0 metric 1 and descriptor 1 metric 2, so every query needs at least two
			// descriptors with those metrics.
			if (rw instanceof MDSimilarityStatWriter) {
				// pairwise query dissimilarities used by the statistics writer
				float[][] d1 = new float[queries.size()][queries.size()];
				float[][] d2 = new float[queries.size()][queries.size()];
				for (int qi1 = 0; qi1 < queries.size(); qi1++) {
					MDSet q1 = queries.get(qi1);
					// Only the lower triangle, qi2 < qi1, is filled. The diagonal and upper half
					// stay 0.
					for (int qi2 = 0; qi2 < qi1; qi2++) {
						MDSet q2 = queries.get(qi2);
						d1[qi1][qi2] = q1.getDescriptor(0).getDissimilarity(q2.getDescriptor(0), 1);
						d2[qi1][qi2] = q1.getDescriptor(1).getDissimilarity(q2.getDescriptor(1), 2);
					}

				}
				((MDSimilarityStatWriter) rw).setD1D2(d1, d2);
			}
		}
	}

	private void closeWriters() {
		for (int r = 0; r < resultWriters.size(); r++) {
			MDSimilarityResultWriter rw = resultWriters.get(r);
			rw.close();
		}
	}
}
