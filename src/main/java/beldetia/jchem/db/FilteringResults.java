package beldetia.jchem.db;

import beldetia.common.util.IntVector;

/**
 * Results of filtering.
 * 
 */
public class FilteringResults {

    /**
     * Set once the filter has been filled or found unnecessary; initFilter checks it to avoid
     * repeating the work.
     */
    private boolean isFilterInitialized = false;

    private IntVector filterVector = null;
    /**
     * Null means no filter applies; the search intersects it with other ID lists, so it must stay
     * sorted.
     */
    private IntVector sortedFilterVector = null;

    private byte[][] filterVectorRowId = null;
    /**
     * Row-ID form of the sorted filter, passed to the search parameters alongside the integer IDs.
     */
    private byte[][] sortedFilterVectorRowId = null;
    /**
     * Set only when the filter query itself contains ORDER BY and the run mode is not 2.
     */
    private boolean orderByFilterQuery = false;
    private long filterQueryTime = 0;

    /**
     * Did we initialize the filtering yet?
     * 
     * @return true in case filter was initialized, false otherwise
     */
    public boolean isFilterInitialized() {
        return isFilterInitialized;
    }

    /**
     * Set the information if the filtering was initialized yet.
     * 
     * @param isFilterInitialized filter initialization indicator
     */
    public void setFilterInitialized(boolean isFilterInitialized) {
        this.isFilterInitialized = isFilterInitialized;
    }

    /**
     * @return the not sorted structure row IDs.
     */
    public IntVector getFilterVector() {
        return filterVector;
    }

    /**
     * Set the filterVector based on an intVector.
     * 
     * @param filterVector filter vector
     */
    public void setFilterVector(IntVector filterVector) {
        this.filterVector = filterVector;
    }

    /**
     * @return the sorted structure row IDs in primitive int type.
     */
    public IntVector getSortedFilterVector() {
        return sortedFilterVector;
    }

    /**
     * Set the sorted filter vector in primitive int type.
     * 
     * @param sortedFilterVector sorted filter vector
     */
    public void setSortedFilterVector(IntVector sortedFilterVector) {
        this.sortedFilterVector = sortedFilterVector;
    }

    /**
     * @return the unsorted structure row IDs
     */
    public byte[][] getFilterVectorRowId() {
        return filterVectorRowId;
    }

    /**
     * Set the filter vector row ID.
     * 
     * @param filterVectorRowId filter vector row ID
     */
    public void setFilterVectorRowId(byte[][] filterVectorRowId) {
        this.filterVectorRowId = filterVectorRowId;
    }

    /**
     * @return the sorted structure row IDs in byte[][] type.
     */
    public byte[][] getSortedFilterVectorRowId() {
        return sortedFilterVectorRowId;
    }

    /**
     * Set the sorted filter vector row ID.
     * 
     * @param sortedFilterVectorRowId sorted filter vector row ID
     */
    public void setSortedFilterVectorRowId(byte[][] sortedFilterVectorRowId) {
        this.sortedFilterVectorRowId = sortedFilterVectorRowId;
    }

    /**
     * Does the filter query contain ORDER BY?
     * 
     * @return true in case the filter query contains ORDER BY, false otherwise
     */
    public boolean isOrderByFilterQuery() {
        return orderByFilterQuery;
    }

    /**
     * Set the information whether the filter query contains ORDER BY.
     *  
     * @param isFilterSorted true if the filter query contains ORDER BY, false otherwise
     */
    public void setOrderByFilterQuery(boolean isFilterSorted) {
        this.orderByFilterQuery = isFilterSorted;
    }

    /**
     * Returns the filter query time.
     * 
     * @return filter query time 
     */
    public long getFilterQueryTime() {
        return filterQueryTime;
    }

    /**
     * Set the filter query time.
     * 
     * @param filterQueryTime filter query time
     */
    public void setFilterQueryTime(long filterQueryTime) {
        this.filterQueryTime = filterQueryTime;
    }
}
