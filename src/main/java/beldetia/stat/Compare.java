package beldetia.stat;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDFileReader;
import beldetia.descriptors.MDReader;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDSetParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;
import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Enables comparisons between objects of 
 * type {@link beldetia.descriptors.MDSet MDSet}. Produces the ID of objects being
 * similar to each other if their dissimilarity is not larger than a given value.<p>
 * The overall dissimilarity of an object-set is determined by the type of
 * descriptors of the objects, their weights, and the dimensions of the
 * individual descriptors contained by the object-set.
 * The metric which determines the dissimilarity and the weight of each descriptor
 * are set through {@link #setMetricIndexes} and {@link #setWeights}.
 * <p>
 * The number similar objects in each set is given by  {@link #getNumberOfNeighbors()}
 * and the ID of each similar object and the dissimilarity to them is given by
 * {@link #getNeighbors()}.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class Compare extends Common {
    // input params
    /**
     * onlyDiss = false, onlyDiss = true => only dissimilar compounds
     */
    private boolean onlyDiss = false;

    @SuppressWarnings("unused")
    private final boolean listSimilar = false;

    /**
     * diffId = false, diffId = true => only pairs differing in ID
     */
    private boolean diffId = false;

    /**
     * Max. distance among similar objects.
     */
    private float threshold;

    /**
     * Decides whether the similar objects are ordered by their distance to
     * the object of the call (true) or not (false). Default is <code>false</code>.
     */
    private boolean orderSimilarObjects = false;

    /**
     * Decides to how many closest objects ordered by distance are listed
     * in results or there is no limit.
     */
    private int maxSimilar = 0;

    /**
     * Decides whether to generate ID-s for objects in <code>MDSet</code>,
     * or not.
     */
    private boolean generateID = false;

    /**
     * Contains the weights of the descriptors. 
     */
    float[] weights = null;

    /**
     * Contains the metric indexes of the descriptors.
     */    
    int[] metricIndexes = null;
    
    static final String lineSep = System.getProperty("line.separator");
    
    static final String homeDir = System.getProperty("user.home");

    /**
     * Holds the first object-set
     */
    private List<MDSet> set1 = null;
    /**
     * Holds the second object-set
     */
    private List<MDSet> set2 = null;
    
    private MDReader input1 = null;
    private MDReader input2 = null;

    // output options
    private int currentElement = 0;
    /**
     * Reused between calls to next(): it is cleared, not replaced, so a list from getNeighbors
     * changes on the following call.
     */
    private List<MDSet> neighbors = null;
    // variables for calculations
    private StatResult res = null;
    /**
     * Accumulates over all processed elements of set1 and is reset only by init().
     */
    private StatResult allRes = null;


    /**
     * whether or not to write results to output file; true by default
     */
    private final boolean writeResultToOutput = true;

    private final boolean writeStatsToOutput = true;

    /**
     *  true => everything is initialized
     */
    private boolean initialized = false;

    private String[] mdTypes = null;
    private String[] descSettings1 = null;
    private String[] descSettings2 = null;
    
    /**
     * Starting column index of  1st MDReader (0-based) in input
     */
    int []startingColumns1 =null;
    
    /**
     * Starting column index of 2nd MDReader (0-based) in input
     */
    int []startingColumns2 =null;
    /**
     * Number of columns handled by 1st MDReader
     */
    int []nColumns1=null;
    /**
     * Number of columns handled by 2nd MDReader
     */
    int []nColumns2=null;    
    
    /**
     * holds the text of the help text.
     */
    private static final String helptext =
            "Compare " + VersionInfo.getVersion() +
            ", (C) 1999-" + VersionInfo.getBuildYear() + " Example Labs Inc." + lineSep +
            "Diversity/dissimarity comparison of two libraries." + lineSep +
            "Usage:" + lineSep +
            "  compr [options]" + lineSep + lineSep +

                    "General options: " + lineSep +
                    "  -h  --help                    this help message" + lineSep +
                    "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
                    "  -u  --dburl <url>             URL of database" + lineSep +
                    "  -l  --login <login>           login name" + lineSep +
                    "  -p  --password <password>     password" + lineSep +
                    "  -s  --saveconf                save settings into" + lineSep +
                    "\"" + configFile + "\"" + lineSep + lineSep +

                    "Input options (default: standard input):" + lineSep +
                    "  -i  --input <path1> <path2>   input files to compare (text file input)" + lineSep +
                    "  -q  --query <sql1> <sql2>     SQL query strings for reading input " + lineSep +
                    "                                (database input)" + lineSep +
                    "Combined input (table vs. file comparison):" + lineSep +
                    "  -i <path> -q <sql>" + lineSep +
                    // bondary for the options and arguments
                    lineSep +
                    "Output options (default: standard output):" + lineSep +
                    "  -o  --output <filepath>       output file path (text file output)" + lineSep +
                    "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
                    "                                (database output)" + lineSep +
                    "  -z  --stat                    print statistics on overall dissimilarity" + lineSep +
                    "  -Z  --only-stat               statistics only on overall dissimilarity" + lineSep +
                    "  -y  --only-dissimilar         print only dissimilar objects" + lineSep +
                    "  -L  --list-similar            list similar objects from the first set" + lineSep +
                    lineSep +
                    "Data properties" + lineSep +
                    "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
                    "  -f  --fingerprint-size <bits> fingerprint size in bits." + lineSep +
                    "                                fpsize should be a multiple of 32" + lineSep +
                    "  -w  --weights <w1>:<w2> ...   the weights of the floating-point descriptors" + lineSep +
                    "  -g  --generate-id             generate id for each compound." + lineSep +
                    lineSep +
                    "Conditions of calculation" + lineSep +
                    "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep +
                    "                                compounds (default: 1)" + lineSep +
                    "  -D  --different-ids           don't compare compounds with the same id" + lineSep +
                    "  -c  --max-count <count>       maximum number of similar objects listed" + lineSep +
                    "  -r  --order                   sort similar objects by distance (closest first)" + lineSep;




    /**
     * Distance cutoff for the bounded, ordered neighbour list. next() resets it to Float.MAX_VALUE
     * for each element of set1.
     */
    private float maxDist;

    private int maxIdx;

    /**
     *
     * Accepts the supplier of MDSet-s of the first group from the database.
     * @param conh database connection
     * @param querySQL select statement providing input records from
     * the database
     * @see #setInput2
     */
    public void setInput1(ConnectionHandler conh, String querySQL) throws MDReaderException {
        input1 = createDBReader(conh, querySQL);
    }
    /**
     *
     * Accepts the supplier of MDSet-s of the second group from the database.
     * @param conh database connection
     * @param querySQL select statement providing input records from
     * the database
     * @see #setInput1
     */
    public void setInput2(ConnectionHandler conh, String querySQL) throws MDReaderException {
        input2 = createDBReader(conh, querySQL);
    }

    /**
     *
     * Accepts the supplier of MDSet-s of the first group from a file.
     * @param file
     * @see #setInput2
     * @throws beldetia.descriptors.MDReaderException
     */
    public void setInput1(File file) throws MDReaderException {
        input1 = new MDFileReader(file.getPath());
    }
    /**
     *
     * Accepts the supplier of MDSet-s of the second group from a file.
     * @param file
     * @see #setInput1
     * @throws beldetia.descriptors.MDReaderException
     */
    public void setInput2(File file) throws MDReaderException {
        input2 = new MDFileReader(file.getPath());
    }

    public void setInput1(String path) throws MDReaderException {
            setInput1(new File(path));
    }

    public void setInput2(String path) throws MDReaderException {
            setInput2(new File(path));
    }

    /**
     * Reads the stored descriptors of the structure table that the query selects its cd_id
     * column from, limited to the selected rows.
     */
    private static MDReader createDBReader(ConnectionHandler conh, String querySQL) throws MDReaderException {
        try (PreparedStatement stmt = conh.getConnection().prepareStatement(querySQL)) {
            String table = stmt.getMetaData().getTableName(1);
            String[] mdNames = new MDTableHandler(conh, table).getMolecularDescriptors();
            return new MDDBReader(table, conh, mdNames, querySQL);
        } catch (SQLException e) {
            throw new MDReaderException(e.getMessage(), e);
        }
    }

    /**
     * Sets the types of descriptors.
     */
    public void setMDTypes(String[] mdTypes) {
        this.mdTypes = mdTypes;
    }

    /**
     * Retrieves the types of descriptors.
     */
    public String[] getMDTypes() {
        return mdTypes;
    }

    /**
     * Sets the descriptor-specific parameters. If the descriptor setting
     * is the same as the descriptor's default setting, this parameter
     * should be set to the empty string ("").
     */
    public void setDescSettings1(String[] descSettings) {
        this.descSettings1 = descSettings;
    }
    
    /**
     * Sets the descriptor-specific parameters. If the descriptor setting
     * is the same as the descriptor's default setting, this parameter
     * should be set to the empty string ("").
     */
    public void setDescSettings2(String[] descSettings) {
        this.descSettings2 = descSettings;
    }

    /**
     * Sets the location of columns in the input-stream.
     */
    public void setColumns1(int[] startingColumns, int[] nColumns) {
        this.startingColumns1 = startingColumns;
        this.nColumns1 = nColumns;
    }
    
    /**
     * Sets the location of columns in the input-stream.
     */
    public void setColumns2(int[] startingColumns, int[] nColumns) {
        this.startingColumns2 = startingColumns;
        this.nColumns2 = nColumns;
    }

    /**
     * Sets <code>threshold</code>, the threshold distance between two 
     * similar objects. Two objects (each from a different set) are similar
     * if their distance is not larger than the threshold distance.
     *
     * @param threshold the threshold distance among similar objects.
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Retrieves the threshold distance, as it has been previously set.
     */
    public float getThreshold() {
        return threshold;
    }

    /**
     * If true, then the non-dissimilar pairs in the output are skipped.
     */
    public void setOnlyDissimilarListed(boolean b) {
        onlyDiss = b;
    }

    /**
     * Returns, whether only dissimilar compound pairs are listed.
     */
    public boolean isOnlyDissimilarListed() {
        return onlyDiss;
    }

    /**
     * If true, then only pairs with different ID are compared.
     */
    public void setDifferentIdsOnly(boolean b) {
        diffId = b;
    }

    /**
     * Returns, whether only pairs with different Id are compared.
     */
    public boolean isDifferentIdsOnly() {
        return diffId;
    }

    /**
     * Sets the weights of the different types of descriptors.
     *
     * @see #setMDTypes
     * @see #getWeights
     */
    @Override
    public void setWeights(float[] weights) {
        this.weights = weights;
    }
    
    /**
     * Retrieves the set weights as a float array.
     * @return The weights for the given types of descriptors.
     *
     * @see #setMDTypes
     */
    @Override
    public float[] getWeights() {
        return weights;
    }

    /**
     * Sets the metric indexes of descriptor types. 
     * The choice of metrics should be done with care. Following indexes are
     * available:
     * <ul>
     *    <li>0 - Euclidean distance. Default for descriptors
     *    <li>1 - Tanimoto index
     *    <li>2 - Tversky distance with parameters alpha, beta, gamma.
     *       The value of the distance function of two
     *       fingerprints is the following:
     * <blockquote><code>
     * (1-alpha)*n1 + (1-beta)*n2 +  alpha*beta*(1 - gamma*n1 - (1-gamma)*n2)
     * </code></blockquote>
     *       where n1 and n2 are the number of settable bits in the first
     *       and second fingerprint. Default for fingerprints
     *    <li>3 - Euclidean squared distance
     * </ul>
     *
     * @see #setMDTypes
     * @see #getMetricIndexes
     */
    public void setMetricIndexes(int[] metricIndexes) {
        this.metricIndexes = metricIndexes;
    }
    
    /**
     * Retrieves the metric of each descriptor set on the object.
     * @return The metric of each descriptor.
     * 
     * @see #setMetricIndexes
     */
    public int[] getMetricIndexes() {
        return metricIndexes;
    }

    /**
     * Sets whether or not to generate ID-s automatically.
     *
     * @param b If true, then generation is turned on.
     */
    @Override
    public void setIdGeneration(boolean b) {
        generateID = b;
    }

    /**
     * Informs about whether or not ID generation is turned on, or not.
     *
     * @return If true, then generation is turned on.
     */
    @Override
    public boolean getIdGeneration() {
        return generateID;
    }

    /**
     * Sets, how many closest objects in each set shall be
     * listed in the results. Zero or a negative value means no limit.
     *
     * @param maxSimilar needed number of similar objects.
     */
    public void setMaxSimilar(int maxSimilar) {
        this.maxSimilar = maxSimilar;
    }

    /**
     * Informs about how many closest objects in each set shall be
     * listed in the results. The default is to have no limit listing
     * all objects which are closer than the threshold.
     *
     * @return needed number of similar objects.
     */
    public int getMaxSimilar() {
        return maxSimilar;
    }

    /**
     * Decides, whether the similar objects are ordered (true) or not
     * (false) by their distance to the object of the call.
     * Default is <code>false</code>.
     * @param orderSimilarObjects
     */
    public void setOrderSimilarObjects(boolean orderSimilarObjects) {
       this.orderSimilarObjects=orderSimilarObjects;
    }

    /**
     * Informs about whether the similar objects are ordered by their distance
     * to the object of the call.
     */
    public boolean isOrderSimilarObjects() {
        return this.orderSimilarObjects;
    }

    /**
     * Builds one descriptor prototype per entry of mdTypes for each input, then reads both inputs
     * completely into memory. mdTypes must be set first, because its length sizes every array
     * here.
     */
    public void init() {
        set1 = new ArrayList<MDSet>();
        set2 = new ArrayList<MDSet>();
        res = new StatResult();
        allRes = new StatResult();
        try {

            MDSet mdSet1 = new MDSet();
            MDSet mdSet2 = new MDSet();
            
            MolecularDescriptor[] descriptors1 = new MolecularDescriptor[mdTypes.length];
            MolecularDescriptor[] descriptors2 = new MolecularDescriptor[mdTypes.length];
            for (int x = 0; x < mdTypes.length; x++) {
                descriptors1[x] = MolecularDescriptor.newInstance(mdTypes[x]);                
                // The set-2 descriptor is cloned from the set-1 instance before either gets its
                // settings, so both start from the same type and are configured separately.
                descriptors2[x] = descriptors1[x].clone();                
                // When non-null, descSettings1 and descSettings2 are indexed in step with mdTypes,
                // so they need at least mdTypes.length entries.
                if (descSettings1 != null) {
                    descriptors1[x].setParameters(descSettings1[x]);
                }
                if (descSettings2 != null) {
                    descriptors2[x].setParameters(descSettings2[x]);
                }
            }
            mdSet1.setDescriptors(descriptors1);
            mdSet2.setDescriptors(descriptors2);

            // With no weights set, every descriptor type gets weight 1.0 (three types give {1, 1,
            // 1}). The array is kept in the field, so getWeights returns it afterwards.
            if (weights == null) {
                // Make the weights
                weights = new float[mdTypes.length];
                Arrays.fill(weights, 1.0f);
            }

            if (metricIndexes==null){
                // A fresh int array is all zeros, so every descriptor type defaults to metric
                // index 0.
                metricIndexes=new int[mdTypes.length];

            }

            // Both sets share this one parameters object, so dissimilarities are computed with the
            // same weights and metrics on either side.
            MDSetParameters setParams = new MDSetParameters(weights, metricIndexes);
            mdSet1.setParameters(setParams);
            mdSet2.setParameters(setParams);

            // read and store molecules of the libraries
            input1.setGenerateId(generateID);
            input2.setGenerateId(generateID);

            input1.reset();

            readSets(input1, set1, setParams, descriptors1, descSettings1 != null);
            input2.reset();
            readSets(input2, set2, setParams, descriptors2, descSettings2 != null);
            // Resets iteration so the next call to next() starts from the first element of set1.
            currentElement = 0;

            // write table header if needed
            if (output != null) {
                output.writeHeader("id\tminD\tnneib\tsimcnt\tavgD\tmaxD");
            }
            // Set only after both inputs were read. On MDReaderException it stays false, so the
            // next call to next() runs init again.
            initialized = true;

        } catch(MDReaderException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Stores a copy of each set that the input returns, up to the first null. Each copy takes the
     * shared parameters and, when descriptor settings were given, the configured descriptors'
     * parameters.
     */
    private static void readSets(MDReader input, List<MDSet> sets, MDSetParameters setParams,
            MolecularDescriptor[] configured, boolean settingsGiven) throws MDReaderException {
        MDSet mdSet;
        while ((mdSet = input.next()) != null) {
            MDSet copy = new MDSet(mdSet);
            copy.setParameters(setParams);
            if (settingsGiven) {
                for (int x = 0; x < configured.length; x++) {
                    // The read data is kept; only the configured parameters are taken over.
                    byte[] data = copy.getDescriptor(x).toData();
                    copy.getDescriptor(x).setParameters(configured[x].getParameters());
                    copy.getDescriptor(x).fromData(data);
                }
            }
            sets.add(copy);
        }
    }

    /**
     * Processes one element of set1 per call against every element of set2. Returns false once
     * set1 is exhausted. Results are read through the getters before the next call.
     */
    public boolean next() {
        if (initialized == false)
            init();

        if (currentElement >= set1.size()) {
            return false;
        }
        MDSet currE = set1.get(currentElement);

        if (neighbors == null) {
            neighbors = new ArrayList<MDSet>();
        } else {
            neighbors.clear();
        }

        res.init();
        // Starting at Float.MAX_VALUE lets the first maxSimilar candidates always enter the
        // bounded list.
        maxDist = Float.MAX_VALUE;
        // compare elements, store the results
        int id = currE.getId();
        int set2Size = set2.size();
        //Maximum is needed to get the largest distance among so-far nearest objects
        for (int i = 0; i < set2Size; ++i) {
            MDSet otherE = set2.get(i);
            // With diffId set, pairs sharing an ID are skipped entirely and count toward neither
            // the neighbours nor the statistics.
            if (diffId && id == otherE.getId()) {
                continue;
            }
            // The lower bound is a cheap pre-filter: if even the bound exceeds the threshold, the
            // exact dissimilarity is not computed. When statistics are needed, every pair is
            // computed, because averages and maxima need all distances.
            if (statsNeeded || currE.getLowerBound(otherE) <= threshold) {
                setRes(res, neighbors, currE, otherE);
            }
        }
        // Sorts ascending by the dissim value stored on each neighbour, closest first.
        if (orderSimilarObjects){
              //sort array
              Comparator<MDSet> c=new DistanceComparator();
              Collections.sort(neighbors, c);
        }
        //if we are interested only in limited number of neighbours
        if (maxSimilar>0 && maxSimilar< neighbors.size()){
            // Drops entries from the tail down to index maxSimilar. With size 7 and maxSimilar 5,
            // indices 6 and 5 go. The kept entries are the closest only when ordering is on;
            // otherwise they are the first ones found.
            int upper= neighbors.size()-1;

            for (int x=upper; x>=maxSimilar; --x ){
                neighbors.remove(x);
            }
        }

        // The overall minimum is tracked whether or not statistics are requested.
        if (res.minDist < allRes.minDist) {
            allRes.minDist = res.minDist;
        }

        if (statsNeeded) {
            // Added before the division below, so allRes.avgDist holds the sum of all computed
            // pair distances, not an average.
            allRes.avgDist += res.avgDist;
            if (res.maxDist > allRes.maxDist) {
                allRes.maxDist = res.maxDist;
            }
        }

        // average distance to the objects of the second set
        res.avgDist = res.avgDist / set2.size();
        // res.avgDist was divided by the full size of set2, including pairs skipped for equal IDs.
        // An empty set2 gives 0/0, which is NaN.
        currentElement++;
        return true;
    }

    public List<MDSet> getNeighbors() {
        return neighbors;
    }

    public int getNumberOfNeighbors() {
        return neighbors.size();
    }

    public float getMinDistance() {
        return res.minDist;
    }

    public MDSet getNearestNeighbor() {
        return res.nearestNeighbor;
    }

    /**
     * Only valid after a successful next(). Before the first call, the index is -1 and get throws.
     */
    public MDSet getLastProcessed() {
        return set1.get(currentElement-1);
    }

    public int getSizeOfSet1() {
        return set1.size();
    }
    public int getSizeOfSet2() {
        return set2.size();
    }

    public float getOverallMinDistance() {
        return allRes.minDist;
    }

    public float getOverallMaxDistance() {
        return allRes.maxDist;
    }

    public double getOverallAvgDistance() {
        return allRes.avgDist;
    }

    /**
     * Records one pair: updates the minimum and nearest neighbour, adds to the neighbour list if
     * within the threshold, and adds to avg/max when statistics are on.
     */
    private void setRes(StatResult res, List<MDSet> neighbours, MDSet currE, MDSet otherE) {
        float dist = currE.getDissimilarity(otherE);
        if (statsNeeded || dist <= threshold) {
            if (dist < res.minDist) {
                res.minDist = dist;
                res.nearestNeighbor = otherE;
            }
            if (dist <= threshold) {
                // The distance is stored on the set-2 object itself. The same object is shared by
                // every element of set1, so it holds the distance from the most recently compared
                // element, and the comparator reads this field.
                otherE.dissim=dist;
                //add only the closest threshold objects
                if (maxSimilar>0 && orderSimilarObjects ){
                    //if maximum is smaller than so far longest,
                    //throw out that, and include this:
                    if (dist < maxDist) {
                        // Bounded mode keeps at most maxSimilar entries. A candidate enters only
                        // if it is closer than the current largest kept distance.
                        neighbours.add(otherE);
                        //count how many neigbours we have,
                        //check if max numbers of neigbours reached
                        if (neighbours.size()>=maxSimilar+1) {
                            //remove object with max distance first
                            maxIdx = 0;
                            // Linear scan for the farthest entry, which is evicted to restore the
                            // size limit.
                            for (int x = 1; x < neighbours.size(); x++) {
                                if (neighbours.get(x).dissim > neighbours.get(maxIdx).dissim) {
                                    maxIdx = x;
                                }
                            }
                            neighbours.remove(maxIdx);
                            // Recomputes the cutoff as the largest remaining distance. With
                            // maxSimilar 2, list {0.3, 0.5} plus 0.4 evicts 0.5, and the cutoff
                            // becomes 0.4.
                            maxDist = Float.MIN_VALUE;
                            //...get maximum as new minD
                            for (int x = 0; x < neighbours.size(); x++) {
                                float d = neighbours.get(x).dissim;
                                if (d > maxDist) {
                                    maxDist = d;
                                    maxIdx = x;
                                }
                            }
                        }
                    }
                } else {
                    // Unbounded or unordered mode keeps every object within the threshold. Any
                    // limit is applied afterwards in next().
                    neighbours.add(otherE);
                }
            }
            if (statsNeeded) {
                // Sum of distances; next() later divides it by the size of set2.
                res.avgDist += dist;
                if (dist > res.maxDist) {
                    res.maxDist = dist;
                }
            }
        }
    }

    /**
     * Compares each object of the first set with the second set and writes a row per object:
     * its id, the smallest dissimilarity, the id of the nearest neighbour, the number of similar
     * objects, and the average and largest dissimilarity. With only-statistics no rows are
     * written, with only-dissimilar only the rows of objects without similar objects. The overall
     * statistics are then printed to the statistics stream if requested.
     */
    void writeResults() throws SQLException {
        statsNeeded = statsNeeded || onlyStat;
        while (next()) {
            if (!writeResultToOutput || onlyStat || (onlyDiss && getNumberOfNeighbors() > 0)) {
                continue;
            }
            MDSet nearest = getNearestNeighbor();
            output.setInt(getLastProcessed().getId());
            output.setFloat(getMinDistance());
            output.setInt(nearest == null ? 0 : nearest.getId());
            output.setInt(getNumberOfNeighbors());
            output.setFloat(res.avgDist);
            output.setFloat(res.maxDist);
            output.writeln();
        }
        if (writeStatsToOutput && statsNeeded) {
            // allRes.avgDist is the sum of the distances of all pairs
            statStream.println("Size of set 1: " + getSizeOfSet1());
            statStream.println("Size of set 2: " + getSizeOfSet2());
            statStream.println("Minimum dissimilarity: " + getOverallMinDistance());
            statStream.println("Maximum dissimilarity: " + getOverallMaxDistance());
            statStream.println("Average dissimilarity: "
                    + (float) (getOverallAvgDistance() / ((double) getSizeOfSet1() * getSizeOfSet2())));
        }
        statStream.flush();
    }

    /**
        main method
    */
    public static void main(String[] args) {
        ConnectionHandler conh = null;
        //for parsing application properties
        Properties p = new Properties();
        Compare cp = new Compare();

        //loc. var-s for params
        CLQ.Parameter inputfiles;
        CLQ.Parameter inputqueries;
        CLQ.Parameter genid;
        CLQ.Parameter pweights;
        CLQ.Parameter stat;
        CLQ.Parameter onlyStat;
        CLQ.Parameter onlyDiss;
        CLQ.Parameter diffId;
        CLQ.Parameter outputfile;
        CLQ.Parameter outputquery;
        CLQ.Parameter threshold;
        CLQ.Parameter maxsim;
        CLQ.Parameter ordersim;
        CLQ.Parameter store;

        SettingsHandler settingsHandler = null;

        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch(IOException e) {}

        // open command line query
        CLQ clq = new CLQ(args, p);

	    try {
            // help text if needed
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                    System.out.println(helptext);
                    return;
            }
            // input and query definition
            inputfiles=clq.lookup("-i", "--input", "", 2, false, false);
            inputqueries=clq.lookup("-q", "--query", "", 2, false, false);
            // Checked first with two-token lookups (option plus one value) for the mixed form "-i
            // path -q sql", before the two-value forms below.
            if (inputfiles != null && inputqueries != null) {
                conh = openConn(clq);
                cp.setInput1(conh, inputqueries.getString(0));
                cp.setInput2(inputfiles.getString(0));
            } else {
                inputfiles=clq.lookup("-i", "--input", "", 3, false, false);
                inputqueries=clq.lookup("-q", "--query", "", 3, false, false);
                // Exactly one of the two-path or two-query forms must be given.
                if (inputfiles==null && inputqueries==null)
                    throw new ArgumentException("Input not defined");
                if (inputfiles!=null && inputqueries!=null)
                    throw new ArgumentException("Ambiguous input");
                if (inputfiles!=null) {
                    cp.setInput1(inputfiles.getString(0));
                    cp.setInput2(inputfiles.getString(1));
                } else if (inputqueries!=null) {
                    conh = openConn(clq);
                    cp.setInput1(conh, inputqueries.getString(0));
                    cp.setInput2(conh, inputqueries.getString(1));
                }
            }

            // identity generation
            genid= clq.lookup("-g", "--generate-id", "", 1, false, false);

            // data properties
            CLQ.Parameter dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);
            CLQ.Parameter fpSize = clq.lookup("-f", "--fingerprint-size", "", 2, false, false);

            // weights
            pweights = clq.lookup("-w", "--weights", "", 2, false, false);
            float[] weights = null;
            if(pweights != null)
                weights = parseWeights(pweights.getString());
            if (weights != null) {
                for (int i=0; i<weights.length; i++) {
                weights[i] = (pweights != null ? weights[i] : 1.0f);
                }
            }

            // statistics and listing options
            stat= clq.lookup("-z", "--stat", "", 1, false, false);
            onlyStat= clq.lookup("-Z", "--only-stat", "", 1, false, false);
            onlyDiss= clq.lookup("-y", "--only-dissimilar", "", 1, false, false);

            // -y cannot be combined with either statistics option.
            if (onlyDiss!=null && (stat!=null || onlyStat!=null)) {
                throw new ArgumentException("Ambiguous parameters");
            }

            diffId = clq.lookup("-D", "--different-ids", "", 1, false, false);

            outputfile= clq.lookup("-o", "--output", "", 2, false, false);
            outputquery= clq.lookup("-a", "--statement", "", 2, false, false);

            // Standard output is the default when neither -o nor -a is given. Giving both is
            // rejected.
            if (outputfile==null && outputquery==null) {
                cp.setOutput(System.out);
            } else if (outputfile!=null && outputquery!=null) {
                throw new ArgumentException("Ambiguous output");
            } else if (outputfile!=null) {
                cp.setOutput(outputfile.getString());
            } else if (outputquery!=null) {
                if (conh==null)
                    conh= openConn(clq);
                cp.setOutput(conh.getConnection(), outputquery.getString());
            }

            //set max. distance among closest objects
            threshold=clq.lookup("-t", "--threshold", "compare.threshold", 2, false,false);
            //set max. number of similar objects listed
            maxsim=clq.lookup("-c", "--max-count", "", 2, false, false);
            //set if the neighbours are ordered by their distance
            ordersim= clq.lookup("-r", "--order", "", 1, false, false);

            store= clq.lookup("-s", "--saveconf", "", 1, false, false);
            if (store!=null)
                settingsHandler.save(p);

            //other part of command
            String s = clq.notUsed();
            // Any argument not consumed by a lookup above aborts the run.
            if (s != null) {
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);
            }

            cp.setWeights(weights);
            cp.setIdGeneration(genid != null);
            // Threshold defaults to 1.0 when -t is absent.
            cp.setThreshold(threshold == null ? 1.0f : (float)threshold.getDouble());
            cp.setStatNeeded(stat != null);
            cp.setOnlyStat(onlyStat != null);
            cp.setOnlyDissimilarListed(onlyDiss != null);
            // 0 means no limit on listed neighbours.
            cp.setMaxSimilar(maxsim == null ? 0 : maxsim.getInt());
            cp.setOrderSimilarObjects(ordersim != null);
            cp.setDifferentIdsOnly(diffId != null);
            cp.setDimensions(dimensions == null ? 0 : dimensions.getInt());
            cp.setFpSize(fpSize == null ? 0 : fpSize.getInt());

            // The descriptor types are those of the first input.
            MDSet inputSet = cp.input1.getMDSet();
            String[] types = new String[inputSet.size()];
            for (int x = 0; x < types.length; x++) {
                types[x] = inputSet.getDescriptor(x).getClass().getName();
            }
            cp.setMDTypes(types);
            cp.writeResults();
            cp.input1.close();
            cp.input2.close();
            if (cp.output instanceof ResultDBWriter) {
                ((ResultDBWriter) cp.output).close();
            }
            if (conh != null) {
                conh.close();
            }

        } catch(Throwable thr) {
            // Errors with a message print only the message. Others also print a stack trace. Both
            // exit with status 1.
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }
    /**
     * Splits on ':', so "0.5:2" gives {0.5, 2.0}. Empty input or only colons gives null. A
     * non-numeric token throws NumberFormatException.
     */
    private static float[] parseWeights(String delimited) throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(delimited, ":");
        int n = st.countTokens();
        if (n == 0) {
            return null;
        }
        float[] result = new float[n];
        for (int x = 0; x < n; x++) {
            //Throws NumberFormatException
            result[x] = Float.parseFloat(st.nextToken());
        }
        return result;
    }


    /**
     * Per-object and overall distance statistics. init() resets to sentinel values, so the first
     * real distance replaces min and max.
     */
    private static class StatResult {
        float avgDist; // average distance
        float minDist; // minimum distance for each id
        float maxDist; // maximum distance
        MDSet nearestNeighbor = null;

        StatResult() {
            init();
        }

        public void init() {
            avgDist = 0;
            minDist = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, not a negative number, so any larger
            // distance replaces it.
            maxDist = Float.MIN_VALUE;
            nearestNeighbor = null;
        }
    }

    /**
     * Orders ascending by the stored dissim field. Float.compare places NaN after all numbers.
     */
    private static class DistanceComparator implements Comparator<MDSet> {

        @Override
        public int compare(MDSet c1, MDSet c2) {
            float dist1 = c1.dissim;
            float dist2 = c2.dissim;

            return Float.compare(dist1, dist2);
        }
    }
}
