/*
 * Holds the settings of one distributed search (target table or index table and column, filter ID
 * lists, query fingerprint, string or molecule, run mode, search options, thread priority and
 * thread counts) as a serializable object, and copies them onto a JChemSearch through the static
 * setupJChemSearch. Setters fill the fields one at a time; setupJChemSearch then reads the fields
 * directly and applies the nullable ones only when set, so every setter must be called before it.
 * The stop flag is an AtomicBoolean that setIsStopRequested can swap for one the caller supplies,
 * after which both sides share that object.
 */
package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class DistributedSearchParameters implements Serializable {

    /**
     * An explicit serialVersionUID keeps deserialization working across class changes that leave
     * this value untouched.
     */
    private static final long serialVersionUID = -3642336359475287964L;

    private String tableName;
    /**
     * When non-null, startSearchOnNodes builds its JChemSearch from this table and indexColumn
     * instead of using the no-argument constructor.
     */
    private String indexTable;
    private String indexColumn;

    private IntVector filterIdList;
    private IntVector filterIdNotList;
    private int[] queryFp;
    private String queryStructure;
    private Molecule queryMol;
    private int runMode;
    private JChemSearchOptions jChemSearchOptions;
    private int threadPriority;
    private int numberOfProcessingThreadsEffectiveScreen;
    /**
     * Carried and reported by toString, but setupJChemSearch applies only the effective-screen
     * count.
     */
    private int numberOfProcessingThreadsIneffectiveScreen;

    /**
     * Stored only through the FilterRowIdList accessors; neither setupJChemSearch nor toString
     * reads it.
     */
    private byte[][] sortedFilterVectorRowId;

    /**
     * Each new instance starts with its own cleared flag; the setter replaces the object itself,
     * not its value.
     */
    private AtomicBoolean isStopRequested = new AtomicBoolean(false);

    public void setFilterIdList(IntVector filterIdList) {
        this.filterIdList = filterIdList;
    }

    public void setFilterIdNotList(IntVector filterIdNotList) {
        this.filterIdNotList = filterIdNotList;
    }

    public IntVector getFilterIdList() {
        return filterIdList;
    }

    public IntVector getFilterIdNotList() {
        return filterIdNotList;
    }

    public void setQueryFp(int[] queryFp) {
        this.queryFp = queryFp;
    }

    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
    }

    public void setQueryMol(Molecule queryMol) {
        this.queryMol = queryMol;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public int getRunMode() {
        return runMode;
    }

    public void setJChemSearchOptions(JChemSearchOptions jChemSearchOptions) {
        this.jChemSearchOptions = jChemSearchOptions;
    }

    public JChemSearchOptions getJChemSearchOptions() {
        return jChemSearchOptions;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public int getNumberOfProcessingThreadsEffectiveScreen() {
        return numberOfProcessingThreadsEffectiveScreen;
    }

    public int getNumberOfProcessingThreadsIneffectiveScreen() {
        return numberOfProcessingThreadsIneffectiveScreen;
    }

    public void setNumberOfProcessingThreadsEffectiveScreen(final int numberOfProcessingThreadsEffectiveScreen) {
        this.numberOfProcessingThreadsEffectiveScreen = numberOfProcessingThreadsEffectiveScreen;
    }

    public void setNumberOfProcessingThreadsIneffectiveScreen(final int numberOfProcessingThreadsIneffectiveScreen) {
        this.numberOfProcessingThreadsIneffectiveScreen = numberOfProcessingThreadsIneffectiveScreen;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexTable() {
        return indexTable;
    }

    public void setIndexedTable(String indexTable) {
        this.indexTable = indexTable;
    }

    public String getIndexColumn() {
        return indexColumn;
    }

    public void setIndexedColumn(String indexColumn) {
        this.indexColumn = indexColumn;
    }

    /**
     * True only when the global distributed parameters enable search over the connection and the
     * options need both hash and original structure; the && short-circuits, so getNeededData is
     * not called when the first test is false.
     */
    public boolean isOnlyOneNodeNeeded() {
        return DistributedParameters.INSTANCE.isSearchUseConnection() &&
               MolSetSearch.getNeededData(jChemSearchOptions) == TargetCollection.NEEDED_DATA.HASH_AND_ORIGINAL_STRUCTURE;
    }

    @Override
    public String toString() {
        // Reports the filter lists by size rather than content and leaves out the query fields,
        // the row-id list and the stop flag.
        return "tableName: " + tableName + ", " +
               "indexTable: " + indexTable + ", " +
               "indexColumn: " + indexColumn + ", " +
               "filterIdList (size): " + (filterIdList == null ? "null" : filterIdList.size()) + ", " +
               "filterIdNotList (size): " + (filterIdNotList == null ? "null" : filterIdNotList.size()) + ", " +
               "runMode: " + runMode + ", " +
               "jchemSearchOptions: " + jChemSearchOptions + ", " +
               "threadPriority: " + threadPriority + ", " +
               "numberOfProcessingThreadsEffectiveScreen: " + numberOfProcessingThreadsEffectiveScreen + ", " +
               "numberOfProcessingThreadsIneffectiveScreen: " + numberOfProcessingThreadsIneffectiveScreen;
    }

    public void setFilterRowIdList(byte[][] sortedFilterVectorRowId) {
        this.sortedFilterVectorRowId = sortedFilterVectorRowId;
    }

    public byte[][] getFilterRowIdList() {
        return sortedFilterVectorRowId;
    }

    public AtomicBoolean isStopRequested() {
        return isStopRequested;
    }

    public void setIsStopRequested(final AtomicBoolean isStopRequested) {
        this.isStopRequested = isStopRequested;
    }

    public static void setupJChemSearch(JChemSearch jchemSearch, DistributedSearchParameters searchParameters) {
        if (searchParameters.filterIdList != null) {
            jchemSearch.setFilterIDList(searchParameters.filterIdList.toArray());
        }
        if (searchParameters.filterIdNotList != null) {
            jchemSearch.setFilterIDNotList(searchParameters.filterIdNotList.toArray());
        }
        if (searchParameters.queryFp != null) {
            jchemSearch.setQueryFingerprint(searchParameters.queryFp);
        }
        // When both the string and the molecule are set, the molecule's setQueryStructure call
        // comes second.
        if (searchParameters.queryStructure != null) {
            jchemSearch.setQueryStructure(searchParameters.queryStructure);
        }
        if (searchParameters.queryMol != null) {
            jchemSearch.setQueryStructure(searchParameters.queryMol);
        }
        jchemSearch.setRunMode(searchParameters.runMode);

        if (searchParameters.jChemSearchOptions != null) {
            JChemSearchOptions searchOptions = searchParameters.jChemSearchOptions;
            // The options object is the one these parameters hold, so clearing its filter query
            // also changes what getJChemSearchOptions returns afterwards.
            if (searchOptions.getFilterQuery() != null) {
                //the filter query is cleared before the options are handed to the node search
                searchOptions.setFilterQuery(null);
            }
            jchemSearch.setSearchOptions(searchOptions);
        }
        // Zero counts as not set, so the JChemSearch keeps its own priority.
        if (searchParameters.threadPriority != 0) {
            jchemSearch.setThreadPriority(searchParameters.threadPriority);
        }
        // Ordering is always turned off here, whatever the options specify.
        jchemSearch.setOrder(JChemSearch.NO_ORDERING);
        // Only the effective-screen thread count is applied; the ineffective-screen count is not
        // passed on here.
        jchemSearch.setNumberOfProcessingThreads(searchParameters.numberOfProcessingThreadsEffectiveScreen);
        jchemSearch.setStructureTable(searchParameters.tableName);
    }

}
