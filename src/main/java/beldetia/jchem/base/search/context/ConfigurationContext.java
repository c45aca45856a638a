/*
 * Holds per-query search configuration shared by the search contexts. This covers the search
 * options fixed at construction, plus the query index entry, filtering options, query
 * fingerprints, tautomer hash and index store set later through setters. The store is bound once
 * per configuration. The call stack of its most recent assignment is recorded so a conflicting
 * store can be traced to where it was set.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.screen.util.LongSequence;
import com.beldetia.util.sizeinfo.NoSize;

public class ConfigurationContext implements InputContext {

    private final JChemSearchOptions searchOptions;
    private MolIndexEntry qIndexEntry;
    /**
     * Starts from the default filtering options, so the getter returns those until
     * setFilteringOptions is called.
     */
    private FilteringOptions filteringOptions = FilteringOptions.DEFAULT_FILTERING_OPTIONS;
    private int[] fingerprintInInts;
    private int[] fingerprintNoRings;
    private int[] tautomerFragmentWiseHash;
    private Exception molIndexStoreAssignmentStackTrace;

    // use a setter to set
    @NoSize private MolIndexStore store = null;

    public ConfigurationContext(JChemSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public void setQueryIndexEntry(MolIndexEntry qIndexEntry) {
        this.qIndexEntry = qIndexEntry;
    }

    public void setFilteringOptions(FilteringOptions filteringOptions) {
        this.filteringOptions = filteringOptions;
    }

    @Override
    public MolIndexEntry getQueryIndexEntry() {
        return qIndexEntry;
    }

    @Override
    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    @Override
    public FilteringOptions getFilteringOptions() {
        return filteringOptions;
    }

    public void setMolIndexStore(MolIndexStore store) {
        // Creating the exception without throwing it captures the current call stack. It is
        // refreshed on every call, even when the same store is set again.
        this.molIndexStoreAssignmentStackTrace = new Exception();
        // When assertions are enabled, re-setting the same store is allowed, but replacing a bound
        // store with a different one fails.
        assert this.store == null || store == this.store;
        this.store = store;
    }

    public MolIndexStore getMolIndexStore() {
        return store;
    }

    public int[] getTautomerFragmentWiseHash() {
        return tautomerFragmentWiseHash;
    }

    public void setTautomerFragmentWiseHash(int[] tautomerFragmentWiseHash) {
        this.tautomerFragmentWiseHash = tautomerFragmentWiseHash;
    }

    public int[] getFingerprintInInts() {
        return fingerprintInInts;
    }

    public long[] getFingerprintInLongs() {
        // Converts the stored int fingerprint into a long sequence and copies it element by
        // element into a new array of the same size. Each call allocates a fresh array.
        Fingerprint fingerprint = Fingerprints.fromIntArray(fingerprintInInts);
        LongSequence longSequence = fingerprint.asLongSequence();
        long[] result = new long[longSequence.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = longSequence.get(i);
        }
        return result;
    }

    public void setFingerprintInInts(int[] fingerprintInInts) {
        this.fingerprintInInts = fingerprintInInts;
    }

    public int[] getFingerprintNoRings() {
        return fingerprintNoRings;
    }

    public void setFingerprintNoRings(int[] fingerprintNoRings) {
        this.fingerprintNoRings = fingerprintNoRings;
    }

    public Exception getMolIndexStoreAssignmentStackTrace() {
        return molIndexStoreAssignmentStackTrace;
    }

}
