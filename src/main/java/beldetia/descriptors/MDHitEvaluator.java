package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates how well a descriptor metric separates a set of similars (known actives, the test
 * set) from a set of dissimilars (the targets) when screened against the queries of an
 * {@link MDSimilarity} in component-wise mode.
 * <p>
 * The dissimilarity of a set to the queries is the smallest dissimilarity to any query. A set is a
 * hit when it is not above the threshold. With <i>s</i> similar hits of <i>S</i> similars and
 * <i>t</i> dissimilar hits of <i>T</i> dissimilars the evaluator functions are:
 * <ul>
 * <li><code>Enrichment</code>: (s / S) / ((s + t) / (S + T)), the hit rate of the similars over
 * the hit rate of all;</li>
 * <li><code>SelectivityEffectiveness</code>: a s / S + (1 - a)(1 - t / T), where a is the
 * selectivity asymmetry factor (0.5 by default);</li>
 * <li><code>ActiveHitDistribution</code>: s / (s + t), the share of the similars among the hits.</li>
 * </ul>
 * A function without a defined value gives NaN.
 */
public class MDHitEvaluator {

    /**
     * Names of the evaluator functions, in the order of the values returned by the screen methods.
     */
    public final String[] evaluatorFunctions = { "Enrichment", "SelectivityEffectiveness", "ActiveHitDistribution" };

    private final MDSimilarity similarity;
    private int currentFunction = 0;
    private float selectivityAsymmetry = 0.5f;

    /** Dissimilarities [set][query] of the similars by "descriptor:metric", from calcDissimilarity. */
    private final Map<String, float[][]> similarValues = new HashMap<String, float[][]>();
    /** Dissimilarities [set][query] of the dissimilars by "descriptor:metric". */
    private final Map<String, float[][]> dissimilarValues = new HashMap<String, float[][]>();
    private final Map<String, Float> thresholds = new HashMap<String, Float>();

    private int nSimilars = 0;
    private int nDissimilars = 0;
    private int nSimilarHits = 0;
    /**
     * Empty until the first screen, so the hit getters report 0 hits and no positions.
     */
    private int[] dissimilarHits = new int[0];
    private int nextDissimilarHit = 0;
    private List<Integer>[] insertedDissimilars = newLists(0);

    /**
     * @param similarity the comparator holding the queries; it must be in component-wise mode
     */
    public MDHitEvaluator(MDSimilarity similarity) {
        this.similarity = similarity;
    }

