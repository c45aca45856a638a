package beldetia.descriptors;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.common.annotations.PublicApi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MDReader class to read descriptors from a database and to generate descriptors from a database.
 *
 */
@PublicApi
public class MDDBReader extends MDReader {

    private static final Logger logger = Logger.getLogger(MDDBReader.class.getName());
    private Connection con;
    private final ConnectionHandler conh;
    private PreparedStatement stmt = null;
    private ResultSet rs;
    private String sql;
    private final String strucTableName;
    private int lastId = -1;
    private int lastRowId = -1;
    private final String[] mdNames;                 // A Descriptor names to read from database
    private final int descriptorCount;
    private final Map<String, String> parameters;
    private boolean initialized = false;
    /** Optional database query used to obtain result set. When specified filtering is
     * done in the database. **/
    private String query = null;
    /** Loaded result set of optional database query.When query specified the query must
     * contain "select cd_id from " + strucTableName+... **/
    private IntVector filter = null;
    /** Optional list of IDs to which the results are limited. */
    private int[] filterIDList;
    /** Optional list of IDs excluded from the results. */
    private int[] filterIDNotList;
    /**
     * The filter lists are sorted once, on first init, because next() looks IDs up with binary
     * search.
     */
    private boolean filterIDListsSorted = false;
    private int dbms;
    /**
     * IDs fetched up front on MySQL; rows are then read in IN-list batches of MYSQL_BATCH_SIZE.
     */
    private IntVector mysql_id;// for mysql strategy
    private int mysqlPos = 0; // for mysql strategy
    private boolean indexTable = false;
    private static final int MYSQL_BATCH_SIZE = 500;

