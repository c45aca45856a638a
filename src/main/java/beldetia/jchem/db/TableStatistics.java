/*
 * Scans a structure table row by row and reports its row count, average raw and compressed SMILES
 * lengths, Markush count, chemical fingerprint darkness (minimum, maximum, average) and a
 * ten-interval darkness histogram. getPrintableStats with a handler and table name stores both,
 * calls init to reset every counter and read the fingerprint column layout from the table
 * metadata, then picks a reader by database type. MySQL is read in cd_id ranges, HSQLDB in capped
 * pages that continue after the last id, and other databases in one query. Every reader passes
 * each row to addRow, which updates the shared counters, and the private getPrintableStats formats
 * them.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.marvin.io.formats.smiles.util.SmilesCompressor;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Collects statistics of a table.
 * <p>Usage:</p>
 * <pre>{@code
 *  TableStatistics ts = new TableStatistics();
 *  System.out.println(ts.getPrintableStats(connectionHandler, tableName));
 * }</pre>
 * <p>Sample output:</p>
 *  <pre>
 * Statistics for table: TEST_TABLE
 * --------------------
 * Version:
 * Row count: 5
 * NULL SMILES count: 1
 * Average SMILES length: 5.25
 * Average compressed SMILES length: 6.25
 * Markush structure count: 0 (0.0%)
 *
 * Fingerprint settings:
 *
 * Length (bits): 8192
 * Pattern length: 8
 * Bits set per pattern: 2
 *
 * Min. CFP darkness: 4.67%	  cd_id: 4
 * Max. CFP darkness: 5.5%	  cd_id: 2
 * Avg. CFP darkness: 4.9%
 *
 * Chemical Fingerpint distribution:
 * --------------------------------
 * 0% - 10% : 100.0 %
 * 10% - 20% : 0.0 %
 * 20% - 30% : 0.0 %
 * 30% - 40% : 0.0 %
 * 40% - 50% : 0.0 %
 * 50% - 60% : 0.0 %
 * 60% - 70% : 0.0 %
 * 70% - 80% : 0.0 %
 * 80% - 90% : 0.0 %
 * 90% - 100% : 0.0 %
 *     </pre>
 */
@PublicApi
public class TableStatistics
{
    private static final String GET_MIN_ID_SQL =
            "SELECT MIN(cd_id) FROM [TABLENAME]";
    private static final String GET_MAX_ID_SQL =
            "SELECT MAX(cd_id) FROM [TABLENAME]";

    private ConnectionHandler conh;
    Connection con;
    /**
     * Replaced in init by the schema-qualified name, which the queries and the version lookup then
     * use.
     */
    String tableName;
    String tableVersion;
    /**
     * Built in init and used there to look up the table's version property.
     */
    DatabaseProperties dbProp;
    int cfpColumnCount; // chemical fingerprint column count
    /**
     * Total bits counted for darkness, equal to cfpColumnCount times 32, for example 32 columns
     * giving 1024 bits.
     */
    int cfpBitLength;
    int fpColumnCount; // chemical fingerprint column count + structural fingerprint column count
    /**
     * Database type code returned by DatabaseOptions.getDBMSType; it selects the reader and is
     * passed when setting fetch sizes.
     */
    int rdbms;

    // row statistics

    private long smilesLengthSum;
    private int nullSmilesCount;
    private int rowCount;
    private int markushCount;
    private long compressedSmilesLengthSum;

    // Chemical fingerprint statistics

    private int cfpBitsMax;
    private int cfpBitsMax_id; // Id of the compound with greatest CFP density
    private int cfpBitsMin;
    private int cfpBitsMin_id; // Id of the compound with smallest CFP density
    private long cfpBitsSum;
    private int[] cfpPercentageBuckets; // Distribution of CFP densities

    /**
     * Passed to the metadata and DatabaseProperties constructors so they address the table's
     * index-table variant or the plain table.
     */
    private final boolean indexTable;

    private static final int BUCKET_COUNT = 10; // number of intervals

    public TableStatistics(boolean indexTable) {
        this.indexTable = indexTable;
    }

    public TableStatistics() {
        this(false);
    }

    /**
     * Prints the statistics of the table to the standard output.
     * @param conh connectionHandler object
     * @param tableName table name
     * @throws SQLException
     * @throws PersistenceException
     */
    public void collectStatistics(ConnectionHandler conh, String tableName)
            throws SQLException, PersistenceException
    {
        // Runs the full collection and formatting, so every counter is reset before the text is
        // printed.
        System.out.print(getPrintableStats(conh, tableName));
    }

