package beldetia.jchem.db;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.storage.impl.StructureCollectionInsert;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.regen.RegenerationException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stores structures in a structure table, one at a time, with all the values computed from
 * them (SMILES, formula, mass, hash code, fingerprint, Chemical Terms columns, ...); and the
 * table-level operations: creating, dropping and recalculating structure tables.
 * <p>
 * In {@link #INSERT} mode each {@link #execute} adds a row. In {@link #UPDATE} mode it replaces
 * the structure of the row set by {@link #setID(int)}, or, if a target table is given, writes
 * the recalculated row under the same id into that table. If the table filters duplicates, a
 * structure already in it is not stored.
 */
public class UpdateHandler {

    private static final Logger logger = Logger.getLogger(UpdateHandler.class.getName());

    /** Mode: the row of the set id is recalculated. */
    public static final int UPDATE = 0;

    /** Mode: new rows are added. */
    public static final int INSERT = 1;

    /**
     * WHERE 1=2 matches no rows. The query runs only for its result set metadata, which gives the
     * column names and types of the table.
     */
    private static final String COLUMNS_SQL = "SELECT * FROM [TABLENAME] WHERE 1=2";
    private static final String MAX_ID_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";
    /**
     * cd_hash only narrows the candidates. Rows with an equal hash are confirmed by comparing
     * SMILES in searchDuplicate.
     */
    private static final String DUPLICATE_SQL =
            "SELECT cd_id, cd_smiles FROM [TABLENAME] WHERE cd_hash = ?";
    /**
     * A matching tautomer hash counts as a duplicate on its own, with no further comparison.
     */
    private static final String TAUTOMER_DUPLICATE_SQL =
            "SELECT cd_id FROM [TABLENAME] WHERE cd_taut_hash = ?";
    private static final String SET_PRECALCULATED_SQL =
            "UPDATE [TABLENAME] SET cd_pre_calculated = ? WHERE cd_id = ?";
    /**
     * There is no WHERE clause, so every row of the table is reset.
     */
    private static final String RESET_PRECALCULATED_SQL =
            "UPDATE [TABLENAME] SET cd_pre_calculated = 0";
    private static final String PRECALCULATED_COUNT_SQL =
            "SELECT COUNT(*) FROM [TABLENAME] WHERE cd_pre_calculated = 1";

    /** Table names written into statements built here: plain or schema-qualified identifiers. */
    private static final Pattern TABLE_NAME = Pattern.compile("[\\p{L}\\p{N}_$#]+(\\.[\\p{L}\\p{N}_$#]+)?");

    private final ConnectionHandler ch;
    private final int mode;
    private final String tableName;
    private final String targetTable;
    private final String indexedTable;
    private final String indexedColumn;
    private final boolean compressingAllowed;

    /**
     * This is built on the first compute. Flag changes made after that reach it only through the
     * record maker settings that compute copies on every call.
     */
    private RowDataCreator rowDataCreator;
    /**
     * This is created on first use and released by close.
     */
    private StructureCollection collection;
    /** Column names of the target table, upper case, to their own spelling and SQL type. */
    private Map<String, Object[]> columns;
    /**
     * This stays null until the property table has been read. tautomerDuplicateFiltering is loaded
     * at the same moment and is only meaningful after this is set.
     */
    private Boolean duplicateFiltering;
    private boolean tautomerDuplicateFiltering;
    /**
     * This is null until the database options are read, then cached for the life of the handler.
     */
    private Boolean autoIncrement;

    private byte[] structure;
    /**
     * This stays -1 until setID is called. It is used to write only in UPDATE mode, and the
     * duplicate search skips it only in UPDATE mode.
     */
    private int id = -1;
    private boolean chemTermCalc = true;
    private boolean emptyStructuresAllowed;
    private boolean ignoreChemicalTermsExceptions;
    private boolean setChiralFlag;

    /**
     * @param ch the connection handler
     * @param mode {@link #INSERT} or {@link #UPDATE}
     * @param tableName the structure table
     * @param molNameField not used: the molecule name column is given to the importer
     */
    public UpdateHandler(ConnectionHandler ch, int mode, String tableName, String molNameField) {
        // The handler writes into tableName itself, with no index table and with compression not
        // allowed.
        this(ch, mode, tableName, molNameField, null, null, null, false);
    }

    /**
     * @param ch the connection handler
     * @param mode {@link #INSERT} or {@link #UPDATE}
     * @param tableName the structure table whose settings are used
     * @param molNameField not used: the molecule name column is given to the importer
     * @param targetTable the table the rows are written into, with the ids of the rows of
     *                    tableName; null to write into tableName itself
     * @param indexedTable for an index table, the table whose column is indexed, else null
     * @param indexedColumn for an index table, the indexed column, else null
     * @param compressingAllowed passed on to the computation of the row values
     */
    public UpdateHandler(ConnectionHandler ch, int mode, String tableName, String molNameField,
            String targetTable, String indexedTable, String indexedColumn,
            boolean compressingAllowed) {
        // The rest of the class branches only on INSERT or UPDATE, so any other value would take a
        // mix of both paths.
        if (mode != INSERT && mode != UPDATE) {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        this.ch = ch;
        this.mode = mode;
        this.tableName = tableName;
        this.targetTable = targetTable;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
        this.compressingAllowed = compressingAllowed;
    }

    /**
     * Values computed for one structure, as they go into the columns of a structure table.
     */
    public static class RowData {
        public byte[] molString;
        public int[] fingerprint;
        public Integer hashCode;
        public Double molWeight;
        public String formula;
        public String sortableFormula;
        public String smiles;
        public String flags;
        public String molName;
        public boolean noRingInfoInFP;
        public boolean reactionMappingIncomplete;
        public Molecule molecule;
        public Molecule tautomer;
        public Map<String, Object> chemTermColValues;

        private byte[] markushData;
        private Integer tautomerHashCode;
        private int[] tautomerFragmentHashCode;
        private byte[] screenDescriptor;
        private byte[][] descriptorData;

        public byte[] getMarkushData() {
            return markushData;
        }

        public void setMarkushData(byte[] markushData) {
            this.markushData = markushData;
        }

        public Integer getTautomerHashCode() {
            return tautomerHashCode;
        }

        public void setTautomerHashCode(Integer tautomerHashCode) {
            this.tautomerHashCode = tautomerHashCode;
        }

        public int[] getTautomerFragmentHashCode() {
            return tautomerFragmentHashCode;
        }

        public void setTautomerFragmentHashCode(int[] tautomerFragmentHashCode) {
            this.tautomerFragmentHashCode = tautomerFragmentHashCode;
        }

        public byte[] getScreenDescriptor() {
            return screenDescriptor;
        }

        public void setScreenDescriptor(byte[] screenDescriptor) {
            this.screenDescriptor = screenDescriptor;
        }

        /**
         * @return the Markush descriptor values, one array for each descriptor of the table
         */
        public byte[][] getDescriptorData() {
            return descriptorData;
        }

        public void setDescriptorData(byte[][] descriptorData) {
            this.descriptorData = descriptorData;
        }
    }

    // ------------------------------------------------------------------------------------
    // Settings of the next execute
    // ------------------------------------------------------------------------------------

    public void setStructure(String structure) {
        // A null structure stays null; text is converted to bytes.
        this.structure = structure == null ? null : ByteArrayConverterUtil.convertToByteArray(structure);
    }

    public void setStructure(byte[] structure) {
        this.structure = structure;
    }

    /**
     * @param id the cd_id of the row to recalculate ({@link #UPDATE} mode)
     */
    public void setID(int id) {
        this.id = id;
    }

    public void setChemTermCalc(boolean chemTermCalc) {
        this.chemTermCalc = chemTermCalc;
    }

    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    public void setIgnoreChemicalTermsExceptions(boolean ignore) {
        this.ignoreChemicalTermsExceptions = ignore;
    }

    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    // ------------------------------------------------------------------------------------
    // Storing
    // ------------------------------------------------------------------------------------

    /**
     * Stores the structure set last.
     *
     * @throws SQLException if the row cannot be written
     * @throws StructureRecordMakerException if the structure cannot be stored in the table
     * @throws PersistenceException if the table settings cannot be read
     */
    public void execute() throws SQLException, StructureRecordMakerException, PersistenceException {
        execute(false);
    }

    /**
     * Stores the structure set last.
     *
     * @param returnId whether the cd_id of a new row is to be found out
     * @return the cd_id of the row written (0 for a new row if returnId is false), or, in
     *         {@link #INSERT} mode, -1 if the table filters duplicates and holds the structure
     *         already
     * @throws SQLException if the row cannot be written
     * @throws StructureRecordMakerException if the structure cannot be stored in the table
     * @throws PersistenceException if the table settings cannot be read
     */
    public int execute(boolean returnId)
            throws SQLException, StructureRecordMakerException, PersistenceException {
        // The values are computed before the duplicate check because the check needs the hash
        // code, the SMILES and the molecule.
        Computed row = compute(structure);
        // Only INSERT is filtered here. In UPDATE mode a structure that duplicates another row is
        // still written.
        if (mode == INSERT && findDuplicate(row) >= 0) {
            return -1;
        }
        return write(row, null, returnId);
    }

    /**
     * The values computed for one structure.
     */
    static final class Computed {
        final RowData rowData;
        final StructureRecord record;

        Computed(RowData rowData, StructureRecord record) {
            this.rowData = rowData;
            this.record = record;
        }
    }

    /**
     * Computes the column values of a structure.
     */
    Computed compute(byte[] structureBytes)
            throws SQLException, StructureRecordMakerException, PersistenceException {
        // The creator is built once, with the flag values of this first call. When indexedTable is
        // set, the constructor for index tables is used.
        if (rowDataCreator == null) {
            if (indexedTable == null) {
                rowDataCreator = new RowDataCreator(ch, tableName, compressingAllowed,
                        mode == INSERT, emptyStructuresAllowed, ignoreChemicalTermsExceptions,
                        chemTermCalc, setChiralFlag);
            } else {
                rowDataCreator = new RowDataCreator(ch, tableName, compressingAllowed,
                        mode == INSERT, indexedTable, indexedColumn, emptyStructuresAllowed,
                        ignoreChemicalTermsExceptions, chemTermCalc, setChiralFlag);
            }
        }
        // The four flags are copied to the record maker on every call, so setter calls made after
        // the first execute still take effect.
        StructureRecordMaker maker = rowDataCreator.getStructureRecordMaker();
        maker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        maker.setIgnoreCTErrors(ignoreChemicalTermsExceptions);
        maker.setChemTermCalcNeeded(chemTermCalc);
        maker.setSetChiralFlag(setChiralFlag);
        RowDataCreator.RowDataWithStructureRecord r =
                rowDataCreator.getRowData(new InputData(structureBytes));
        return new Computed(r.getRowData(), r.getStructureRecord());
    }

    /**
     * Looks for the structure among the rows of the table, if the table filters duplicates:
     * a row with the same hash code and the same structure (by unique SMILES), or, with tautomer duplicate filtering, the
     * same tautomer hash code. In {@link #UPDATE} mode the row itself does not count.
     *
     * @return the cd_id of a duplicate, -1 if there is none or the table allows duplicates
     */
    int findDuplicate(Computed row) throws SQLException {
        // This call reads the filtering option once and also sets tautomerDuplicateFiltering,
        // which searchDuplicate reads.
        if (!isDuplicateFiltering()) {
            return -1;
        }
        return searchDuplicate(row);
    }

    /**
     * Looks for the structure among the rows of the table, whatever the table's duplicate
     * filtering option is.
     *
     * @return the cd_id of a duplicate, -1 if there is none
     */
    int searchDuplicate(Computed row) throws SQLException {
        // This call is made only for its side effect of loading tautomerDuplicateFiltering. The
        // result is ignored so the search also runs on tables that allow duplicates.
        isDuplicateFiltering();
        Connection con = ch.getConnection();
        RowData rd = row.rowData;
        // The tautomer check runs first, and a match returns at once. If the structure has no
        // tautomer hash, only the plain hash check runs.
        if (tautomerDuplicateFiltering && rd.getTautomerHashCode() != null) {
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, TAUTOMER_DUPLICATE_SQL, tableName)) {
                stmt.setInt(1, rd.getTautomerHashCode());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // In UPDATE mode a match with the recalculated row itself is skipped. In
                        // INSERT mode the first row found is the duplicate.
                        if (mode == INSERT || rs.getInt(1) != id) {
                            return rs.getInt(1);
                        }
                    }
                }
            }
        }
        // Without a hash code no candidate can be found, so -1 is returned even on a table that
        // filters duplicates.
        if (rd.hashCode == null) {
            return -1;
        }
        // The unique SMILES of the new structure is exported only when a candidate's stored text
        // differs from its own SMILES.
        String key = null;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, DUPLICATE_SQL, tableName)) {
            stmt.setInt(1, rd.hashCode);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int cdId = rs.getInt(1);
                    if (mode == UPDATE && cdId == id) {
                        continue;
                    }
                    String smiles = rs.getString(2);
                    // This is the fast path: the stored text is identical, which includes both
                    // sides being null.
                    if (rd.smiles == null ? smiles == null : rd.smiles.equals(smiles)) {
                        return cdId;
                    }
                    // The stored text need not be canonical: the structures are compared by
                    // their unique SMILES.
                    if (key == null) {
                        key = uniqueSmiles(rd.molecule);
                    }
                    // When either unique SMILES is missing, only the exact text comparison above
                    // can match.
                    if (key != null && smiles != null) {
                        try {
                            if (key.equals(uniqueSmiles(MolImporter.importMol(smiles)))) {
                                return cdId;
                            }
                        } catch (MolFormatException e) {
                            // A stored row that cannot be read is not taken as a duplicate, and
                            // the search goes on with the next candidate.
                            logger.log(Level.FINE, "Stored structure cannot be read: " + smiles, e);
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * @return the unique SMILES of a structure, without its name and, as its hash code, with
     *         its hydrogens implicit where a count stands for them; null if it has none
     */
    private static String uniqueSmiles(Molecule mol) {
        if (mol == null) {
            return null;
        }
        // The molecule is cloned so that making hydrogens implicit does not change the molecule
        // held in the row data.
        mol = mol.clone();
        // Explicit hydrogens become implicit, so a structure drawn with or without them gives the
        // same text.
        Hydrogenize.convertExplicitHToImplicit(mol);
        try {
            String s = MolExporter.exportToFormat(mol, "smiles:u").trim();
            // The exported text may carry more after a space; only the first token is kept. For
            // example, "CCO ethanol" gives "CCO".
            int space = s.indexOf(' ');
            return space < 0 ? s : s.substring(0, space);
        } catch (MolFormatException e) {
            logger.log(Level.FINE, "No unique SMILES", e);
            return null;
        }
    }

    private boolean isDuplicateFiltering() throws SQLException {
        if (duplicateFiltering == null) {
            // For an index table the property table is read with the index-table flag.
            DatabaseProperties props = new DatabaseProperties(ch, indexedTable != null);
            tautomerDuplicateFiltering = props.isTautomerDuplicateFilteringEnabled(tableName);
            // Tautomer duplicate filtering implies duplicate filtering.
            duplicateFiltering = props.isDuplicateFilteringOption(tableName) || tautomerDuplicateFiltering;
        }
        return duplicateFiltering;
    }

    /**
     * Writes a row: the values of the computed record, the given further values and the time
     * stamp, into the columns the table has.
     *
     * @param row the computed values
     * @param extraValues further column values by column name, may be null
     * @param returnId whether the cd_id of a new row is to be found out
     * @return the cd_id of the row (0 for a new row if returnId is false)
     */
    int write(Computed row, Map<String, Object> extraValues, boolean returnId)
            throws SQLException, PersistenceException {
        // A new row into the table itself goes through the structure collection. Every other case
        // builds its SQL here.
        if (mode == INSERT && targetTable == null) {
            return insert(row, extraValues, returnId);
        }
        String table = targetTable != null ? targetTable : tableName;
        // The column cache ignores the table argument after its first fill. This holds only
        // because a handler always asks for one table: the target if one is set, else tableName.
        Map<String, Object[]> cols = getColumns(table);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.record.getValues().entrySet()) {
            // Writing into another table takes every value. Updating in place takes only the
            // values the record marks as changed.
            if (targetTable != null || !row.record.isUnchanged(e.getKey())) {
                // Keys are upper-cased to match the keys of the column map.
                values.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
            }
        }
        if (extraValues != null) {
            for (Map.Entry<String, Object> e : extraValues.entrySet()) {
                // Extra values are put after the record's values, so they override a computed
                // value for the same column.
                values.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
            }
        }
        // cd_id is never taken from the values. An UPDATE puts it in the WHERE clause, and an
        // INSERT adds it below or leaves it to the database.
        values.remove("CD_ID");
        values.put("CD_TIMESTAMP", new Timestamp(System.currentTimeMillis()));
        // A missing or null precalculated flag is stored as 0.
        if (!values.containsKey("CD_PRE_CALCULATED") || values.get("CD_PRE_CALCULATED") == null) {
            values.put("CD_PRE_CALCULATED", 0);
        }
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Values for columns the table lacks are dropped without notice. Column names are
            // written in the spelling reported by the metadata.
            Object[] col = cols.get(e.getKey());
            if (col != null) {
                names.add((String) col[0]);
                types.add((Integer) col[1]);
                params.add(e.getValue());
            }
        }
        Connection con = ch.getConnection();
        if (mode == UPDATE && targetTable == null) {
            // The table name is pasted into the SQL text, so checkedName must accept it first.
            StringBuilder sql = new StringBuilder("UPDATE ").append(checkedName(table)).append(" SET ");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
            }
            sql.append(" WHERE cd_id = ?");
            try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
                // bind returns the next free parameter index, which takes the id. For example,
                // three SET columns bind indexes 1 to 3, and the id goes to 4.
                int i = bind(stmt, params, types);
                stmt.setInt(i, id);
                stmt.executeUpdate();
            }
            return id;
        }
        // An UPDATE into the target table keeps the source row's id. An INSERT supplies an id only
        // when the database does not auto-increment.
        boolean ownId = mode == UPDATE || !isAutoIncrement();
        int newId = 0;
        if (ownId) {
            // nextId gives MAX(cd_id) + 1 of the table being written.
            newId = mode == UPDATE ? id : nextId(table);
            // cd_id is inserted at index 0 of all three lists so that the names, types and values
            // stay aligned.
            names.add(0, "cd_id");
            types.add(0, Types.INTEGER);
            params.add(0, newId);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(checkedName(table)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(names.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        // Generated keys are requested only when the database assigns the id and the caller asked
        // for it. Otherwise a new auto-increment row returns 0.
        boolean generated = !ownId && returnId;
        try (PreparedStatement stmt = generated
                ? con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)
                : con.prepareStatement(sql.toString())) {
            bind(stmt, params, types);
            stmt.executeUpdate();
            if (generated) {
                newId = generatedId(stmt, table);
            }
        }
        if (mode == UPDATE) {
            // a row recalculated into another table is precalculated for the structure table
            setPreCalculated(ch, tableName, id, true);
        }
        return newId;
    }

    /**
     * Adds a row through the structure collection of the table, which also writes the
     * descriptor tables and logs the insert for the caches registered on the table.
     */
    private int insert(Computed row, Map<String, Object> extraValues, boolean returnId)
            throws SQLException, PersistenceException {
        // This is the same cached column map as in write. Extra values are kept only for columns
        // the table has.
        Map<String, Object[]> cols = getColumns(tableName);
        StructureRecord record = row.record;
        if (extraValues != null) {
            // the record names the columns in upper case
            for (Map.Entry<String, Object> e : extraValues.entrySet()) {
                String name = e.getKey().toUpperCase(Locale.ROOT);
                if (cols.containsKey(name)) {
                    record.setValue(name, e.getValue(), false);
                }
            }
        }
        getCollection().handleRecord(new StructureCollectionInsert(record, returnId, true));
        // The id is read back from the record after the insert. When it is not filled in, 0 is
        // returned.
        return record.getId() == null ? 0 : record.getId().intValue();
    }

    private StructureCollection getCollection() throws PersistenceException {
        if (collection == null) {
            collection = PersistenceObjectFactory.createStructureCollection(ch, tableName,
                    indexedTable, indexedColumn);
        }
        return collection;
    }

    private static int bind(PreparedStatement stmt, List<Object> params, List<Integer> types)
            throws SQLException {
        int i = 1;
        for (int k = 0; k < params.size(); k++, i++) {
            Object value = params.get(k);
            int type = types.get(k);
            // setNull is given the column's SQL type from the metadata.
            if (value == null) {
                stmt.setNull(i, type);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                // A byte array bound to a text column is converted back to a string.
                if (type == Types.CLOB || type == Types.VARCHAR || type == Types.LONGVARCHAR
                        || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCLOB) {
                    stmt.setString(i, ByteArrayConverterUtil.convertToString(bytes));
                } else {
                    stmt.setBytes(i, bytes);
                }
            } else if (value instanceof Boolean && type != Types.BOOLEAN && type != Types.BIT) {
                stmt.setInt(i, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof String && (type == Types.BLOB || type == Types.LONGVARBINARY
                    || type == Types.VARBINARY || type == Types.BINARY)) {
                stmt.setBytes(i, ByteArrayConverterUtil.convertToByteArray((String) value));
            } else {
                stmt.setObject(i, value);
            }
        }
        // i is one past the last bound index; for three values it returns 4.
        return i;
    }

    private int generatedId(PreparedStatement stmt, String table) throws SQLException {
        try (ResultSet rs = stmt.getGeneratedKeys()) {
            if (rs != null && rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    // A key column named cd_id is preferred. Without one, the first column of the
                    // key row is used.
                    if ("cd_id".equalsIgnoreCase(md.getColumnName(c))) {
                        return rs.getInt(c);
                    }
                }
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            // e.g. the driver gives a row id rather than the key
            logger.log(Level.FINE, "No generated key", e);
        }
        // The driver does not report generated keys: the newest row has the largest id.
        return nextId(table) - 1;
    }

    private int nextId(String table) throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(ch.getConnection(), MAX_ID_SQL, table);
             ResultSet rs = stmt.executeQuery()) {
            // A table whose largest id is 41 gives 42. An empty table gives 1, because MAX is NULL
            // there and getInt reads NULL as 0.
            return rs.next() ? rs.getInt(1) + 1 : 1;
        }
    }

    private boolean isAutoIncrement() throws SQLException {
        if (autoIncrement == null) {
            autoIncrement = DatabaseOptions.getFromDatabase(ch).isAutoIncrementProperty;
        }
        return autoIncrement;
    }

    private Map<String, Object[]> getColumns(String table) throws SQLException {
        if (columns == null) {
            Map<String, Object[]> cols = new LinkedHashMap<>();
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(ch.getConnection(), COLUMNS_SQL, table);
                 ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    // Keys are upper case for lookups. Each value holds the metadata spelling and
                    // the java.sql.Types code.
                    String name = md.getColumnName(c);
                    cols.put(name.toUpperCase(Locale.ROOT), new Object[] {name, md.getColumnType(c)});
                }
            }
            columns = cols;
        }
        return columns;
    }

    private static String checkedName(String table) {
        // A null name, or anything other than a plain or schema-qualified identifier of letters,
        // digits, _, $ or #, is rejected before it reaches SQL.
        if (table == null || !TABLE_NAME.matcher(table).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }

    /**
     * Releases what the handler holds. The connection stays open.
     */
    public void close() {
        // The next execute rebuilds the creator and rereads the columns, so the handler stays
        // usable. The duplicate and auto-increment settings stay cached.
        rowDataCreator = null;
        columns = null;
        if (collection != null) {
            try {
                // A failing close is only logged, so this method never throws.
                collection.close();
            } catch (PersistenceException e) {
                logger.log(Level.WARNING, "Cannot close the structure collection of " + tableName, e);
            }
            collection = null;
        }
    }

    // ------------------------------------------------------------------------------------
    // Table operations
    // ------------------------------------------------------------------------------------

    /**
     * Creates a structure table and records its settings in the property table.
     *
     * @param ch the connection handler
     * @param options the table settings
     * @throws SQLException if the table cannot be created
     */
    public static void createStructureTable(ConnectionHandler ch, StructureTableOptions options)
            throws SQLException {
        TableInfo.createTable(ch, options);
    }

    /**
     * Drops a structure table with its descriptor tables and property-table entries.
     *
     * @param ch the connection handler
     * @param tableName the table
     * @throws SQLException if the table cannot be dropped
     */
    public static void dropStructureTable(ConnectionHandler ch, String tableName)
            throws SQLException {
        TableInfo.deleteTable(ch, tableName);
    }

    /**
     * Deletes rows of a structure table.
     *
     * @param ch the connection handler
     * @param tableName the table
     * @param whereClause the condition of the rows, with its WHERE keyword, as the user gave it
     * @throws SQLException if the rows cannot be deleted
     */
    public static void deleteRows(ConnectionHandler ch, String tableName, String whereClause)
            throws SQLException {
        // The structure collection also deletes the descriptor rows and logs the delete for
        // the caches registered on the table.
        try {
            // A new collection is made for each call and is closed in the finally block even if
            // the delete fails.
            StructureCollection collection = PersistenceObjectFactory.createStructureCollection(ch, tableName);
            try {
                collection.handleRecord(new StructureCollectionDeleteMultiple(whereClause, true));
            } finally {
                collection.close();
            }
        } catch (PersistenceException e) {
            // An SQL cause is rethrown as it is; any other persistence failure is wrapped, so the
            // method throws only SQLException.
            throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e);
        }
    }

    /**
     * @return the number of rows of the table whose values are precalculated
     */
    public static int getPrecalculatedRowNumber(ConnectionHandler ch, String tableName)
            throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(ch.getConnection(), PRECALCULATED_COUNT_SQL, tableName);
             ResultSet rs = stmt.executeQuery()) {
            // COUNT returns a row even for an empty table; the 0 branch only guards against a
            // missing row.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Marks a row as precalculated or not.
     */
    public static void setPreCalculated(ConnectionHandler ch, String tableName, int id,
            boolean value) throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(ch.getConnection(), SET_PRECALCULATED_SQL, tableName)) {
            // The flag is stored as 1 or 0, which is the value the count query compares with.
            stmt.setInt(1, value ? 1 : 0);
            stmt.setInt(2, id);
            stmt.executeUpdate();
        }
    }

    /**
     * Marks every row of the table as not precalculated.
     */
    public static void resetPreCalculatedValues(ConnectionHandler ch, String tableName)
            throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(ch.getConnection(), RESET_PRECALCULATED_SQL, tableName)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Recalculates every column of a table.
     *
     * @param ch the connection handler
     * @param tableName the table
     * @param changeStandardization whether the standardizer configuration is replaced
     * @param standardizerConfig the new standardizer configuration, null for the default
     * @param chemTermColCfg new Chemical Terms columns (column name to expression), or null
     * @param tautomerDuplicateFiltering the new tautomer duplicate filtering option, or null to
     *                                   keep it
     * @param pw the progress writer
     * @return true if every row was recalculated
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig,
            Map<String, String> chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw)
            throws SQLException, RecalculationException, RegenerationException {
        return recalculateTable(ch, tableName, changeStandardization, standardizerConfig,
                chemTermColCfg, tautomerDuplicateFiltering, pw,
                RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    /**
     * Recalculates every column of a table, in the given regeneration mode (see
     * {@link RegenerationConstants}).
     */
    public static boolean recalculateTable(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig,
            Map<String, String> chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw,
            int regenerationMode)
            throws SQLException, RecalculationException, RegenerationException {
        // This call differs from recalculateWithoutCTColumns only in the Chemical Terms
        // configuration and in the flag after 0, which is true here.
        Regenerator regenerator = new Regenerator(ch, tableName, changeStandardization,
                standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering, pw, 0, true,
                regenerationMode);
        regenerator.run();
        return regenerator.isRegenerationSuccessful();
    }

    /**
     * Recalculates every column of a table but its Chemical Terms columns.
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig,
            Boolean tautomerDuplicateFiltering, ProgressWriter pw)
            throws SQLException, RecalculationException, RegenerationException {
        return recalculateWithoutCTColumns(ch, tableName, changeStandardization,
                standardizerConfig, tautomerDuplicateFiltering, pw,
                RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    /**
     * Recalculates every column of a table but its Chemical Terms columns, in the given
     * regeneration mode.
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler ch, String tableName,
            boolean changeStandardization, String standardizerConfig,
            Boolean tautomerDuplicateFiltering, ProgressWriter pw, int regenerationMode)
            throws SQLException, RecalculationException, RegenerationException {
        Regenerator regenerator = new Regenerator(ch, tableName, changeStandardization,
                standardizerConfig, null, tautomerDuplicateFiltering, pw, 0, false,
                regenerationMode);
        regenerator.run();
        return regenerator.isRegenerationSuccessful();
    }

    /**
     * Recalculates the given Chemical Terms columns of a table.
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName,
            String[] columns, ProgressWriter pw) throws SQLException, RecalculationException {
        return recalculateCTColumns(ch, tableName, columns, pw,
                RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    /**
     * Recalculates the given Chemical Terms columns of a table, in the given regeneration mode.
     */
    public static boolean recalculateCTColumns(ConnectionHandler ch, String tableName,
            String[] columns, ProgressWriter pw, int regenerationMode)
            throws SQLException, RecalculationException {
        CTColumnRegenerator regenerator =
                new CTColumnRegenerator(ch, tableName, columns, pw, 0, regenerationMode);
        regenerator.run();
        // Success means the regenerator raised no error flag.
        return !regenerator.isWasError();
    }

    /**
     * Recalculates the molecular descriptor tables of a structure table.
     *
     * @return true when done; errors of single rows are given to the progress writer
     */
    public static boolean recalculateMDTables(ConnectionHandler ch, String tableName,
            ProgressWriter pw) throws SQLException {
        MDRegenerator regenerator = new MDRegenerator(ch, pw);
        try {
            regenerator.run(tableName);
        } finally {
            // The regenerator is closed even if run throws.
            regenerator.close();
        }
        // This always returns true: errors in single rows go to the progress writer, and other
        // failures throw.
        return true;
    }

    /**
     * Makes a Chemical Terms result storable in a column: booleans become 1 or 0, numbers
     * that are not finite become null, arrays become comma-separated text, other objects
     * their text.
     *
     * @param value the result of a Chemical Terms expression
     * @return the value to store
     */
    public static Object checkChemTermColValue(Object value) {
        // Null, text and integral numbers are returned unchanged.
        if (value == null || value instanceof String || value instanceof Integer
                || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Any other Number is kept unless it is NaN or infinite, which becomes null. For
            // example, 0.0/0.0 gives null.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : value;
        }
        // Primitive and object arrays are both handled through reflection. For example, an int
        // array of 1, 2 and 3 gives "1,2,3".
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(java.lang.reflect.Array.get(value, i));
            }
            return sb.toString();
        }
        return value.toString();
    }
}