    /**
     * Constructor is applicable for layouts with a structure table and a descriptor table(s).
     * The class can be used for descriptor generation and descriptor retrieval from the database.
     *
     * @param ch database connection
     * @param strucTableName structure table containing the query structures
     * @param mdSet the MSet object containing the required descriptor(s) in form of MolecularDescriptors.
     * @param sqlCondition optional SQL condition appended after "where" to limit the SELECT.
     *
     * @deprecated the method is replaced by the constructor which immediately
     * accepts the already created query instead of adding the necessary prefix.
     * @see #MDDBReader(java.lang.String, beldetia.util.ConnectionHandler, beldetia.descriptors.MDSet, 
     * java.lang.String)
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName, MDSet mdSet, String sqlCondition) {
        // A null or empty condition becomes a null query, meaning no filtering.
        this(strucTableName, ch, mdSet,
             (sqlCondition != null && sqlCondition.length()>0)
             ? "SELECT cd_id from "+ strucTableName + " where "+sqlCondition
             : null);
    }

    /**
     * Constructor is applicable for layouts with a structure table and a descriptor table(s).
     * The class can be used for descriptor generation and descriptor retrieval from the database.
     *
     * @param strucTableName structure table containing the query structures
     * @param ch database connection
     * @param mdSet the MSet object containing the required descriptor(s) in form of MolecularDescriptors.
     * @param query optional database query used to obtain result set with a ResultSetColumn of
     * CD_ID as the first column. E.g.: "SELECT CD_ID FROM STRUCTURETABLENAME
     * WHERE CD_FORMULA='C11O4H18'"
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, MDSet mdSet, String query) {
        super();
        generateDescriptor = true;
        descriptorCount = mdSet.size();
        conh = ch;
        this.strucTableName = strucTableName;
        this.mdSet = mdSet;
        this.query = query;
        mdNames = null;
        parameters = new HashMap<String, String>();
        parameters.put("STRUCTURETABLENAME", strucTableName);
    }


    /**
     * Constructor is applicable for layouts with a structure table and a descriptor table(s)
     * The class can be used for descriptor retrieval from the database.
     *
     * @param ch database connection
     * @param strucTableName structure table containing the query structures
     * @param mdNames array of descriptor names, to retrieve from database
     * @param sqlCondition optional SQL condition appended after "where" to limit the SELECT.
     *
     * @deprecated this method is replaced by the constructor which sets the strucTableName immediately.
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName, String[] mdNames, String sqlCondition) {
        this(strucTableName, ch, mdNames,
             (sqlCondition != null && sqlCondition.length()>0)
             ? "SELECT cd_id from "+ strucTableName + " where "+sqlCondition
             : null);
    }

    /**
     * Constructor is applicable for layouts with a structure table and a descriptor table(s)
     * The class can be used for descriptor retrieval from the database.
     *
     * @param strucTableName structure table containing the query structures 
     * @param ch database connection
     * @param mdNames array of descriptor names, to retrieve from database
     * @param query optional database query used to obtain result set with a
     * ResultSetColumn of CD_ID as the first column. E.g.: "SELECT CD_ID FROM STRUCTURETABLENAME
     * WHERE CD_NO=20"
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch,
                      String[] mdNames, String query) {
        this(strucTableName, ch, mdNames, query, null, null, false);
    }

    /**
     * Constructor is applicable for layouts with a structure table and a descriptor table(s)
     * The class can be used for descriptor retrieval from the database.
     *
     * @param strucTableName structure table containing the query structures
     * @param ch database connection
     * @param mdNames array of descriptor names, to retrieve from database
     * @param query optional database query used to obtain result set with a
     * ResultSetColumn of CD_ID as the first column. E.g.: "SELECT CD_ID FROM STRUCTURETABLENAME
     * WHERE CD_NO=20"
     * @param filterIDList optional array of IDs to which the result set is limited
     * @param filterIDNotList optional array of IDs excluded from the result set
     * @param indexTable optional flag for descriptor index usage 
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch,
                      String[] mdNames, String query, int[] filterIDList,
                      int[] filterIDNotList, boolean indexTable) {
        super();
        // Retrieval mode: descriptor bytes are read from the descriptor tables, not generated from
        // structures.
        generateDescriptor = false;
        conh = ch;
        this.strucTableName = strucTableName;
        this.mdNames = mdNames;
        this.query = query;
        this.filterIDList = filterIDList;
        this.filterIDNotList = filterIDNotList;
        this.indexTable = indexTable;
        parameters = new HashMap<String, String>();
        parameters.put("STRUCTURETABLENAME", strucTableName);
        descriptorCount = mdNames.length;
        for (int i = 0; i < descriptorCount; i++) {
            String tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
            // Placeholders DESCRIPTOR_0, DESCRIPTOR_1 and so on map to the descriptor table of
            // each name, in mdNames order.
            parameters.put("DESCRIPTOR_" + i, tableName);
        }
    }

    private void initFiltering(StringBuffer sb) throws SQLException {
        // With subselect support and no ORDER BY in the query, filtering runs in SQL; otherwise
        // the query's IDs are loaded and checked in next().
        if (query != null && !query.isEmpty()) {
            boolean useSubselect = DatabaseOptions.isSubselectSupported(con);
            useSubselect = useSubselect && !DBUtil.isSqlContainsOrderBy(query);
            if (useSubselect) {
                // Generation SQL has no WHERE yet, while retrieval SQL already ends in the join
                // conditions, so the joining keyword differs.
                if (generateDescriptor)
                    sb.append(" where ");
                else
                    sb.append(" and ");
                sb.append("[STRUCTURETABLENAME].cd_id in (" + query + ")");
            } else {
                fillFilter();
            }
        }
    }

    private void fillFilter() throws SQLException {
        filter = new IntVector();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, query, parameters)) {
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    filter.add(rs.getInt(1));
                }
            }
        }
        // Sorted so next() can test membership by binary search.
        filter.sort();
    }

    private void init() throws SQLException {
        con = conh.getConnection();
        dbms = DatabaseOptions.getDBMSType(con);
        // DBMS type 3 marks MySQL, per the adjacent comment; it takes the batched ID strategy
        // instead of one streamed result set.
        if (dbms == DatabaseOptions.MYSQL) { // MySQL
            initMySQL();
            return;
        }
        StringBuffer select = getSelect(true);
        initFiltering(select);
        if (!filterIDListsSorted) {
            if (filterIDList != null) {
                Arrays.sort(filterIDList);
            }
            if (filterIDNotList != null) {
                Arrays.sort(filterIDNotList);
            }
            filterIDListsSorted = true;
        }
        sql = select.toString();
    }

    private void initMySQL() throws SQLException {
        StringBuffer select = null;
        if (generateDescriptor) {
            select = new StringBuffer("SELECT cd_id FROM [STRUCTURETABLENAME]");
        } else {
            // Only IDs are selected here; the data columns come later in the batched queries.
            select = getSelect(false);
        }
        initFiltering(select);
        String sql = select.toString();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            try (ResultSet rs = stmt.executeQuery()) {
                mysql_id = new IntVector();
                while (rs.next()) {
                    mysql_id.add(rs.getInt(1));
                }
            }
        }
    }

    /**
     * includeData adds one MD_DATA column per descriptor after CD_ID, so descriptor i is column i
     * + 2.
     */
    private StringBuffer getSelect(boolean includeData) {
        StringBuffer select = new StringBuffer();
        if (generateDescriptor) {
            select = new StringBuffer("SELECT cd_id, cd_structure FROM [STRUCTURETABLENAME]");
        } else {
            select.append("select [STRUCTURETABLENAME].CD_ID");
            if (includeData) {
                for (int i = 0; i < descriptorCount; i++) {
                    select.append(",[DESCRIPTOR_" + i + "].MD_DATA");
                }
            }
            select.append(" from [STRUCTURETABLENAME]");
            for (int i = 0; i < descriptorCount; i++) {
                select.append(",[DESCRIPTOR_" + i + "]");
            }
            select.append(" where ");
            for (int i = 0; i < descriptorCount; i++) {
                if (i != 0) {
                    select.append(" and ");
                }
                // Joins every descriptor table on CD_ID, so only structures with all descriptors
                // present are returned.
                select.append("[STRUCTURETABLENAME].CD_ID=[DESCRIPTOR_" + i + "].CD_ID");
            }
        }
        return select;
    }

