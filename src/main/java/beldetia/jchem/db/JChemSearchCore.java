package beldetia.jchem.db;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.util.Timer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Core search operations used by <code>JChemSearch</code>.
 */
public interface JChemSearchCore {

    /**
     * Runs the search with the given parameters.
     * @param searchParamHolder the search parameters
     * @return the result of the search
     */
    SearchCoreReturnedValue searchCore(DistributedSearchParameters searchParamHolder)
            throws PersistenceException, SQLException, DatabaseSearchException, IOException, InterruptedException;

    /**
     * The query will return zero hits.
     */
    void searchIsEmpty();

    /**
     * Releases the resources held by a finished or abandoned search.
     */
    void dispose() throws SQLException, IOException, DatabaseSearchException;

    /**
     * @return the exception that occurred during the search, if any
     */
    Throwable getException();

    /**
     * @return the query structure as a string
     */
    String getQueryStructure();

    /**
     * @return the query molecule
     */
    Molecule getQueryMol();

    /**
     * Returns the fingerprint of the query.
     * @return fingerprint bits
     */
    int[] getQueryFingerprint();

    /**
     * Set the query structure as a string.
     * @param sql the query structure
     */
    void setQueryStructure(String sql);

    /**
     * Set query using a molecule.
     * @param mol query molecule
     */
    void setQueryStructure(Molecule mol);

    /**
     * Set query using a fingerprint.
     * @param fp query fingerprint
     */
    void setQueryFingerprint(int[] fp);

    /**
     * Number of threads the search runs on.
     */
    int getNumberOfProcessingThreads();

    void cleanResults();

    String getProgressMessage();

    /**
     * Number of hits found so far.
     */
    int getResultCount();

    /**
     * Whether the search stopped early on its hit-count limit.
     */
    boolean isMaxResultCountReached();

    /**
     * Whether the search stopped early on its time limit.
     */
    boolean isMaxTimeReached();

    int getScreenedCount();

    int getScreenedCountUnique();

    /**
     * Return the total number of structure records screened.
     * @return the total number of structure records screened
     */
    int getScreenedCountTotal();

    /**
     * Ids of the hits found by the search.
     */
    int[] getScreenedResults();

    /**
     * Return the time spent by search in screening phase.
     * @return the time spent by search in screening phase
     */
    long getScreeningTime();

    /**
     * Return the time spent by search until first hit is found.
     * @return the time spent by search until first hit is found
     */
    long getFirstHitTime();

    /**
     * Return the total amount of search time.
     * @return the total amount of search time
     */
    long getSearchTime();

    boolean isTargetMarkush();

    int getEnumerationCount();

    boolean isLicensed();

    void setLicenseEnvironment(String env);

    void setProgressMessage(String message);

    // -----------------------------
    // Returning hit information

    /**
     * @return R-group decomposition results of the given hits.
     */
    RgDecompResults getHitsAsRgDecomp(int[] hits, int length) throws MolFormatException, SearchException, PersistenceException;

    /**
     * Returns the given hits as {@link Molecule} objects.
     * @param hitIds      the hit ids to be returned
     * @param alignHits   hit coloring and alignment options
     * @param propertyTypesToBeFetched properties to be retrieved
     * @param extraInformation extra information of the hits
     */
    Molecule[] getHitsAsMolecules(final int[] hitIds, HitColoringAndAlignmentOptions alignHits, List<String> propertyTypesToBeFetched,
                                  final List<Object[]> extraInformation)
            throws IOException, SearchException, SupergraphException, DatabaseSearchException, PersistenceException, SQLException;

    /**
     * Builds a display tool for the given hits. The caller passes in the lists that will receive
     * the molecules and each hit's extra bytes.
     */
    HitDisplayTool getHitsAsHitDisplayTool(final JChemSearchOptions searchOptions, int[] hitIds, HitColoringAndAlignmentOptions alignHits, List<String> propertyTypesToBeFetched,
                                     List<Object[]> extraInformation, List<? super Molecule> molecules, List<byte[]> hitsExtraInformations)
            throws IOException, SearchException, SupergraphException, DatabaseSearchException, PersistenceException, SQLException;

    /**
     * @return storage info
     */
    String getStorageInfo();

    void setInfoToStdError(boolean info);

    void setInfoToErrBuf(Appendable err);

    void setStructureTable(String structureTable) throws PersistenceException;

    /**
     * Checks that the search is set up well enough to run.
     */
    void checkPreconditions() throws IllegalArgumentException, SQLException;

    void setConnectionHandler(ConnectionHandler conh);

    String getCacheError();

    /**
     * Distinct from dispose(): this may only raise persistence errors.
     */
    void close() throws PersistenceException;

    /**
     * Returns the time spent with the cache load operation.
     */
    long getCacheLoadTime() throws IllegalStateException, PersistenceException;

    /**
     * Returns the estimated size of the cache.
     */
    double getCacheSizeEstimate() throws IllegalStateException, PersistenceException;

    /**
     * Returns the size of the cache.
     */
    double getCacheSize() throws IllegalStateException, PersistenceException;

    void setTimer(Timer timer);

    void setTargetCollection(CurrentTargetCollection targetCollection);

    // -----------------------------
    // Progressive result processing

    /**
     * Stores the given error and stops the progressive search.
     */
    void setErrorAndStopProgressive(Throwable e);

    /**
     * Returns the next hit of a progressive search, waiting until one arrives.
     */
    int getNextHit() throws InterruptedException;

    /**
     * May block until it is known whether another hit will come.
     */
    boolean hasMoreHits() throws InterruptedException;

    /**
     * Returns at most maxHits of the hits that have arrived so far but were not yet returned.
     */
    int[] getAvailableNewHits(int maxHits) throws DatabaseSearchException, InterruptedException;

    /**
     * Returns at most maxAmount of the extra-information records that have arrived so far.
     */
    List<byte[]> getAvailableExtraInformation(int maxAmount) throws DatabaseSearchException, InterruptedException;

    /**
     * Handler that receives hits as a progressive search finds them.
     */
    void setProgressiveResultHandler(GeneralProgressiveResultHandler handler);
}