    /**
     * Initializes the members of the TableStatistics instance.
     * @throws SQLException
     */
    private void init() throws SQLException, PersistenceException {
        con = conh.getConnection();

        // The metadata is built from the name as passed in, before the name is replaced by its
        // schema-qualified form two lines below.
        SqlStructureCollectionMetaData metadata = new SqlStructureCollectionMetaData(conh, indexTable, tableName);
        dbProp = new DatabaseProperties(conh, indexTable);
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(metadata.getNumberOfBits());   // 1024 bits = 32 columns @ 32 bits
        cfpBitLength = cfpColumnCount * 32;
        fpColumnCount = cfpColumnCount + metadata.getNumberOfStructuralFPColumns();
        rdbms = DatabaseOptions.getDBMSType(con);

        smilesLengthSum = 0;
        nullSmilesCount = 0;
        rowCount = 0;
        markushCount = 0;
        this.tableVersion = dbProp.getTableProperty(tableName, "version");
        compressedSmilesLengthSum = 0;

        cfpBitsMax = 0;
        cfpBitsMax_id = 0;
        // Starts at Integer.MAX_VALUE so the first row always becomes the minimum; if the table
        // has no rows, the report shows this value with cd_id 0.
        cfpBitsMin = Integer.MAX_VALUE;
        cfpBitsMin_id = 0;
        cfpBitsSum = 0;
        cfpPercentageBuckets = new int[BUCKET_COUNT];
    }

    /**
     * @param conh connectionHandler object
     * @param tableName table name
     * @return Printable statistics
     * @throws SQLException
     * @throws PersistenceException
     */
    public String getPrintableStats(ConnectionHandler conh, String tableName)
            throws SQLException, PersistenceException {

        // Each call overwrites these fields and init resets all counters, so an instance reports
        // only the most recent table and calls share one set of state.
        this.conh = conh;
        this.tableName = tableName;
        init();

        // Dispatch on database type; each reader fills the same counters through addRow, so the
        // formatting step does not depend on which one ran.
        if (rdbms == DatabaseOptions.MYSQL) {
            collectMySQL();

        } else if (rdbms == DatabaseOptions.HSQLDB) {
            collectHSQLDB();

        } else {
            collect();
        }
        return getPrintableStats();
    }

    private String getPrintableStats() throws SQLException {
        StringWriter sw = new StringWriter();
        try (PrintWriter pwriter = new PrintWriter(sw)) {

            pwriter.println("\nStatistics for table: " + this.tableName);
            pwriter.println("--------------------");

            pwriter.println("Version: " + this.tableVersion);
            pwriter.println("Row count: " + rowCount);
            pwriter.println("NULL SMILES count: " + nullSmilesCount);

            // Averages are taken over non-null SMILES only, since addRow adds no length for null
            // SMILES; with zero such rows the division by zero gives NaN.
            int smilesCount = rowCount - nullSmilesCount;
            pwriter.println("Average SMILES length: " + getAverageString(this.smilesLengthSum, smilesCount));
            pwriter.println("Average compressed SMILES length: " + getAverageString(this.compressedSmilesLengthSum, smilesCount));
            pwriter.println("Markush structure count: " + markushCount + " (" + getPercentString(markushCount, rowCount) + "%)");

            try {
                // Fingerprint length, pattern length and bits per pattern are read fresh from
                // metadata here rather than from the counters.
                SqlStructureCollectionMetaData metaData = new SqlStructureCollectionMetaData(this.conh, this.indexTable, this.tableName);

                int numberOfBits = metaData.getNumberOfBits();
                int numberOfOnes = metaData.getNumberOfOnes();
                int numberOfEdges = metaData.getNumberOfEdges();

                pwriter.println("\nFingerprint settings:\n");
                pwriter.println("Length (bits): " + numberOfBits + "\nPattern length: " + numberOfEdges +
                        "\nBits set per pattern: " + numberOfOnes);

                pwriter.println();
                pwriter.println("Min. CFP darkness: " + getPercentString(cfpBitsMin, cfpBitLength) + "%\t  cd_id: " + cfpBitsMin_id);
                pwriter.println("Max. CFP darkness: " + getPercentString(cfpBitsMax, cfpBitLength) + "%\t  cd_id: " + cfpBitsMax_id);
                // The denominator is widened to long because bits times rows can exceed int, for
                // example 8192 bits times 300000 rows is about 2.46 billion.
                pwriter.println("Avg. CFP darkness: " + getPercentString(cfpBitsSum, ((long)cfpBitLength)*rowCount) + "%");

                pwriter.println("\nChemical Fingerpint distribution:");
                pwriter.println("--------------------------------");
                for (int x = 0; x < BUCKET_COUNT; x++) {
                    // Integer bounds for interval x, for example x = 3 gives 30% - 40%; bucket x
                    // counts rows whose darkness rounded up into that interval.
                    int lowLimit = (100 * x) / BUCKET_COUNT;
                    int highLimit = (100 * (x + 1)) / BUCKET_COUNT;
                    pwriter.println(lowLimit + "% - " + highLimit + "% : " + getPercentString(cfpPercentageBuckets[x], rowCount) + " %");
                }

            } catch (PersistenceException e1) {
                // A metadata failure is handed to APIEvolutionSupport.throwSQLException, since
                // this method declares only SQLException.
                APIEvolutionSupport.throwSQLException(e1);
            }

            return sw.toString();
        }
    }