    /**
     * @inheritDoc
     * Creates an MDSet containing the descriptors from the database.
     */
    public MDSet getMDSet() {
        if (mdSet == null) {
            try {
                createMDSet();
            } catch (SQLException e) {
                // A failed creation leaves the set null so the next call retries it.
                mdSet = null; // to prevent leaving in a half-initialized state
            }
        }
        return mdSet;
    }

    /**
     * This methods set the internal state of the object back to the initial state.
     * This makes possible to start reading from the first molecule when invoking next().
     * 
     * @throws MDReaderException
     */
    public void reset() throws MDReaderException {
        super.reset();
        if (rs != null) {
            try {
                rs.close();
                // The statement is closed only when a result set exists; they are opened together
                // in next().
                stmt.close();
                rs = null;
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        // Rewinds the MySQL batch position; the fetched ID list is kept.
        mysqlPos = 0;
    }

    private void createMDSet() throws SQLException {
        MDTableHandler mdth = new MDTableHandler(conh, strucTableName, indexTable);
        mdSet = mdth.createMDSet(mdNames);
    }

    /**
     * Method to get the next line of the query. The next line is returned as an MDSet object
     * if exists.
     *
     * @return the next MDSet object from the result set.
     * @throws beldetia.descriptors.MDReaderException
     */
    public MDSet next() throws MDReaderException {
        try {
            // Initialization is deferred to the first next() call so constructing the reader needs
            // no database access.
            if (!initialized) {
                init();
                initialized = true;
            }
            if (mdSet == null) {
                createMDSet();
            }
            if (rs == null) {
                if (dbms != DatabaseOptions.MYSQL) {
                    stmt = SqlInjectionSafe.INSTANCE
                            .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                    DatabaseOptions.setFetchSize(stmt, 2000, dbms);
                    rs = stmt.executeQuery();
                } else {
                    if (!getNextRSForMySQL()) {
                        return null;
                    }
                }
            }
            int currentId = -1;
            // Skips rows until one passes every filter: in the loaded query IDs, in filterIDList,
            // and not in filterIDNotList. A null filter passes everything.
            while (true) {
                if (!rs.next()) {
                    if (dbms != DatabaseOptions.MYSQL) {
                        return null;
                    } else {
                        // On MySQL an exhausted batch loads the next one; an empty batch result
                        // ends reading.
                        if (!getNextRSForMySQL()) {
                            return null;
                        }
                        if (!rs.next()) {
                            return null;
                        }
                    }
                }
                currentId = rs.getInt(1);
                if ((filter == null || (filter != null && filter.indexOfWithBinarySearch(currentId) >= 0)) &&
                        (filterIDList == null || (filterIDList!=null && Arrays.binarySearch(filterIDList, currentId) >= 0)) &&
                        (filterIDNotList == null || (filterIDNotList!=null && Arrays.binarySearch(filterIDNotList, currentId) < 0))) {
                    break;
                }
            }
            lastRowId = currentId;
            // With generated ids the database cd_id is replaced, and lastId then holds the
            // generated value.
            if (generateId) {
                currentId = id;
                id++;
            }
            mdSet.setId(currentId);
            lastId = currentId;
            if (!generateDescriptor) {
                byte[][] data = new byte[descriptorCount][];
                for (int x = 0; x < descriptorCount; x++) {
                    // Descriptor data starts at column 2, after CD_ID.
                    data[x] = rs.getBytes(x + 2);
                }
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    md.fromData(data[i]);
                    // Cleared so getMolecule() reloads the structure by id instead of returning a
                    // stale molecule.
                    lastReadMolecule = null;
                }
            } else {
                Molecule mol;
                try {
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                    // A clone is kept because generating descriptors from mol may change it.
                    lastReadMolecule = mol.clone();
                } catch (MolFormatException e) {
                    e.printStackTrace();
                    throw new MDReaderException(e.getMessage());
                }

                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    try {
                        md.generate(mol);
                    } catch (MDGeneratorException e) {
                        e.printStackTrace();
                        throw new MDReaderException(e.getMessage());
                    }

                }
            }
            // Without cloning, the same set is returned each time and overwritten by the next
            // call.
            return (cloneResult) ? (MDSet) mdSet.clone() : mdSet;
        } catch (SQLException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error", e);
            }
            throw new MDReaderException(e.getMessage(), e);
        }
    }

    /**
     * Replaces the current result set with a query for the next batch of up to 500 IDs; false when
     * none remain.
     */
    private boolean getNextRSForMySQL() throws SQLException {
        StringBuffer select = getSelect(true);
        if (appendNextBatch(select)) {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, select.toString(), parameters);
            rs = stmt.executeQuery();
            return true;
        } else {
            return false;
        }
    }

    private boolean appendNextBatch(StringBuffer select) {
        int max = mysql_id.size();
        if (mysqlPos == max) {
            return false;
        }
        if (generateDescriptor) {
            select.append(" WHERE ");
        } else {
            select.append(" AND ");
        }
        // Uses the plain table name, not the placeholder, and the IDs are written into the SQL
        // text.
        select.append(strucTableName + ".cd_id IN (");
        int end = mysqlPos + MYSQL_BATCH_SIZE;
        if (end > max) {
            end = max;
        }
        while (mysqlPos < end) {
            select.append(mysql_id.get(mysqlPos) + ",");
            mysqlPos++;
        }
        // Drops the trailing comma; the batch holds at least one ID because the position was below
        // max.
        select.setLength(select.length() - 1);
        select.append(")");
        return true;
    }

    /**
     * Returns the molecule that was used to calculate the last molecular descriptor.
     *
     * @return the last molecule which the descriptor were generated.
     *
     * @throws beldetia.descriptors.MDReaderException
     */
    public Molecule getMolecule() throws MDReaderException {
        if (lastReadMolecule != null) {
            return lastReadMolecule;
        } else if (lastRowId != -1) {
            // Falls back to reloading by the database id of the last row read.
            return getMolecule(lastRowId);
        } else {
            return null;
        }
    }

    /**
     * Returns the last cd_id read.
     * 
     * @return int
     */
    public int getLastID() {
        return lastId;
    }

    private Molecule getMolecule(int id) throws MDReaderException {
        String sql = "SELECT * FROM [TABLENAME] WHERE cd_id=?";
        try {
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, strucTableName)) {
                // The id is bound as a string parameter.
                stmt.setString(1, String.valueOf(id));
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Molecule mol = null;
                        try {
                            byte[] data = DatabaseTools.readBytes(rs, "cd_structure");
                            mol = MolImporter.importMol(data);
                            ResultSetMetaData rsmd = rs.getMetaData();
                            int columnCount = rsmd.getColumnCount();
                            for (int x = 0; x < columnCount; x++) {
                                String columnName = rsmd.getColumnName(x + 1);
                                columnName = columnName.toUpperCase();
                                // Copies only non-CD_ columns, plus CD_ID, as molecule properties.
                                if (!columnName.startsWith("CD_") || columnName.equals("CD_ID")) {
                                    int cType = rsmd.getColumnType(x + 1);
                                    // Binary columns are skipped since their string form would be
                                    // useless as a property.
                                    if (cType == Types.LONGVARBINARY || cType == Types.VARBINARY
                                            || cType == Types.BINARY || cType == Types.BLOB) {
                                        continue;
                                    }
                                    Object co = rs.getObject(x + 1);
                                    if (co != null) {
                                        mol.setProperty(columnName, co.toString());
                                    }
                                }
                            }
                            return mol;
                        } catch (MolFormatException e) {
                            e.printStackTrace();
                            throw new MDReaderException(e.getMessage());
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

    /**
     * Closes database related resources, like result set and query statement.
     * The ConnectionHandler is not closed. Internal variables are not cancelled but
     * this class can be used for another quering again. It may be called whenever is useful,
     * even before the last result is reached. It is advised to call close() when reading
     * is finished.
     */
    public void close() throws MDReaderException {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

}
