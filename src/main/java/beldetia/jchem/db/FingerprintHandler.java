/*
 * Builds combined fingerprint generators from the fingerprint settings stored for a table in the
 * property table, and uses them to compute combined fingerprints for molecules and Markush
 * structures. getCombinedFingerprint reads the bit count, the structural column count, the
 * structural keys, the number of ones and the number of edges through separate DatabaseProperties
 * lookups. It passes these, with the table's standardizer, to the CombinedFingerprintGenerator
 * constructor. getFingerprints then applies such a generator: Markush records take their own
 * route, and supergraph fingerprints run on a worker thread limited by a timeout read from the
 * environment or a system property.
 */
package beldetia.jchem.db;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.search.util.HashCodeUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fingerprint handler
 */
final public class FingerprintHandler {
    
    /**
     * Name looked up by getFpTimeout as an environment variable or system property; its value is
     * the supergraph fingerprint timeout in milliseconds.
     */
    private static final String TIMEOUT_KEY = "jchem.fp.timeout";
    /**
     * Used when TIMEOUT_KEY is unset and parsed with Integer.parseInt, so the default gives a
     * limit of 10000 ms.
     */
    private static final String DEFAULT_FP_TIMEOUT = "10000";

    /**
     * A missing or unreadable bit count surfaces as IllegalArgumentException and is rethrown as
     * SQLException naming both the table and the property table.
     */
    private static int getNumberOfBits(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfBits");
        }
        catch(IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" doesn't exist or size of fingerprint is"
                + " not properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }

    /**
     * Unlike the other readers, a missing property is not an error here and yields zero columns.
     * NumberFormatException is caught first because it is a subclass of IllegalArgumentException,
     * so only a value that fails number parsing becomes an SQLException.
     */
    @Deprecated
    private static int getNumberOfStructuralFPColumns(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfStrucFPCols");
        }
        catch(NumberFormatException e) {
            throw new SQLException("The number of structural fingerprint columns is"
                + " not properly set for table \"" + tableName + "\""
                + " in property table \"" + conh.getPropertyTable() + "\".", e);
        }
        catch(IllegalArgumentException e) { // this is when the property is missing
            return 00;
        }
    }

    /**
     * Derives the hashed fingerprint column count from the stored bit count through
     * BinaryDataUtil. A bit count equal to Integer.MIN_VALUE is reported as missing fingerprint
     * information, with a hint to run jcman -t.
     */
    @Deprecated
    private static int getNumberOfChemicalHashedFPColumns(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {

        int numberOfBits = getNumberOfBits(conh, tableName, indexTable);
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new SQLException("No fingerprint information for "+tableName+
                    "\n Run \"jcman -t\" or check the JChemProperties table"+
                    " for structure tables");
        }
        return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
    }

    /**
     * Reads both column counts and the table's standardizer from the database and builds a
     * generator with the reaction flag false.
     */
    public static CombinedFingerprintGenerator getCombinedFingerprint(ConnectionHandler conh,
            String tableName, boolean indexTable) throws IOException, SQLException {
        return getCombinedFingerprint(conh, tableName, indexTable,
            getNumberOfStructuralFPColumns(conh, tableName, indexTable),
            getNumberOfChemicalHashedFPColumns(conh, tableName, indexTable),
            TableInfo.getStandardizer(conh, tableName, indexTable),
            false);
    }

    public static CombinedFingerprintGenerator getCombinedFingerprint(ConnectionHandler conh,
            String tableName, boolean indexTable, int numStrucFPCols, int numCFPCols,
            Standardizer standardizer, boolean reactionFP) throws IOException, SQLException {
        // Each lookup below opens its own DatabaseProperties. The structural keys are passed on as
        // read, while a missing or unreadable count of ones or edges aborts with an SQLException.
        String structuralKeys = getStructuralKeys(conh, tableName, indexTable);
        int numberOfOnes = getNumberOfOnes(conh, tableName, indexTable);
        int numberOfEdges = getNumberOfEdges(conh, tableName, indexTable);
        return new CombinedFingerprintGenerator(
                numStrucFPCols,
                structuralKeys, standardizer,
                numCFPCols,
                numberOfEdges,
                numberOfOnes,
                reactionFP);
    }