    private String getAverageString(long sum, long count) {
        double avg = ((double) sum) / count;
        // Truncates to two decimals rather than rounding: an average of 5.257 gives 525.7, then
        // 525, then 5.25.
        avg = (int) (avg * 100.0) / 100.0;
        return "" + avg;
    }

    private String getPercentString(long count, long totalCount) {
        double percent = (100.0 * count) / totalCount;
        // Same truncation as for averages: 1 of 3 gives 33.333, then 3333, then 33.33; a zero
        // total gives NaN.
        percent = (int) (percent * 100.0) / 100.0;
        return "" + percent;
    }

    private void collect() throws SQLException {

        // Column order is cd_id, then the fingerprint ints, then cd_smiles, then cd_flags, which
        // fixes the result-set indexes read below.
        String qstring = getQueryString(true);

        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, qstring, this.tableName)) {
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            try (ResultSet rs = stmt.executeQuery()) {

                // process row by row

                int[] intFP = new int[fpColumnCount];
                while (rs.next()) {
                    int cd_id = rs.getInt(1);
                    for (int i = 0; i < fpColumnCount; i++) {
                        // Column 1 is cd_id, so fingerprint int i sits at column i + 2, and SMILES
                        // and flags follow at fpColumnCount + 2 and + 3.
                        intFP[i] = rs.getInt(i + 2);
                    }
                    String smiles = rs.getString(fpColumnCount + 2);
                    String flags = rs.getString(fpColumnCount + 3);
                    addRow(cd_id, smiles, intFP, flags);
                }
            }
        }
    }

    private int collectMySQL() throws SQLException {

        int status = 0;
        int blockSize = 1000;

        int minid = -1;
        int maxid = -1;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_MIN_ID_SQL, this.tableName)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Can't get lowest CD_ID");
                }
                minid = rs.getInt(1);
            } finally {
                stmt.close();
            }
        }

        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_MAX_ID_SQL, this.tableName)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Can't get highest CD_ID");
                }
                maxid = rs.getInt(1);
            } finally {
                stmt.close();
            }
        }

        // Both ids start at -1, and this check covers the case where they were not replaced.
        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }

        // process the table in blocks of cd_id ranges

        int current_id = minid;
        String qstring = getQueryString(true);
        // Half-open ranges, so no id is read twice: with minid 1 and maxid 2500 the blocks are
        // [1,1001), [1001,2001) and [2001,3001), three queries.
        qstring += " WHERE CD_ID>=? AND CD_ID<?";

        try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, qstring, this.tableName)) {
            DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);

            int[] intFP = new int[fpColumnCount];

            // Ids missing from a range only make that block empty, and the loop keeps stepping by
            // blockSize until it passes maxid.
            while (current_id <= maxid) {
                pstmt.setInt(1, current_id);
                pstmt.setInt(2, current_id + blockSize);
                try (ResultSet rs = pstmt.executeQuery()) {

                    // process row by row

                    while (rs.next()) {
                        int cd_id = rs.getInt(1);
                        for (int i = 0; i < fpColumnCount; i++) {
                            intFP[i] = rs.getInt(i + 2);
                        }
                        String smiles = rs.getString(fpColumnCount + 2);
                        String flags = rs.getString(fpColumnCount + 3);
                        addRow(cd_id, smiles, intFP, flags);
                    }
                }

                current_id += blockSize;
            }
        }
        // The shown code never changes status, so this returns 0.
        return status;
    }

    // HSQLDB: read the table in blocks of limited size, continuing after the greatest cd_id seen so far

    private synchronized int collectHSQLDB() throws SQLException {

        int status = 0;
        int blockSize = 1024;

        String qstring = " WHERE cd_id>?";
        qstring = getQueryString(true) + qstring;
        try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, qstring, this.tableName)) {
            DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
            // Each execution returns at most 1024 rows, and the next page asks for ids greater
            // than the largest seen so far.
            pstmt.setMaxRows(blockSize); // limit each block to blockSize rows
            int[] intFP = new int[fpColumnCount];
            int maxId = 0;
            boolean success;

            do {
                int cd_id = 0;
                // The first page reads ids greater than 0; later pages start after the highest
                // cd_id returned so far.
                pstmt.setInt(1, maxId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    success = false;

                    // process block row by row
                    try {
                        while (rs.next()) {
                            success = true;
                            cd_id = rs.getInt(1);
                            if (cd_id > maxId) {
                                maxId = cd_id;
                            }
                            for (int i = 0; i < fpColumnCount; i++) {
                                intFP[i] = rs.getInt(i + 2);
                            }

                            String smiles = rs.getString(fpColumnCount + 2);
                            String flags = rs.getString(fpColumnCount + 3);
                            addRow(cd_id, smiles, intFP, flags);
                        }
                    } finally {
                        rs.close();
                    }
                }
            } while (success);
        }
        return status;
    }

    /**
     * Collects row statistics like avg. SMILES length, chemical fingerprint darkness
     * and the number of Markush structures.
     */
    private void addRow(int cd_id, String smiles,
            int[] intFP, String flags) {

        rowCount++;

        byte[] bytes = null;
        // Only non-null SMILES add to both length sums; the compressed length is measured by
        // actually compressing the SMILES bytes.
        if (smiles != null) {
            smilesLengthSum += smiles.length();
            bytes = ByteArrayConverterUtil.convertToByteArray(smiles);
            bytes = SmilesCompressor.compress(bytes);
            compressedSmilesLengthSum += bytes.length;

        } else {
            nullSmilesCount++;
        }

        // Process chemical fingerprint information
        int cfpBitCount = getBitCount(intFP, 0, cfpColumnCount);
        cfpBitsSum += cfpBitCount;

        // Maps darkness to an interval number 1 to 10 by rounding up: with 1024 bits, 102 set bits
        // give 0.996, so interval 1; 103 give 1.005, so interval 2; 1024 give 10.
        int idx = (int) Math.ceil((double) BUCKET_COUNT * cfpBitCount / cfpBitLength);
        if (idx == 0) {
            idx = 1; // Value zero belongs to the first (0.0-0.1) interval
        }
        cfpPercentageBuckets[idx - 1] += 1;

        // Strict comparisons keep the first cd_id seen when several rows share the maximum or the
        // minimum.
        if (cfpBitCount > cfpBitsMax) {
            cfpBitsMax = cfpBitCount;
            cfpBitsMax_id = cd_id;
        }

        if (cfpBitCount < cfpBitsMin) {
            cfpBitsMin = cfpBitCount;
            cfpBitsMin_id = cd_id;
        }

        // Count the number of Markush structures
        boolean isMarkush = (flags != null && flags.indexOf('m') != -1);
        if (isMarkush) {
            markushCount++;
        }
    }

    /**
     * Sums set bits over the half-open index range [start, end) of intFP.
     */
    private int getBitCount(int[] intFP, int start, int end) {
        int count = 0;
        for (int x = start; x < end; x++) {
            count += getBitCount(intFP[x]);
        }
        return count;
    }

    /**
     * Counts set bits in one int, for example 0b1011 gives 3; the reversed positions written by
     * intToBooleanArray do not affect the count.
     */
    private int getBitCount(int i) {
        boolean[] bits = intToBooleanArray(i);
        int count = 0;
        for (int x = 0; x < bits.length; x++) {
            if (bits[x]) {
                count++;
            }
        }
        return count;
    }

    private static boolean[] intToBooleanArray(int number) {
        // Position 31 - x holds bit x, so index 0 is the most significant bit.
        boolean[] result = new boolean[32];
        for (int x = 0; x < 32; x++) {
            int mask = 1 << x;
            if ((number & mask) != 0) {
                result[31 - x] = true;
            }
        }
        return result;
    }

    /**
     * Every shown caller passes true; [TABLENAME] is left for
     * createPreparedStatementSqlInjectionSafe, which each caller gives the table name.
     */
    private String getQueryString(boolean idNeeded) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (idNeeded) {
            sb.append("cd_id");
            sb.append(",");
        }
        for (int i = 0; i < fpColumnCount; i++) {
            sb.append("cd_fp");
            sb.append(i + 1);
            sb.append(",");
        }
        sb.append("cd_smiles");
        sb.append(",");
        sb.append("cd_flags");
        sb.append(" FROM [TABLENAME]");
        return sb.toString();
    }
}
