/*
 * Reads the structures, ids, index entries and descriptor data of one structure table straight
 * from the database, with SQL whose bracketed placeholders such as [TABLENAME] are filled by
 * prepare() through SqlInjectionSafe. Single-row reads open and close their statement inside the
 * method. The multi-row reads (queryIds, queryEntries, getMdIteratorFromDb) return iterators that
 * keep their statement open until they are closed. Index entries are built from whichever known
 * columns the table has: getTableColumns finds them once and keeps them in tableColumns, and
 * readEntry maps each selected column back to an entry field by its name. The cache hooks do
 * nothing, or report null, zero or false.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.impl.sql.SqlCollectionPhysicalConfiguration;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Target collection read directly from the structure table with SQL, without a cache. The index
 * of an entry is its cd_id. Every value of an entry is read from its row (in cartridge mode the
 * original structure is read from the indexed table when asked for).
 */
public class SqlOnlyTargetCollection extends SqlTargetCollectionBase {

    /**
     * Column names are kept in upper case because queryEntries and readEntry compare them with the
     * upper-cased names from getTableColumns.
     */
    private static final String ID = "CD_ID";
    private static final String STRUCTURE = "CD_STRUCTURE";
    private static final String FLAGS = "CD_FLAGS";
    private static final String HASH = "CD_HASH";
    /**
     * A fingerprint column is this prefix followed only by digits, and the digits give its 1-based
     * place in the fingerprint; for example, CD_FP3 holds the third int.
     */
    private static final String FP_PREFIX = "CD_FP";
    private static final String MD_DATA = "MD_DATA";
    /**
     * These names come from CdTableField and are upper-cased in the same way, so equals() matches
     * them against the table's columns.
     */
    private static final String TAUTOMER_HASH = CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase();
    private static final String TAUTOMER_FRAGMENT_HASH =
            CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName().toUpperCase();
    private static final String SCREEN_DESCRIPTOR = CdTableField.SCREEN_DESCRIPTOR_FIELD.getFieldName().toUpperCase();

    /** Columns of the structure table (upper case), read on first use. */
    private Set<String> tableColumns;

    /**
     * @param connectionHandler connection handler
     * @param metaData meta data of the collection
     * @param cartridgeIndexedTable table indexed by the structure table, may be null
     * @param cartridgeIndexedColumn structure column of the indexed table, may be null
     */
    public SqlOnlyTargetCollection(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData,
            String cartridgeIndexedTable, String cartridgeIndexedColumn) throws SQLException {
        super(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn);
    }

    /**
     * Every field a fully loaded cache of the table needs: the columns of the structure table and,
     * in cartridge mode, the structure column of the indexed table instead of cd_structure.
     *
     * @param ch connection handler
     * @param tableName structure table
     * @param indexedTable table indexed by the structure table, may be null
     * @param indexedColumn structure column of the indexed table, may be null
     * @return upper case field names, the indexed column as {@code table.column}
     */
    public static List<String> getFullFieldNameList(ConnectionHandler ch, String tableName, String indexedTable,
            String indexedColumn) throws PersistenceException {
        List<String> fields = new ArrayList<>();
        // Every column reported by the physical configuration is taken. In cartridge mode
        // (indexedTable not null) CD_STRUCTURE is left out, because the structure is read from the
        // indexed table.
        for (SqlCollectionFieldType field : new SqlCollectionPhysicalConfiguration(ch.getConnection(), tableName)
                .getCollectionFieldMetaData().getFieldList()) {
            String name = field.getName().toUpperCase();
            if (indexedTable != null && STRUCTURE.equals(name)) {
                continue;
            }
            fields.add(name);
        }
        // The qualified indexed column is added only when both the table and the column are given.
        // With a table but no column, the list holds no structure field.
        if (indexedTable != null && indexedColumn != null) {
            fields.add(indexedTable + "." + indexedColumn);
        }
        return fields;
    }