    /**
     * 
     * @param mol
     *            Molecule to generate the combined fingerprints for.
     * @param cfpgenGenerator
     *            CombinedFingerprintGenerator to use for fp generation
     * @param tableType
     *            Legacy code of the table type.
     * @param withRings
     *            Passed to the fingerprint generator.
     * @param markushToDB
     *            Markush data of the structure, or null.
     * @return the combined fingerprints
     */
    public static CombinedFingerprint getFingerprints(Molecule mol, 
    		CombinedFingerprintGenerator cfpgenGenerator,
    		int tableType,
    		boolean withRings,
            CDMarkushToDB markushToDB)
    {
        // Markush records never reach the normal molecule path below.
        if(markushToDB != null) {
            if(!markushToDB.isSearchable()) {
                //case of non-searchable (black) Markush
                int[] f = cfpgenGenerator.getFingerprint(new Molecule());
                // The same array, computed for an empty molecule, is passed for both fingerprint
                // arguments, with both flags false.
                return new CombinedFingerprint(f, f, false, false);
            }
            else {
                Supergraph supergraph = markushToDB.getSupergraph();
                CombinedFingerprint ret = null;
                if(supergraph != null) {
                    ret = getFpInterruptibly(cfpgenGenerator, supergraph);
                }
                // Null here means there was no supergraph, or the worker timed out or failed; in
                // each of these cases the generator's black fingerprints are used instead.
                if(ret == null) {
                    ret = cfpgenGenerator.getBlackFingerprints();
                }
                return ret;
            }
        }
        
        // For table types that screen with only the must fragment, the fingerprint is built from
        // that fragment instead of the whole molecule.
        Molecule molToScreen = 
            HashCodeUtil.hasOnlyMustFragmentForScreen(tableType) ? 
                    SearchUtil.getMustFragment(mol) : mol;
        // Query mode is set only when the legacy code matches query structure tables; withRings is
        // passed through as given.
        boolean isQueryMode = tableType == TableType.QUERY_STRUCTURES.getLegacyCode();
        return cfpgenGenerator.getCombinedFingerprints(
                molToScreen, null, false, false, isQueryMode, withRings);
    }

	private static CombinedFingerprint getFpInterruptibly(CombinedFingerprintGenerator cfpgenGenerator,
			Supergraph supergraph) {
        // A new single-thread pool for each call lets the caller stop waiting after the timeout
        // while the work runs on its own thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // Supergraphs are fingerprinted in non-query mode with rings, whatever withRings the
        // caller of getFingerprints passed.
        Future<CombinedFingerprint> future = executor.submit(() ->
            cfpgenGenerator.getCombinedFingerprints(supergraph,
                    null,
                    false,
                    false,
                    /*isQueryMode*/false,
                    /*withRings*/true));
        CombinedFingerprint ret = null;
        try {
            int timeout = getFpTimeout();
            // Waits at most the configured number of milliseconds. With the default, a computation
            // still running after 10000 ms is cancelled with interruption and null is returned.
            ret = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            // An interruption, or any exception thrown inside the computation, leaves ret null
            // once the stack trace is printed.
            e.printStackTrace();
        } catch (TimeoutException e) {
            //skip this computation
            future.cancel(true);
        }
        // Shutting down lets the worker thread end once its task finishes or responds to
        // cancellation, so no idle pool thread is left behind.
        executor.shutdown();
		return ret;
	}

    /**
     * A non-numeric value makes parseInt throw NumberFormatException, which reaches the caller of
     * getFingerprints.
     */
    private static int getFpTimeout() {
        return Integer.parseInt(
            RuntimeUtils.getSystemEnvVarOrProperty(TIMEOUT_KEY, DEFAULT_FP_TIMEOUT));
    }

    /**
     * Types of structural fingerprints.
     */
    @Deprecated
    private static String getStructuralKeys(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        return prop.getTableProperty(tableName, "fingerprint.structuralKeys");
    }

    /**
     * Same error handling as getNumberOfBits, applied to the number of ones.
     */
    private static int getNumberOfOnes(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfOnes");
        }
        catch(IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" doesn't exist or number of ones" +
                   " in fingerprint is not properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }
    
    /**
     * Same error handling as getNumberOfBits, applied to the number of edges.
     */
    private static int getNumberOfEdges(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName, "fingerprint.numberOfEdges");
        }
        catch(IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" doesn't exist or number of edges" +
                    " in fingerprint is not properly set in property table \"" + conh.getPropertyTable() + "\".", e);
        }
    }

}