    /**
     * @param name name of an evaluator function, compared ignoring case
     * @return its index
     * @throws IllegalArgumentException for an unknown name
     */
    public int getEvaluatorFunctionIndex(String name) {
        for (int i = 0; i < evaluatorFunctions.length; i++) {
            if (evaluatorFunctions[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown evaluator function " + name
                + ". Allowed are: " + String.join(", ", evaluatorFunctions));
    }

    /**
     * @param index index of the evaluator function returned by {@link #evaluateByMetric}
     */
    public void setCurrentEvaluatorFunction(int index) {
        if (index < 0 || index >= evaluatorFunctions.length) {
            throw new IllegalArgumentException("No evaluator function with index " + index);
        }
        currentFunction = index;
    }

    /**
     * @param a the weight of the similar hit rate in SelectivityEffectiveness
     */
    public void setSelectivityAsymmetryFactor(float a) {
        // No range check: a factor outside 0..1 can push SelectivityEffectiveness outside 0..1.
        selectivityAsymmetry = a;
    }

    /**
     * Reads both sets once and keeps the dissimilarities of every used metric for
     * {@link #screen(int, int, float)} and {@link #calcMetricDistribution(int, int, float, float, int, float[])}.
     * The readers are reset afterwards.
     *
     * @param similars the similar sets
     * @param dissimilars the dissimilar sets
     * @throws MDReaderException if reading fails
     */
    public void calcDissimilarity(MDReader similars, MDReader dissimilars) throws MDReaderException {
        // Cleared first so a metric that is no longer in use leaves no stale values.
        similarValues.clear();
        dissimilarValues.clear();
        // A descriptor index of -1 means every metric the similarity uses.
        readValues(similars, -1, -1, similarValues);
        readValues(dissimilars, -1, -1, dissimilarValues);
    }

    /**
     * Screens the kept dissimilarities of a metric with a threshold.
     *
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @param threshold the dissimilarity threshold
     * @return the values of the evaluator functions
     */
    public float[] screen(int mdIndex, int metricIndex, float threshold) {
        String key = key(mdIndex, metricIndex);
        float[][] s = similarValues.get(key);
        float[][] t = dissimilarValues.get(key);
        if (s == null || t == null) {
            throw new IllegalStateException("No dissimilarities of descriptor " + mdIndex + ", metric "
                    + metricIndex + "; calcDissimilarity must run first with the metric in use");
        }
        return evaluate(mdIndex, metricIndex, threshold, s, t);
    }

    /**
     * Screens the sets of the readers by a metric with a threshold, without keeping the
     * dissimilarities. The readers are reset afterwards.
     *
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @param threshold the dissimilarity threshold
     * @param similars the similar sets
     * @param dissimilars the dissimilar sets
     * @return the values of the evaluator functions
     * @throws MDReaderException if reading fails
     */
    public float[] screen(int mdIndex, int metricIndex, float threshold, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        // Every call compares all sets of both readers again.
        float[][] s = readSlice(similars, mdIndex, metricIndex);
        float[][] t = readSlice(dissimilars, mdIndex, metricIndex);
        return evaluate(mdIndex, metricIndex, threshold, s, t);
    }

    /**
     * Chooses the threshold at which the given percentage of the similars are hits and gives the
     * value of the current evaluator function there. The readers are reset afterwards.
     *
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @param percentage percentage of the similars that must be hits
     * @param similars the similar sets
     * @param dissimilars the dissimilar sets
     * @return the value of the current evaluator function
     * @throws MDReaderException if reading fails
     */
    public float evaluateByMetric(int mdIndex, int metricIndex, float percentage, MDReader similars,
                                  MDReader dissimilars) throws MDReaderException {
        float[][] s = readSlice(similars, mdIndex, metricIndex);
        float[][] t = readSlice(dissimilars, mdIndex, metricIndex);
        float threshold = 0;
        // With no similars the threshold stays 0.
        if (s.length > 0) {
            float[] sorted = new float[s.length];
            for (int i = 0; i < s.length; i++) {
                // A set's dissimilarity is its smallest one over all queries.
                sorted[i] = min(s[i]);
            }
            Arrays.sort(sorted);
            // k = ceil(p / 100 * n) - 1. For example, n = 10 and p = 75 give ceil(7.5) - 1 = 7,
            // the 8th smallest, so 80% are hits, more with ties. p = 0 clamps to the first value
            // and p > 100 to the last.
            int k = (int) Math.ceil(percentage / 100.0 * sorted.length) - 1;
            threshold = sorted[Math.max(0, Math.min(sorted.length - 1, k))];
        }
        return evaluate(mdIndex, metricIndex, threshold, s, t)[currentFunction];
    }

    /**
     * Counts the kept dissimilarities of the dissimilars by value ranges: the first range holds
     * the values below the lower bound, the last those above the upper bound, the others split the
     * bounds evenly.
     *
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @param lower the lower bound
     * @param upper the upper bound
     * @param nHistograms the number of ranges
     * @param values receives the nHistograms + 1 range limits
     * @return the count of each range
     */
    public int[] calcMetricDistribution(int mdIndex, int metricIndex, float lower, float upper, int nHistograms,
                                        float[] values) {
        float[][] t = dissimilarValues.get(key(mdIndex, metricIndex));
        if (t == null) {
            throw new IllegalStateException("No dissimilarities of descriptor " + mdIndex + ", metric "
                    + metricIndex + "; calcDissimilarity must run first with the metric in use");
        }
        return distribution(t, lower, upper, nHistograms, values);
    }

    /**
     * Counts the dissimilarities of the dissimilars read from the readers by value ranges, as
     * {@link #calcMetricDistribution(int, int, float, float, int, float[])}. The readers are reset
     * afterwards.
     *
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @param lower the lower bound
     * @param upper the upper bound
     * @param nHistograms the number of ranges
     * @param values receives the nHistograms + 1 range limits
     * @param similars the similar sets
     * @param dissimilars the dissimilar sets
     * @return the count of each range
     * @throws MDReaderException if reading fails
     */
    public int[] calcMetricDistribution(int mdIndex, int metricIndex, float lower, float upper, int nHistograms,
                                        float[] values, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        // nSimilars is set although only the dissimilars are counted.
        nSimilars = readSlice(similars, mdIndex, metricIndex).length;
        float[][] t = readSlice(dissimilars, mdIndex, metricIndex);
        return distribution(t, lower, upper, nHistograms, values);
    }

    /**
     * @param mdIndex index of the descriptor
     * @param metricIndex index of the metric
     * @return the threshold of the last screen or evaluation of the metric, or NaN
     */
    public float getThreshold(int mdIndex, int metricIndex) {
        Float t = thresholds.get(key(mdIndex, metricIndex));
        return t == null ? Float.NaN : t;
    }

    /**
     * @return the number of similars of the last screen
     */
    public int getNumberOfSimilars() {
        return nSimilars;
    }

    /**
     * @return the number of dissimilars of the last screen
     */
    public int getNumberOfDissimilars() {
        return nDissimilars;
    }

    /**
     * @return the number of similar hits of the last screen
     */
    public int getNumberOfSimilarHits() {
        return nSimilarHits;
    }

    /**
     * @return the number of dissimilar hits of the last screen
     */
    public int getNumberOfDissimilarHits() {
        return dissimilarHits.length;
    }

    /**
     * Gives the dissimilar hits of the last screen one by one, in ascending order of their
     * position (from 0) in the dissimilar set.
     *
     * @return the position of the next dissimilar hit, or -1 after the last
     */
    public int getNextDissimilarHit() {
        return nextDissimilarHit < dissimilarHits.length ? dissimilarHits[nextDissimilarHit++] : -1;
    }

    /**
     * For each query, the positions of the dissimilar hits of the last screen that are less
     * dissimilar to the query than every similar.
     *
     * @return one list of positions for each query
     */
    public List[] getInsertedDissimilars() {
        return insertedDissimilars;
    }

    private float[] evaluate(int mdIndex, int metricIndex, float threshold, float[][] s, float[][] t) {
        // Remembered for each descriptor and metric, for getThreshold.
        thresholds.put(key(mdIndex, metricIndex), threshold);
        nSimilars = s.length;
        nDissimilars = t.length;
        // Each row holds one value for each query, so nQueries must match the rows read.
        int nQueries = similarity.getNrOfQueries();
        float[] bestSimilar = new float[nQueries];
        // With no similars every entry stays at MAX_VALUE, so any dissimilar hit below it counts
        // as inserted for that query.
        Arrays.fill(bestSimilar, Float.MAX_VALUE);
        nSimilarHits = 0;
        for (float[] row : s) {
            // A set is a hit when it is not above the threshold; equal counts as a hit.
            if (min(row) <= threshold) {
                nSimilarHits++;
            }
            for (int q = 0; q < nQueries; q++) {
                bestSimilar[q] = Math.min(bestSimilar[q], row[q]);
            }
        }
        List<Integer> hits = new ArrayList<Integer>();
        insertedDissimilars = newLists(nQueries);
        for (int i = 0; i < t.length; i++) {
            if (min(t[i]) <= threshold) {
                hits.add(i);
                for (int q = 0; q < nQueries; q++) {
                    // Strictly less, so a tie with the best similar is not counted as inserted.
                    if (t[i][q] < bestSimilar[q]) {
                        insertedDissimilars[q].add(i);
                    }
                }
            }
        }
        dissimilarHits = new int[hits.size()];
        for (int i = 0; i < dissimilarHits.length; i++) {
            dissimilarHits[i] = hits.get(i);
        }
        nextDissimilarHit = 0;

        float sh = nSimilarHits;
        float th = dissimilarHits.length;
        // With S = 10, s = 8, T = 90, t = 10: (8 / 10) / (18 / 100) = 4.44.
        float enrichment = (nSimilars == 0 || sh + th == 0) ? Float.NaN
                : (sh / nSimilars) / ((sh + th) / (nSimilars + nDissimilars));
        // With the same numbers and a = 0.5: 0.5 * 0.8 + 0.5 * (1 - 10 / 90) = 0.844.
        float selectivity = (nSimilars == 0 || nDissimilars == 0) ? Float.NaN
                : selectivityAsymmetry * sh / nSimilars + (1 - selectivityAsymmetry) * (1 - th / nDissimilars);
        // With the same numbers: 8 / 18 = 0.444.
        float distribution = sh + th == 0 ? Float.NaN : sh / (sh + th);
        return new float[] { enrichment, selectivity, distribution };
    }

    private int[] distribution(float[][] t, float lower, float upper, int n, float[] values) {
        int[] counts = new int[n];
        // Starting from the bounds keeps the outer limits from ever falling inside lower..upper.
        float min = lower;
        float max = upper;
        for (float[] row : t) {
            float v = min(row);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Here values needs n + 1 entries: the smallest value, then n - 1 even limits from lower
        // to upper, then the largest. For example, lower 0, upper 1 and n = 4 give min, 0, 0.5, 1,
        // max.
        if (n >= 3) {
            values[0] = min;
            for (int i = 1; i < n; i++) {
                values[i] = lower + (upper - lower) * (i - 1) / (n - 2);
            }
            values[n] = max;
        } else {
            // With fewer than 3 ranges there are no outer ranges: n even ranges split
            // lower..upper, and values outside them fall into the first or last range.
            for (int i = 0; i <= n; i++) {
                values[i] = lower + (upper - lower) * i / Math.max(1, n);
            }
        }
        for (float[] row : t) {
            float v = min(row);
            int bin;
            if (n >= 3) {
                if (v < lower) {
                    bin = 0;
                } else if (v > upper) {
                    bin = n - 1;
                } else {
                    // v = upper would give n - 1, the above-upper range, so it is clamped to n -
                    // 2. For example, with n = 4, v = 1 gives 3, which becomes 2. Equal bounds put
                    // every value in range 1.
                    bin = upper > lower ? 1 + (int) ((v - lower) / (upper - lower) * (n - 2)) : 1;
                    bin = Math.min(bin, n - 2);
                }
            } else {
                bin = upper > lower ? (int) ((v - lower) / (upper - lower) * n) : 0;
                bin = Math.max(0, Math.min(n - 1, bin));
            }
            counts[bin]++;
        }
        return counts;
    }

    /**
     * Reads the dissimilarities of one metric from a reader.
     */
    private float[][] readSlice(MDReader reader, int mdIndex, int metricIndex) throws MDReaderException {
        Map<String, float[][]> values = new HashMap<String, float[][]>();
        readValues(reader, mdIndex, metricIndex, values);
        float[][] slice = values.get(key(mdIndex, metricIndex));
        // An empty reader gives no rows.
        return slice == null ? new float[0][] : slice;
    }

    /**
     * Reads every set of the reader and keeps its dissimilarities to each query, for the given
     * metric or, with a negative descriptor index, for every used metric. The reader is reset
     * afterwards.
     */
    private void readValues(MDReader reader, int mdIndex, int metricIndex, Map<String, float[][]> values)
            throws MDReaderException {
        int nQueries = similarity.getNrOfQueries();
        List<int[]> metrics = null;
        Map<String, List<float[]>> rows = new HashMap<String, List<float[]>>();
        for (MDSet set = reader.next(); set != null; set = reader.next()) {
            // The metric list comes from the first set, so every set is expected to have the same
            // descriptors.
            if (metrics == null) {
                metrics = new ArrayList<int[]>();
                if (mdIndex >= 0) {
                    metrics.add(new int[] { mdIndex, metricIndex });
                } else {
                    for (int d = 0; d < set.size(); d++) {
                        for (int m = 0; m < set.getDescriptor(d).getNumberOfMetrics(); m++) {
                            if (similarity.isUsedMetric(d, m)) {
                                metrics.add(new int[] { d, m });
                            }
                        }
                    }
                }
                for (int[] dm : metrics) {
                    rows.put(key(dm[0], dm[1]), new ArrayList<float[]>());
                }
            }
            for (int[] dm : metrics) {
                // compare fills the coefficients read below for each query.
                similarity.compare(dm[0], dm[1], set);
                float[] row = new float[nQueries];
                for (int q = 0; q < nQueries; q++) {
                    row[q] = similarity.getDissimilarityCoeff(q, dm[0], dm[1]);
                }
                rows.get(key(dm[0], dm[1])).add(row);
            }
        }
        // Reset so the reader can be read again by the next call.
        reader.reset();
        // With no sets, an empty entry is still made for the requested metric so screen and
        // readSlice find it. With a negative index, no entries are made.
        if (metrics == null && mdIndex >= 0) {
            rows.put(key(mdIndex, metricIndex), new ArrayList<float[]>());
        }
        for (Map.Entry<String, List<float[]>> e : rows.entrySet()) {
            values.put(e.getKey(), e.getValue().toArray(new float[0][]));
        }
    }

    private static float min(float[] row) {
        // A row without queries gives MAX_VALUE.
        float m = Float.MAX_VALUE;
        for (float v : row) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static String key(int mdIndex, int metricIndex) {
        return mdIndex + ":" + metricIndex;
    }

    @SuppressWarnings("unchecked")
    private static List<Integer>[] newLists(int n) {
        // Java cannot create a generic array, hence the raw array and the suppressed warning.
        List<Integer>[] lists = new List[n];
        for (int i = 0; i < n; i++) {
            lists[i] = new ArrayList<Integer>();
        }
        return lists;
    }
}