    @Override
    @Deprecated
    public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
        // The int overload widens the id to Long and delegates to it.
        return getOriginalStructureInBytes(Long.valueOf(id));
    }

    /**
     * @param id cd_id of the structure
     * @return the stored structure with its chiral flag, or null if there is no such row
     */
    public OriginalStructure getOriginalStructureInBytes(Long id) throws PersistenceException {
        Map<String, String> parameters = tableParameters();
        String sql;
        // In cartridge mode the structure comes from the indexed table, joined on the RID column
        // of the structure table against the ROWID of the indexed table. The flags still come from
        // the structure table.
        if (isCartridgeMode()) {
            parameters.put("INDEXEDTABLENAME", getCartridgeIndexedTable());
            parameters.put("INDEXEDCOLUMN", getCartridgeIndexedColumn());
            sql = "SELECT i.[INDEXEDCOLUMN], s.cd_flags FROM [TABLENAME] s JOIN [INDEXEDTABLENAME] i"
                    + " ON s.RID = i.ROWID WHERE s.cd_id = ?";
        } else {
            sql = "SELECT cd_structure, cd_flags FROM [TABLENAME] WHERE cd_id = ?";
        }
        try (PreparedStatement stmt = prepare(sql, parameters)) {
            // setLong takes a long, so the Long is unboxed here; a null id throws
            // NullPointerException.
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // Both values are read into locals before the result set closes, so the returned
                // object needs no open cursor.
                final byte[] structure = DatabaseTools.readBytes(rs, 1);
                final String flags = rs.getString(2);
                return new OriginalStructure() {
                    @Override
                    public byte[] getStructure() {
                        return structure;
                    }

                    @Override
                    public Boolean getChiralFlag() {
                        // A null flags column gives a null chiral flag rather than false.
                        // Otherwise the flag string is parsed again on each call.
                        return flags == null ? null : StructureFlagSet.fromString(flags).isChiral();
                    }
                };
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the structure of " + id, e);
        }
    }

    @Override
    public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues,
            boolean[] isMarkush, boolean getSupergraph) throws PersistenceException {
        // A null list of field names is treated as no data fields.
        int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();
        Map<String, String> parameters = tableParameters();
        // The column positions are: 1 the structure, 2 the flags, 3 cd_markush for Markush
        // collections, then the data fields. For example, a Markush collection with two data
        // fields reads them at positions 4 and 5.
        StringBuilder sql = new StringBuilder("SELECT cd_structure, cd_flags");
        boolean markush = getCollectionType().isMarkush();
        if (markush) {
            sql.append(", cd_markush");
        }
        for (int i = 0; i < dataFieldCount; i++) {
            // Field names go in as placeholders that prepare() fills, not as concatenated text.
            sql.append(", [FIELD").append(i).append(']');
            parameters.put("FIELD" + i, dataFieldNames.get(i));
        }
        sql.append(" FROM [TABLENAME] WHERE cd_id = ?");
        // result and values run parallel to idList. An id with no row leaves null at its place in
        // both arrays.
        byte[][] result = new byte[idList.length][];
        Object[][] values = new Object[idList.length][];
        try (PreparedStatement stmt = prepare(sql.toString(), parameters)) {
            // One statement is reused and bound again for each id, so there is one query per id.
            for (int i = 0; i < idList.length; i++) {
                stmt.setInt(1, idList[i]);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        continue;
                    }
                    byte[] structure = DatabaseTools.readBytes(rs, 1);
                    StructureFlagSet flags = StructureFlagSet.fromString(rs.getString(2));
                    byte[] markushData = markush ? DatabaseTools.readBytes(rs, 3) : null;
                    // The bytes returned are chosen by getStructureValue from the flags, the
                    // Markush data and the caller's isMarkush and getSupergraph arguments, with
                    // the position i passed along.
                    result[i] = getStructureValue(flags, markushData, structure, isMarkush, i, getSupergraph);
                    int first = markush ? 4 : 3;
                    Object[] fieldValues = new Object[dataFieldCount];
                    for (int y = 0; y < dataFieldCount; y++) {
                        fieldValues[y] = rs.getObject(first + y);
                    }
                    values[i] = fieldValues;
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read structures of " + getStructureTable(), e);
        }
        // The values are appended only after every id has been read, one array per id in idList
        // order, including the nulls for missing rows. If any read fails, nothing is added.
        if (dataFieldValues != null) {
            for (Object[] v : values) {
                dataFieldValues.add(v);
            }
        }
        return result;
    }

    @Override
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitute) throws PersistenceException {
        String[] columns = getMetaData().getAutoCalculatedChemicalTermsColumns();
        // With no indexes or no auto-calculated columns there is no filter, and null is returned.
        if (indexesToSubstitute == null || columns == null) {
            return null;
        }
        String[] substituted = new String[indexesToSubstitute.length];
        // Each index picks a column by its position. For example, indexes {2, 0} over columns {A,
        // B, C} give {C, A}. An index outside the columns array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < indexesToSubstitute.length; i++) {
            substituted[i] = columns[indexesToSubstitute[i]];
        }
        return new SqlAutocalcCtValueFilter(getConnection(), getStructureTable(), substituted);
    }

    @Override
    public IndexLimits getIndexLimits() throws PersistenceException {
        try (PreparedStatement stmt = prepare("SELECT MIN(cd_id), MAX(cd_id) FROM [TABLENAME]", tableParameters());
                ResultSet rs = stmt.executeQuery()) {
            // The aggregate returns a single row. On an empty table both values are SQL NULL,
            // which getInt reads as 0.
            final int min = rs.next() ? rs.getInt(1) : 0;
            final int max = rs.getInt(2);
            return new IndexLimits() {
                @Override
                public int getMin() {
                    return min;
                }

                @Override
                public int getMax() {
                    return max;
                }
            };
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the id range of " + getStructureTable(), e);
        }
    }

    @Override
    public HitIterator getAllIDs() throws PersistenceException {
        // A null value and a maxCount of 0 mean no parameter is bound and there is no row limit.
        return queryIds("SELECT cd_id FROM [TABLENAME] ORDER BY cd_id", tableParameters(), null, 0);
    }

    @Override
    protected HitIterator screenByHash(int screeningHash, int maxCount, String hashField) throws PersistenceException {
        // The hash column name is a placeholder, while the hash value itself is bound as a
        // parameter and maxCount caps the number of rows.
        Map<String, String> parameters = tableParameters();
        parameters.put("HASHFIELD", hashField);
        return queryIds("SELECT cd_id FROM [TABLENAME] WHERE [HASHFIELD] = ? ORDER BY cd_id", parameters,
                screeningHash, maxCount);
    }

    @Override
    protected CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(
            ConfigurationContext configContext, HitIterator hitIterator, IntVector nonCachedIDs) {
        // The screened hits are turned into search contexts by ScreenedItemsIterator, which is
        // given this collection to read the entries from.
        return new ScreenedItemsIterator(hitIterator, configContext, this);
    }

    @Override
    public int[] getSimilarityDescriptor(int id) throws PersistenceException {
        // The descriptor is the fingerprint of the entry, read through a full index-entry query
        // for this one id. The result is null when there is no row or no fingerprint.
        MolIndexEntry entry = getIndexEntryOfCdId(id);
        return entry == null || entry.getFingerprint() == null ? null : entry.getFingerprint().asArray();
    }

    @Override
    public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName)
            throws PersistenceException {
        return queryEntries(null, descriptorName);
    }

    @Override
    public MolIndexEntry getIndexEntry(int id) throws PersistenceException {
        return getIndexEntryOfCdId(id);
    }

    @Override
    public MolIndexEntry getIndexEntry(int id, String descriptorName) throws PersistenceException {
        // The index of an entry is its cd_id, so this overload also queries by cd_id and joins the
        // descriptor data.
        return firstEntry(queryEntries(id, descriptorName));
    }

    @Override
    public MolIndexEntry getIndexEntryOfCdId(int id) throws PersistenceException {
        return firstEntry(queryEntries(id, null));
    }

    @Override
    public byte[] getExtraInformation(int id) throws PersistenceException {
        // Row ids are read only when the base class says they are needed. Otherwise null is
        // returned without a query.
        if (!isRowidNeeded()) {
            return null;
        }
        // The row id is read as text and turned into bytes by ByteArrayConverterUtil. An id with
        // no row yields null.
        try (PreparedStatement stmt = prepare("SELECT ROWIDTOCHAR(ROWID) FROM [TABLENAME] WHERE cd_id = ?",
                tableParameters())) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? ByteArrayConverterUtil.convertToByteArray(rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the row id of " + id, e);
        }
    }

    @Override
    public boolean isValid(int id) throws PersistenceException {
        // This is an existence check only: any matching row makes the id valid.
        try (PreparedStatement stmt = prepare("SELECT cd_id FROM [TABLENAME] WHERE cd_id = ?", tableParameters())) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read " + id, e);
        }
    }

    @Override
    protected Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
        // Every entry of the table is read into a list before returning, so memory use grows with
        // the table. The iterator is closed even if reading fails.
        List<MolIndexEntry> entries = new ArrayList<>();
        CloseableExIterator<MolIndexEntry, PersistenceException> it = queryEntries(null, null);
        try {
            while (it.hasNext()) {
                entries.add(it.next());
            }
        } finally {
            it.close();
        }
        return entries;
    }

    /**
     * @param descriptorName name of a molecular descriptor of the collection
     * @return the field name the descriptor data is read under by
     *         {@link #getMdIteratorFromDb(String)}: {@code <descriptor table>.MD_DATA}
     */
    public String getDescriptorColumnName(String descriptorName) {
        // getMdIteratorFromDb later cuts this name at its last dot to get back the descriptor
        // table name.
        return PersistenceUtil.getMdTableName(getStructureTable(), descriptorName) + "." + MD_DATA;
    }

    /**
     * Reads the descriptor data of every structure that has it, in cd_id order.
     *
     * @param descriptorColumnName field name from {@link #getDescriptorColumnName(String)}
     * @return records holding the id and the data under the field name; the caller closes it
     */
    public CloseableExIterator<StructureRecord, PersistenceException> getMdIteratorFromDb(
            final String descriptorColumnName) throws PersistenceException {
        Map<String, String> parameters = new HashMap<>();
        // The table name is the part before the last dot. A name with no dot makes lastIndexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        parameters.put("MDTABLENAME", descriptorColumnName.substring(0, descriptorColumnName.lastIndexOf('.')));
        try {
            // The statement and the result set outlive this method and are released only by the
            // iterator's close().
            final PreparedStatement stmt = prepare("SELECT CD_ID, MD_DATA FROM [MDTABLENAME] ORDER BY CD_ID",
                    parameters);
            // executeQuery closes the statement itself if the query fails, because no iterator
            // will then exist to close it.
            final ResultSet rs = executeQuery(stmt);
            return new LookAheadIterator<StructureRecord>() {
                @Override
                protected StructureRecord lookAhead() throws Exception {
                    // When the rows run out, the iterator is marked exhausted instead of returning
                    // a record.
                    if (!rs.next()) {
                        return setExhausted();
                    }
                    StructureRecord record = new StructureRecordImpl();
                    // Each record holds only the cd_id and the descriptor bytes, stored under the
                    // field name the caller passed in.
                    record.setId(rs.getLong(1));
                    record.setValue(descriptorColumnName, DatabaseTools.readBytes(rs, 2), false);
                    return record;
                }

                @Override
                public void close() throws PersistenceException {
                    closeQuietly(rs, stmt);
                }
            };
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the descriptor table of " + descriptorColumnName, e);
        }
    }

    @Override
    public void releaseCache() {
        // no cache
    }

    @Override
    public void setJChemCache(JChemCache cache) {
        // no cache: every value is read from the table
    }

    @Override
    public String getCacheError() {
        return null;
    }

    @Override
    public long getCacheLoadTime() {
        return 0;
    }

    @Override
    public double getCacheSize() {
        return 0;
    }

    @Override
    public double getCacheSizeEstimate() {
        return 0;
    }

    @Override
    public void loadCache() {
        // no cache
    }

    @Override
    public void printSearchInfo(StringBuilder sb) {
        sb.append("Structures read from table ").append(getStructureTable()).append(" without cache.\n");
    }

    @Override
    public boolean updateBeforeSearchIfNeeded(NEEDED_DATA neededData) {
        // the table is read as it is at each access
        return false;
    }

    private Map<String, String> tableParameters() {
        // A fresh map is made on each call, so a caller can add its own placeholders without
        // affecting other queries.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", getStructureTable());
        return parameters;
    }

    private PreparedStatement prepare(String sql, Map<String, String> parameters) throws SQLException {
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                getConnection(), sql, parameters);
        // Every statement gets the fetch size of the base class, including those behind
        // long-running iterators.
        stmt.setFetchSize(getFetchSize());
        return stmt;
    }

    private static ResultSet executeQuery(PreparedStatement stmt) throws SQLException {
        try {
            return stmt.executeQuery();
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    private static void closeQuietly(ResultSet rs, PreparedStatement stmt) throws PersistenceException {
        try {
            // The nested try closes the statement even when closing the result set throws. Any
            // SQLException is wrapped in a PersistenceException.
            try {
                rs.close();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** Runs an id query; its result set and statement are closed with the iterator. */
    private HitIterator queryIds(String sql, Map<String, String> parameters, Integer value, int maxCount)
            throws PersistenceException {
        try {
            final PreparedStatement stmt = prepare(sql, parameters);
            if (value != null) {
                // The value is bound only when one is given: screenByHash passes the hash, while
                // getAllIDs passes null.
                stmt.setInt(1, value);
            }
            if (maxCount > 0) {
                // A cap is set only for a positive maxCount, so 0 leaves the rows unlimited.
                stmt.setMaxRows(maxCount);
            }
            ResultSet rs = executeQuery(stmt);
            // stmt::close is handed to the hit iterator so that the statement can be released
            // together with the result set.
            return createScreenHitIterator(rs, stmt::close);
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the ids of " + getStructureTable(), e);
        }
    }

    /** Upper case names of the columns of the structure table. */
    private synchronized Set<String> getTableColumns() throws PersistenceException {
        // The method is synchronized, so concurrent first calls read the columns only once. The
        // set is filled before it is assigned, so no caller sees a partial set. TreeSet keeps the
        // names sorted, and that order becomes the SELECT column order in queryEntries.
        if (tableColumns == null) {
            Set<String> columns = new TreeSet<>();
            for (SqlCollectionFieldType field : new SqlCollectionPhysicalConfiguration(getConnection(),
                    getStructureTable()).getCollectionFieldMetaData().getFieldList()) {
                columns.add(field.getName().toUpperCase());
            }
            tableColumns = columns;
        }
        return tableColumns;
    }

    /**
     * Reads index entries, in cd_id order.
     *
     * @param id the only cd_id to read, or null for all
     * @param descriptorName descriptor whose data is read too, or null
     */
    private CloseableExIterator<MolIndexEntry, PersistenceException> queryEntries(Integer id, String descriptorName)
            throws PersistenceException {
        Set<String> columns = getTableColumns();
        final List<String> selected = new ArrayList<>();
        for (String column : columns) {
            // Only the id, flags, hash, tautomer, screen-descriptor and fingerprint columns are
            // taken, plus CD_STRUCTURE outside cartridge mode. Every other column of the table is
            // ignored.
            if (column.equals(ID) || column.equals(FLAGS) || column.equals(HASH)
                    || (column.equals(STRUCTURE) && !isCartridgeMode())
                    || column.equals(TAUTOMER_HASH) || column.equals(TAUTOMER_FRAGMENT_HASH)
                    || column.equals(SCREEN_DESCRIPTOR) || isFingerprintColumn(column)) {
                selected.add(column);
            }
        }
        // The prepared structure field is added when the table has it and it is not already
        // selected, for example when it is not CD_STRUCTURE.
        final String searchColumn = getPreparedStructureFieldName().toUpperCase();
        if (columns.contains(searchColumn) && !selected.contains(searchColumn)) {
            selected.add(searchColumn);
        }
        // This is the highest fingerprint number, not the number of columns: CD_FP1, CD_FP2 and
        // CD_FP5 give 5, and the missing slots stay 0.
        final int fpCount = countFingerprintColumns(columns);
        Map<String, String> parameters = tableParameters();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            // Columns are named through the placeholders COL0, COL1 and so on, under alias s. The
            // i-th selected column is read at position i + 1.
            sql.append(i == 0 ? "" : ", ").append("s.[COL").append(i).append(']');
            parameters.put("COL" + i, selected.get(i));
        }
        final boolean withMd = descriptorName != null;
        // MD_DATA comes after all the selected columns, at position selected.size() + 1, where
        // readEntry expects it.
        if (withMd) {
            sql.append(", m.MD_DATA");
        }
        sql.append(" FROM [TABLENAME] s");
        if (withMd) {
            parameters.put("MDTABLENAME", PersistenceUtil.getMdTableName(getStructureTable(), descriptorName));
            // The LEFT OUTER JOIN keeps structures that have no descriptor row; their descriptor
            // data reads as null.
            sql.append(" LEFT OUTER JOIN [MDTABLENAME] m ON s.cd_id = m.cd_id");
        }
        if (id != null) {
            sql.append(" WHERE s.cd_id = ?");
        }
        // Rows come back in cd_id order, which is the order the docs of the callers promise.
        sql.append(" ORDER BY s.cd_id");
        try {
            final PreparedStatement stmt = prepare(sql.toString(), parameters);
            if (id != null) {
                stmt.setInt(1, id);
            }
            final ResultSet rs = executeQuery(stmt);
            return new LookAheadIterator<MolIndexEntry>() {
                @Override
                protected MolIndexEntry lookAhead() throws Exception {
                    if (!rs.next()) {
                        return setExhausted();
                    }
                    return readEntry(rs, selected, searchColumn, fpCount, withMd);
                }

                @Override
                public void close() throws PersistenceException {
                    closeQuietly(rs, stmt);
                }
            };
        } catch (SQLException e) {
            throw new PersistenceException("Cannot read the structures of " + getStructureTable(), e);
        }
    }

    private MolIndexEntry readEntry(ResultSet rs, List<String> selected, String searchColumn, int fpCount,
            boolean withMd) throws SQLException, PersistenceException {
        // The entry is keyed by its cd_id, read at the position that ID holds in the selected
        // list.
        MutableMolIndexEntry entry = new MutableMolIndexEntry(rs.getInt(selected.indexOf(ID) + 1));
        int[] fingerprint = new int[fpCount];
        for (int i = 0; i < selected.size(); i++) {
            String column = selected.get(i);
            int index = i + 1;
            if (column.equals(FLAGS)) {
                entry.setFlags(StructureFlagSet.fromString(rs.getString(index)));
            } else if (column.equals(HASH)) {
                entry.setHash(rs.getInt(index));
            } else if (column.equals(searchColumn)) {
                entry.setSearchStructure(DatabaseTools.readBytes(rs, index));
            } else if (column.equals(STRUCTURE)) {
                entry.setOriginalStructure(DatabaseTools.readBytes(rs, index));
            } else if (column.equals(TAUTOMER_HASH)) {
                entry.setTautomerHash(rs.getInt(index));
            } else if (column.equals(TAUTOMER_FRAGMENT_HASH)) {
                entry.setTautomerFragmentHash(PersistenceSupport.getIntArrayFromString(rs.getString(index)));
            } else if (column.equals(SCREEN_DESCRIPTOR)) {
                entry.setScreenDescriptor(Base64Converter.decode(rs.getString(index)));
            } else if (isFingerprintColumn(column)) {
                // The digits after the prefix give a 1-based slot: CD_FP3 goes to fingerprint[2].
                // A number outside 1..fpCount, such as CD_FP0, is skipped.
                int fp = Integer.parseInt(column.substring(FP_PREFIX.length()));
                if (fp >= 1 && fp <= fpCount) {
                    fingerprint[fp - 1] = rs.getInt(index);
                }
            }
        }
        // A fingerprint is set even when the table has no fingerprint columns, built from an empty
        // array.
        entry.setFingerprint(Fingerprints.fromIntArray(fingerprint));
        if (withMd) {
            entry.setMdData(DatabaseTools.readBytes(rs, selected.size() + 1));
        }
        // When row ids are needed, each entry costs an extra query, run while the outer result set
        // is still open.
        if (isRowidNeeded()) {
            entry.setExtraInformation(getExtraInformation(entry.getCdId()));
        }
        return entry;
    }

    private static boolean isFingerprintColumn(String column) {
        // The prefix alone, CD_FP, is not a fingerprint column.
        if (!column.startsWith(FP_PREFIX) || column.length() == FP_PREFIX.length()) {
            return false;
        }
        // For example, CD_FP12 passes this check, while CD_FP1A does not.
        for (int i = FP_PREFIX.length(); i < column.length(); i++) {
            if (!Character.isDigit(column.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static int countFingerprintColumns(Set<String> columns) {
        int count = 0;
        for (String column : columns) {
            if (isFingerprintColumn(column)) {
                // A run of digits too long for an int makes parseInt throw NumberFormatException.
                count = Math.max(count, Integer.parseInt(column.substring(FP_PREFIX.length())));
            }
        }
        return count;
    }

    private static MolIndexEntry firstEntry(CloseableExIterator<MolIndexEntry, PersistenceException> it)
            throws PersistenceException {
        try {
            // Only the first entry is taken, and the iterator is closed in the finally block
            // whether or not reading it fails.
            return it.hasNext() ? it.next() : null;
        } finally {
            it.close();
        }
    }
}
