/*
 * Writes inserts, updates and deletes of structure records to one SQL table and keeps its
 * descriptor tables and cache-update log in step with it. handleRecord dispatches each
 * modification: deletes go through deleteRows, which clears matching descriptor rows before the
 * main rows, while inserts and updates reuse a prepared SqlModificationStatement that
 * closeAndPrepareIfNeeded rebuilds when the modification type, the set of unchanged columns, the
 * batch setting or a failed generated id calls for it. Row ids come from the record itself, from
 * MAX(cd_id)+1 when the table has no auto increment, from a sequence or generator, or from a
 * last-id query after the insert, depending on the dbms type. Field metadata, descriptor lists and
 * collection metadata are read once and kept in fields, and registered cache ids are re-read when
 * the stored cache validity timestamp moves. flush and close push pending statement, descriptor
 * and cache-log writes, and close also releases every held statement.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaData;
import beldetia.jchem.base.storage.impl.StructureCollectionDelete;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.storage.impl.StructureCollectionInsert;
import beldetia.jchem.base.storage.impl.StructureCollectionUpdate;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.Regenerator;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Structure collection stored in an SQL table.
 */
public class SqlStructureCollectionImpl implements StructureCollection {
    /**
     * Sets one row's cd_pre_calculated flag; parameter 1 is the 0/1 flag and parameter 2 the
     * cd_id, as setPreCalculated binds them.
     */
    private static final String UPDATE_PRECALCULATED_SQL =
            "UPDATE [TABLENAME] "
            + "SET cd_pre_calculated = ? "
            + "WHERE cd_id= ?";
    /**
     * Clears the flag on every row of the table; used by resetPreCalculatedValues.
     */
    private static final String UPDATE_ALL_PRECALCULATED_SQL_TO_ZERO = "UPDATE [TABLENAME] SET cd_pre_calculated = 0";
    /**
     * Counts the rows whose flag is 1, for getPrecalculatedRowCount.
     */
    private static final String PRECALCULATED_ROW_COUNT_SQL =
        "SELECT COUNT(*) FROM [TABLENAME] WHERE cd_pre_calculated = 1";

    /**
     * Per-row delete run against each descriptor table, batched by deleteRows with the cd_id as
     * its only parameter.
     */
    private static final String DELETE_FROM_MDTABLES_SQL = "DELETE FROM [TABLENAME] WHERE cd_id=?";
    /**
     * Empties a whole descriptor table when deleteRows gets no where clause.
     */
    private static final String DELETE_ALL_FROM_MDTABLES_SQL = "DELETE FROM [TABLENAME]";

    /** For Postgres, sets the cd_id sequence to the given id. */
    private static final String UPGRADE_POSTGRES_SEQUENCE_SQL = "SELECT setval('[SEQUENCENAME]',[ID])";

    /**
     * Queries that read the id generated by the previous insert, one per dbms type; getLastId
     * picks one by type and keeps it prepared.
     */
    private static final String DERBY_LASTID_SQL = "values IDENTITY_VAL_LOCAL()";
    private static final String HSQLDB_LASTID_SQL = "CALL IDENTITY()";
    private static final String MSSQL_LASTID_SQL = "SELECT @@IDENTITY AS NewID";
    private static final String POSTGRES_LASTID_SQL = "SELECT CURRVAL('[TABLENAME]_cd_id_seq')";
    private static final String DB2_LASTID_SQL = "SELECT IDENTITY_VAL_LOCAL() AS ID FROM [TABLENAME]";
    private static final String MYSQL_LASTID_SQL = "SELECT LAST_INSERT_ID() AS id";

    /**
     * Draws the next generator value; getNextId fills GENIDNAME with GEN_<table>_CD_ID for
     * DatabaseOptions.INTERBASE.
     */
    private static final String NEXT_OF_GENERATOR_SQL = "SELECT gen_id([GENIDNAME], 1) FROM rdb$database";

    /**
     * Draws the next sequence value; getNextId fills SEQUENCENAME with <table>_SQ for
     * DatabaseOptions.ORACLE.
     */
    private static final String NEXT_OF_SEQUENCE_SQL = "SELECT [SEQUENCENAME].NEXTVAL FROM DUAL";

    /**
     * Reads the largest cd_id; used to generate new cd_id values
     * when the table has no auto increment.
     * */
    private static final String READ_MAX_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";

    /**
     * Table name of the structure collection.
     */
    private final String tableName;

    /**
     * Connection handler of the database.
     */
    private final ConnectionHandler ch;

    /**
     * The table is indexed with this table.
     */
    private final String indexedTable;

    /**
     * Field metadata read in the constructor; null when reading it failed, in which case column
     * lists are built from each record's own value keys.
     */
    private CollectionFieldMetaData<SqlCollectionFieldType> cachedCollectionFieldMetaData;

    /**
     * Created on the first getStructureCollectionMetaData call and reused afterwards.
     */
    private StructureCollectionMetaData cachedStructureCollectionMetaData;

    /**
     * Template whose clone getEmptyStructureRecord returns; built with the field metadata when it
     * could be read.
     */
    private StructureRecord cachedEmptyStructureRecord;

    /**
     * False after construction and after close; the first handleRecord call in that state always
     * fetches the row id, then sets it true.
     */
    private boolean initialized;

    /**
     * DatabaseOptions dbms type constant of the repository, fixed at construction and used to pick
     * id, delete and batching behaviour.
     */
    private final int dbms;

    /**
     * One descriptor writer per descriptor, indexed like the descriptor name list; grown and
     * filled lazily in handleRecord, nulled by close and on a batch mode change.
     */
    private StructureCollectionMdData[] structureCollectionMdData;

    /**
     * True when the database options report auto increment; when false, inserts without an id get
     * MAX(cd_id)+1.
     */
    private final boolean isAutoIncrementProperty;

    /**
     * Names of fields marked unchanged in the current record, rebuilt for every insert or update
     * and handed to the statement builder.
     */
    private List<String> unChangedColumnList;

    /**
     * Copy of unChangedColumnList taken at the previous prepare check; a difference forces a new
     * statement.
     */
    private List<String> lastUnChangedColumnList;

    /**
     * Prepared insert or update statement, reused for consecutive records of the same type and
     * column shape.
     */
    private SqlModificationStatement sqlModificationStatement;

    /**
     * Type of the modification the statement was last prepared for; a change flushes pending
     * writes and rebuilds the statement.
     */
    private StructureCollectionModificationType lastModificationType;

    /**
     * Highest cd_id known here; re-read from the table whenever a generated-id insert prepares a
     * statement, and incremented after each successful generated-id insert.
     */
    private long maxId;

    /**
     * When set, its configuration supplies the field metadata, updates are built with the insert
     * statement builder, and updated rows are marked pre-calculated.
     */
    private final String tempTableToWrite;

    /**
     * Logging flag of the last prepared modification; flush writes the cache-update log only while
     * it is true.
     */
    private boolean loggingEnabled;

    /**
     * When true, descriptor tables are not written and DatabaseOptions.INTERBASE inserts do not
     * draw a generator value.
     */
    private final boolean regenerateMode;

    /**
     * Id query shared by getNextId and getLastId, prepared on first use and closed by close.
     */
    private PreparedStatement lastIdPrepStmt;

    /**
     * Cache validity timestamp seen at the last refresh of registeredCaches; null until the first
     * refresh.
     */
    private String cacheTimestamp;

    /**
     * Cache ids found at the last refresh; the cache-update holder reads them through
     * cacheProvider.
     */
    private List<String> registeredCaches = new ArrayList<String>();

    /**
     * Stores cache-update log entries for inserts, updates and deletes of this table.
     */
    private final CacheUpdateRecordHolder cacheUpdateRecordHolder;

    /**
     * Gives the holder access to this instance's cache state: getNewCaches refreshes it through
     * prepareStoring.
     */
    private final CacheUpdateRecordHolder.CacheProvider cacheProvider;

    /**
     * Descriptors flagged update-on-insert, filled by cacheDescriptors.
     */
    private List<String> cachedInsertDescriptorTableNames;

    /**
     * Every descriptor name, all of which are written on update.
     */
    private List<String> cachedUpdateDescriptorTableNames;

    /**
     * Descriptor type per descriptor name.
     */
    private Map<String, String> cachedDescriptorTypes;

    /**
     * Descriptor settings per descriptor name.
     */
    private Map<String, String> cachedDescriptorSettings;

    /** true once the descriptors have been cached */
    private boolean descriptorsCached;

    /**
     * Whether the modification statement and new descriptor writers are built in batch mode; only
     * ever true for DatabaseOptions.ORACLE.
     */
    private boolean batchAllowed;

    /**
     * Raised when batchAllowed flips; the next prepare rebuilds the statement and discards
     * descriptor writers, then clears it.
     */
    private boolean batchAllowedChanged;

    /**
     * Builds a collection with no temp table and outside regenerate mode.
     */
    public SqlStructureCollectionImpl(ConnectionHandler ch, String tableName, String indexedTable, String indexedColumn)
            throws PersistenceException {
        this(ch, tableName, indexedTable, indexedColumn, null, false);
    }

    /**
     * Reads table configuration, collection metadata, the cache holder and database options
     * eagerly; SQL failures surface as PersistenceException, while a failure to read field
     * metadata only leaves it null.
     */
    public SqlStructureCollectionImpl(ConnectionHandler ch, String tableName, String indexedTable, String indexedColumn,
                                      String tempTableName, boolean regenerateMode) throws PersistenceException {
        try {
            this.ch = ch;
            this.tempTableToWrite = tempTableName;
            // The name resolved through the physical configuration, not the argument, becomes
            // tableName and is used in all later SQL.
            this.tableName = getCollectionPhysicalConfiguration(tableName).getNameWithSchema(false);
            // falls back to an empty record without field metadata when it cannot be read
            String configTableName = (tempTableName != null) ? tempTableName : tableName;
            try {
                SqlCollectionPhysicalConfiguration collectionPhysicalConfiguration = getCollectionPhysicalConfiguration(configTableName);
                this.cachedCollectionFieldMetaData = collectionPhysicalConfiguration.getCollectionFieldMetaData();
                // Records made from this template carry the field metadata, so
                // getEmptyStructureRecord returns records that know the columns.
                this.cachedEmptyStructureRecord = new StructureRecordImpl(this.cachedCollectionFieldMetaData);
            } catch (Exception e) {
                this.cachedCollectionFieldMetaData = null;
                this.cachedEmptyStructureRecord = new StructureRecordImpl();
            }
            this.indexedTable = indexedTable;
            this.initialized = false;
            this.regenerateMode = regenerateMode;
            // This first getStructureCollectionMetaData call fills the metadata cache; the dbms
            // type, repository UUID and cache updater type all come from it.
            dbms = ((SqlStructureRepositoryMetaData) getStructureCollectionMetaData().getRepositoryMetaData()).getDbmsType();
            String repoUUID = getStructureCollectionMetaData().getRepositoryMetaData().getRepositoryUUID();
            CacheUpdaterType cacheUpdaterType = getStructureCollectionMetaData().getCacheUpdaterType();
            // The holder's kind follows the collection's cache updater type as mapped by
            // getTypeOnMaster, and it writes for this table and repository.
            cacheUpdateRecordHolder = CacheUpdaterType.getTypeOnMaster(cacheUpdaterType)
                    .createCacheUpdateRecordHolder(ch, this.tableName, repoUUID);
            // getNewCaches returns cache ids added since the previous refresh, or null when no
            // refresh was due or on the very first one; getAllRegisteredCaches returns the current
            // list itself.
            cacheProvider = new CacheUpdateRecordHolder.CacheProvider() {
                @Override
                public List<String> getNewCaches() throws PersistenceException {
                    try {
                        return prepareStoring();
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                }

                @Override
                public List<String> getAllRegisteredCaches() {
                    return registeredCaches;
                }
            };
            // Read once here; decides whether handleRecord generates ids from MAX(cd_id).
            isAutoIncrementProperty = DatabaseOptions.getFromDatabase(ch).isAutoIncrementProperty;
            this.descriptorsCached = false;
            this.batchAllowed = false;
            this.batchAllowedChanged = false;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Builds a collection with no indexed table, so cartridge mode is off.
     */
    public SqlStructureCollectionImpl(ConnectionHandler ch, String tableName)
            throws PersistenceException {
        this(ch, tableName, null, null);
    }

    /**
     * Cartridge mode is on exactly when an indexed table was given.
     */
    private boolean isCartridgeMode() {
        return indexedTable != null;
    }

    /**
     * Applies one modification: DELETE and DELETEMULTIPLE go to deleteRows, while INSERT and
     * UPDATE are written through the reused prepared statement, then big LOBs and descriptor rows
     * follow using the row id, and a cache-update log entry is stored when logging is on. Any
     * failure other than PersistenceException is wrapped in one.
     */
    @Override
    public void handleRecord(StructureCollectionModification structureRecordModification) throws PersistenceException {
        try {
            boolean returnLastId = false;
            // The first record after construction or close always fetches its id.
            if (!this.initialized) {
                returnLastId = true;
                this.initialized = true;
            }
            if (structureRecordModification.getModificationType() == StructureCollectionModificationType.DELETE) {
                try {
                    Long id = ((StructureCollectionDelete) structureRecordModification).getId();
                    // The id is both the single-row delete key and the id of the logged delete.
                    String where = "WHERE cd_id = " + id;
                    deleteRows(where, true, id, structureRecordModification.isLoggingEnabled());
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            } else if (structureRecordModification.getModificationType() == StructureCollectionModificationType.DELETEMULTIPLE) {
                try {
                    String condition = ((StructureCollectionDeleteMultiple) structureRecordModification).getCondition();
                    // The condition is appended after the table name as given, so it must be a
                    // full WHERE clause; null deletes every row.
                    deleteRows(condition, false, 0, structureRecordModification.isLoggingEnabled());
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            } else {
                // DatabaseOptions.COMPOSITE still accepts deletes, but inserts and updates are
                // rejected here.
                if ((dbms == DatabaseOptions.COMPOSITE)) {
                    throw new IllegalArgumentException("JChem does not support DDL and DML commands " +
                            "for Composite Databases.");
                }
                StructureRecord structureRecord;
                List<String> descriptorNames;
                if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                    structureRecord = ((StructureCollectionInsert) structureRecordModification).getStructureRecord();
                    // Inserts write only descriptors flagged update-on-insert; updates write all
                    // of them.
                    descriptorNames = getDescriptorNames(true);
                    returnLastId = returnLastId || ((StructureCollectionInsert) structureRecordModification).isReturnId();
                } else if (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                    structureRecord = ((StructureCollectionUpdate) structureRecordModification).getStructureRecord();
                    descriptorNames = getDescriptorNames(false);
                } else {
                    throw new PersistenceException(new IllegalArgumentException("Unknown structure modification type"));
                }

                int descriptorCount = (descriptorNames == null ? 0 : descriptorNames.size());
                // Descriptor rows are keyed by the main row's id, so an insert with descriptors
                // must fetch it.
                if (!returnLastId && structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && descriptorCount > 0) {
                    returnLastId = true;
                }
                // The cache holder may also need the id to log the insert.
                if (!returnLastId && cacheUpdateRecordHolder.needsReturnIdOnInsert()) {
                    returnLastId = true;
                }

                // Rebuilt per record; fieldListChanged compares it with the previous one to decide
                // whether the statement must be rebuilt.
                unChangedColumnList = new ArrayList<String>();
                CollectionFieldMetaData<SqlCollectionFieldType> collectionFieldMetaData = getCollectionFieldMetaData();
                if (collectionFieldMetaData != null) {
                    for (CollectionFieldType cft : collectionFieldMetaData.getFieldList()) {
                        if (structureRecord.isUnchanged(cft.getName())) {
                            unChangedColumnList.add(cft.getName());
                        }
                    }
                } else {
                    // Without metadata, the record's own value keys are used as the field list.
                    for (String fieldName : structureRecord.getValues().keySet()) {
                        if (structureRecord.isUnchanged(fieldName)) {
                            unChangedColumnList.add(fieldName);
                        }
                    }
                }
                SqlModificationValues sqlModificationValues = SqlModificationCreator
                        .getModificationValues(structureRecord);

                // When hasBigLobs reports large values, updateBigLOBs writes them after the
                // statement using the row id, so the id must be known.
                if (collectionFieldMetaData != null && SqlModificationStatement.hasBigLobs(
                        SqlModificationCreator.getDbParameters(dbms, ch),
                        collectionFieldMetaData.getFieldList(), sqlModificationValues,
                        (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE))) {
                    returnLastId = true;
                }
                boolean prevCommitUpdated = false;
                boolean prevCommit = true;
                boolean spoiledMax = false;
                Connection con = this.ch.getConnection();
                // For DatabaseOptions.DB2 an insert that must read its id runs with auto-commit
                // off; the finally block commits if auto-commit was on before and restores the old
                // setting.
                if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT
                        && returnLastId && dbms == DatabaseOptions.DB2) {
                    prevCommitUpdated = true;
                    prevCommit = con.getAutoCommit();
                    con.setAutoCommit(false);
                }

                try {
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT
                            && structureRecord.getId() == null
                            && !isAutoIncrementProperty) {
                        // no auto increment: the cd_id is generated from MAX(cd_id);
                        // on a failed insert the max is re-read and the insert retried

                        int maxTest = 10;
                        // Runs once, and repeats only after a failed execute, up to maxTest
                        // attempts, rethrowing the last failure. Example: with maxId 41 the record
                        // gets 42; if that execute fails, the next pass re-prepares, re-reads
                        // MAX(cd_id), say 42, and tries 43.
                        for (int i = 0; (i == 0 || (spoiledMax && i < maxTest)); i++) {
                            structureRecord.setId(0L);
                            // cd_id must be written, so it leaves the unchanged list before the
                            // statement is prepared.
                            unChangedColumnList.remove("cd_id".toUpperCase());

                            // A failed attempt forces a rebuild, which also re-reads maxId from
                            // the table.
                            closeAndPrepareIfNeeded(spoiledMax, structureRecordModification);
                            // The real id is set after preparing, since preparing may refresh
                            // maxId.
                            structureRecord.setId(maxId + 1);

                            sqlModificationStatement.setValues(sqlModificationValues);
                            try {
                                sqlModificationStatement.execute();
                                spoiledMax = false;
                            } catch (SQLException e) {
                                if (i == maxTest - 1) {
                                    throw e;
                                }
                                spoiledMax = true;
                            }
                        }
                        // maxId advances only after a successful execute, matching the id just
                        // written.
                        maxId++;
                    } else if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT
                            && structureRecord.getId() == null
                            && (((dbms == DatabaseOptions.ORACLE) && returnLastId && isAutoIncrementProperty) || ((dbms == DatabaseOptions.INTERBASE) && !regenerateMode))) {

                        // For DatabaseOptions.ORACLE when the id is wanted, or
                        // DatabaseOptions.INTERBASE outside regenerate mode, the id is drawn from
                        // the sequence or generator before the insert.
                        structureRecord.setId(getNextId(dbms));
                        unChangedColumnList.remove("cd_id".toUpperCase());
                        closeAndPrepareIfNeeded(false, structureRecordModification);
                        sqlModificationStatement.setValues(sqlModificationValues);
                        sqlModificationStatement.execute();
                    } else {
                        closeAndPrepareIfNeeded(false, structureRecordModification);
                        sqlModificationStatement.setValues(sqlModificationValues);
                        sqlModificationStatement.execute();
                        // After an insert with an explicit id, the cd_id sequence is set to that
                        // id so that later generated ids come after it.
                        if ((dbms == DatabaseOptions.POSTGRESQL) && structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT
                                && structureRecord.getId() != null) {
                            updatePostgresSequence(structureRecord.getId());
                        }
                    }
                    // Types that assign the id during the insert read it back afterwards; an id
                    // already on the record is kept.
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && returnLastId
                            && ((structureRecord.getId() == null && (dbms == DatabaseOptions.MYSQL || dbms == DatabaseOptions.DB2 || dbms == DatabaseOptions.POSTGRESQL
                                    || dbms == DatabaseOptions.MSSQLSERVER || dbms == DatabaseOptions.HSQLDB || dbms == DatabaseOptions.DERBY)))) {
                        structureRecord.setId(getLastId(dbms));
                    }
                    // An insert whose id is still null, such as one on a type without a last-id
                    // query, continues with id 0.
                    long lastId = structureRecord.getId() == null ? 0L: structureRecord.getId();

                    if (structureRecordModification.getModificationType() ==
                            StructureCollectionModificationType.UPDATE &&
                            (tempTableToWrite != null)) {
                        // Updates written to a temp table mark the same row in the main table as
                        // pre-calculated.
                        setPreCalculated(structureRecord.getId(), true);
                    }
                    // Done before descriptor writes, using the id resolved above.
                    sqlModificationStatement.updateBigLOBs(lastId);

                    // The writer array grows to the descriptor count, keeping existing writers in
                    // their slots.
                    if ((descriptorCount > 0) && !regenerateMode) {
                        if (structureCollectionMdData == null) {
                            structureCollectionMdData = new StructureCollectionMdData[descriptorCount];
                        } else if (structureCollectionMdData.length < descriptorCount) {
                            StructureCollectionMdData[] oldStructureCollectionMdData = structureCollectionMdData;
                            structureCollectionMdData = new StructureCollectionMdData[descriptorCount];
                            System.arraycopy(oldStructureCollectionMdData, 0, structureCollectionMdData, 0,
                                    oldStructureCollectionMdData.length);
                        }
                        for (int i = 0; i < descriptorCount; i++) {
                            if (structureCollectionMdData[i] == null) {
                                // Each missing writer targets the descriptor's md table and takes
                                // the batch mode current at creation.
                                structureCollectionMdData[i] = new SqlStructureCollectionMdData(
                                        this.ch.getConnection(),
                                        MDTableHandler.getMDTableName(tableName, descriptorNames.get(i)),
                                        (dbms == DatabaseOptions.ORACLE), batchAllowed);
                            }
                            if (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                                // Descriptor rows are keyed by the id narrowed to int.
                                structureCollectionMdData[i].updateMdData(
                                        (Long.valueOf(lastId)).intValue(),
                                        structureRecord.getMarkushDescriptor(i));
                            } else {
                                structureCollectionMdData[i].insertMdData(
                                        (Long.valueOf(lastId)).intValue(),
                                        structureRecord.getMarkushDescriptor(i));
                            }
                        }
                    }
                } finally {
                    if (prevCommitUpdated) {
                        if (prevCommit) {
                            con.commit();
                        }
                        con.setAutoCommit(prevCommit);
                    }
                }
                // Cache log entries are stored only after the row, LOBs and descriptors are
                // written, and only when the modification asks for logging.
                if (structureRecordModification.isLoggingEnabled()) {
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                        cacheUpdateRecordHolder.storeInsert(structureRecord, cacheProvider);
                    }
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                        cacheUpdateRecordHolder.storeUpdate(structureRecord, cacheProvider);
                    }
                }
            }
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }


    /**
     * @return The name of the structure collection table.
     */
    @Override
    public String getName() {
        return tableName;
    }

    /**
     * Created on the first call and reused; the constructor makes that first call.
     */
    @Override
    public StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException {
        if (cachedStructureCollectionMetaData == null) {
            cachedStructureCollectionMetaData = new SqlStructureCollectionMetaData(ch, isCartridgeMode(), tableName);
        }
        return cachedStructureCollectionMetaData;
    }

    /**
     * Each call builds a new configuration reader on the handler's connection.
     */
    private SqlCollectionPhysicalConfiguration
    getCollectionPhysicalConfiguration(String tableName) throws PersistenceException {
        return new SqlCollectionPhysicalConfiguration(this.ch.getConnection(), tableName);
    }

    /**
     * Flushes pending writes first, then closes the statement, the id query, the cache holder and
     * each descriptor writer, nulling them so the next handleRecord prepares afresh. Resetting
     * initialized makes the next record fetch its id again.
     */
    @Override
    public void close() throws PersistenceException {
        this.initialized = false;
        flush();
        try {
            if (sqlModificationStatement != null) {
                sqlModificationStatement.close();
                sqlModificationStatement = null;
            }
            if (lastIdPrepStmt != null) {
                lastIdPrepStmt.close();
                lastIdPrepStmt = null;
            }
            cacheUpdateRecordHolder.close();
            if (structureCollectionMdData != null) {
                for (int i = 0; i < structureCollectionMdData.length; i++) {
                    if (structureCollectionMdData[i] != null) {
                        structureCollectionMdData[i].close();
                        structureCollectionMdData[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Flushes the collection.
     * @throws PersistenceException
     */
    @Override
    public void flush() throws PersistenceException {
        // With no prepared statement nothing has been written here, so descriptor writers and the
        // cache log are left as they are.
        if (sqlModificationStatement != null) {
            try {
                sqlModificationStatement.flush();
                if (structureCollectionMdData != null) {
                    for (int i = 0; i < structureCollectionMdData.length; i++) {
                        if (structureCollectionMdData[i] != null) {
                            structureCollectionMdData[i].flush();
                        }
                    }
                }
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
            // The cache log is flushed only when the last prepared modification had logging on.
            if (loggingEnabled) {
                cacheUpdateRecordHolder.flush(cacheProvider);
            }
        }
    }

    /**
     * Reports whether the unchanged-column list differs from the one seen at the previous call,
     * then stores a copy of the current one. The first call reports no change, because there is no
     * previous list to compare.
     */
    private boolean fieldListChanged() {
        boolean change = false;
        if (lastUnChangedColumnList != null && !lastUnChangedColumnList.equals(unChangedColumnList)) {
            change = true;
        }
        lastUnChangedColumnList = new ArrayList<String>();
        lastUnChangedColumnList.addAll(unChangedColumnList);
        return change;
    }

    /**
     * Decides whether the statement must be rebuilt (first use, failed generated id, new column
     * shape, new type or batch mode change), flushes pending writes when the type or logging mode
     * changes, and re-reads MAX(cd_id) for generated-id inserts before preparing. fieldListChanged
     * runs on every call so its stored list stays current.
     */
    private void closeAndPrepareIfNeeded(boolean spoiledMax,
                                         StructureCollectionModification structureRecordModification) throws Exception{
        boolean pstmtNeeded = false;
        if (fieldListChanged()) {
            pstmtNeeded = true;
        }
        if (sqlModificationStatement == null || spoiledMax) {
            pstmtNeeded = true;
        }
        if (lastModificationType != structureRecordModification.getModificationType()) {
            pstmtNeeded = true;
        }
        if (batchAllowedChanged) {
            pstmtNeeded = true;
        }
        
        // Pending writes from the previous type or logging mode are flushed before switching, so
        // they are logged under their own setting.
        if(lastModificationType != structureRecordModification.getModificationType() ||
           loggingEnabled != structureRecordModification.isLoggingEnabled()) {
           flush();
        }
        loggingEnabled    = structureRecordModification.isLoggingEnabled();

        lastModificationType = structureRecordModification.getModificationType();	
        
        // The old statement is closed before a replacement is built.
        if (sqlModificationStatement != null && pstmtNeeded) {
            sqlModificationStatement.close();
        }

        if (batchAllowedChanged && structureCollectionMdData != null) {
            // closing descriptor PS between batched and unbatched
            for (int i = 0; i < structureCollectionMdData.length; i++) {
                if (structureCollectionMdData[i] !=  null) {
                    structureCollectionMdData[i].close();
                    structureCollectionMdData[i] = null;
                }
            }
        }

        // Example: the first insert into a table whose MAX(cd_id) is 41 prepares a statement and
        // sets maxId to 41, so the record gets 42.
        if (!isAutoIncrementProperty && (structureRecordModification.getModificationType() ==
                StructureCollectionModificationType.INSERT && (pstmtNeeded || spoiledMax))) {
            maxId = readMax();
        }

        if (pstmtNeeded) {
            List<SqlCollectionFieldType> fieldList = null;
            if (getCollectionFieldMetaData() != null) {
                fieldList = getCollectionFieldMetaData().getFieldList();
            }

            // Updates to the main table use the update builder; updates to a temp table and every
            // insert use the insert builder.
            if (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE
                    && tempTableToWrite == null) {
                sqlModificationStatement = SqlModificationCreator.getModificationStatementForUpdate(this.ch, dbms, tableName,
                        tempTableToWrite, fieldList, unChangedColumnList, batchAllowed);
            } else {
                sqlModificationStatement = SqlModificationCreator.getModificationStatementForInsert(this.ch, dbms, tableName,
                        tempTableToWrite, fieldList, unChangedColumnList, batchAllowed);
            }
        }
        // Cleared only after the rebuild, so a batch mode change is acted on exactly once.
        batchAllowedChanged = false;
    }

    /**
     * Returns MAX(cd_id) as an int; on an empty table the SQL NULL reads as 0 through getInt, so
     * the first generated id is 1.
     */
    private int readMax() throws SQLException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.ch.getConnection(), READ_MAX_SQL, tableName);
                ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Prepares the sequence or generator query once and reuses it; other dbms types get 0, and a
     * query with no row also yields 0.
     */
    private long getNextId(int dbms) throws SQLException {
        if (lastIdPrepStmt == null) {
            String sql = null;
            Map<String, String> parameters = new HashMap<String, String>();
            if (dbms == DatabaseOptions.ORACLE) {
                parameters.put("SEQUENCENAME", tableName + "_SQ");
                sql = NEXT_OF_SEQUENCE_SQL;
            } else if (dbms == DatabaseOptions.INTERBASE) {
                parameters.put("GENIDNAME", "GEN_" + tableName + "_CD_ID");
                sql = NEXT_OF_GENERATOR_SQL;
            } else {
                return 0L;
            }
            lastIdPrepStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.ch.getConnection(), sql, parameters);
        }
        int nextVal = 0;
        try (ResultSet rs = lastIdPrepStmt.executeQuery()) {
            if (rs.next()) {
                nextVal = rs.getInt(1);
            }
        }
        return nextVal;
    }

    // for postgres only
    private void updatePostgresSequence(long id) throws SQLException {
        // Builds the setval call with the sequence name <table>_cd_id_seq and the id as text.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("SEQUENCENAME", tableName + "_cd_id_seq");
        parameters.put("ID", String.valueOf(id));
        SqlInjectionSafe.INSTANCE.runStatementSqlInjectionSafe(
                this.ch.getConnection(), UPGRADE_POSTGRES_SEQUENCE_SQL, parameters);
    }

    /**
     * Stores 1 or 0 in cd_pre_calculated for the row with the given cd_id; when no row matches,
     * nothing changes.
     */
    @Override
    public void setPreCalculated(long id, boolean value) throws PersistenceException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.ch.getConnection(), UPDATE_PRECALCULATED_SQL, tableName);){
            stmt.setInt(1, value ? 1: 0);
            stmt.setLong(2, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Sets the flag to 0 on every row of the table.
     */
    @Override
    public void resetPreCalculatedValues() throws PersistenceException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.ch.getConnection(), UPDATE_ALL_PRECALCULATED_SQL_TO_ZERO, tableName);){
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Reads the id generated by the last insert, for the database types that support it.
     */
    private long getLastId(int dbms) throws SQLException {
        // Prepares the dbms-specific last-id query once; types without one return 0 without
        // querying.
        if (lastIdPrepStmt == null) {
            String sql = null;
            if (dbms == DatabaseOptions.DERBY) {
                sql = DERBY_LASTID_SQL;
            } else if (dbms == DatabaseOptions.HSQLDB) {
                sql = HSQLDB_LASTID_SQL;
            } else if (dbms == DatabaseOptions.MSSQLSERVER) {
                sql = MSSQL_LASTID_SQL;
            } else if (dbms == DatabaseOptions.POSTGRESQL) {
                sql = POSTGRES_LASTID_SQL;
            } else if (dbms == DatabaseOptions.DB2) {
                sql = DB2_LASTID_SQL;
            } else if (dbms == DatabaseOptions.MYSQL) {
                sql = MYSQL_LASTID_SQL;
            } else {
                return 0;
            }
            lastIdPrepStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.ch.getConnection(), sql, tableName);
        }
        long id = 0L;
        // The id is read as an int and widened to long; 0 when the query returns no row.
        try (ResultSet rs = lastIdPrepStmt.executeQuery()) {
            if (rs.next()) {
                id = rs.getInt(1);
            }
        }
        return id;
    }

    /**
     * Re-reads registeredCaches when no refresh has happened yet or the stored cache validity
     * timestamp has moved, and returns the ids added since the previous refresh, or null on the
     * first refresh and when nothing changed. Example: registered [A,B], a timestamp change and a
     * new list [A,B,C] return [C] and store [A,B,C].
     */
    private List<String> prepareStoring() throws SQLException, PersistenceException {
        String dbTimestamp = getStructureCollectionMetaData().getCacheValidityTimestamp();
        List<String> newCaches = null;
        if (cacheTimestamp == null || (!"".equals(cacheTimestamp) && !(cacheTimestamp.equals(dbTimestamp)))) {
            List<String> modifiedCacheList = getRegisteredCaches();
            if (cacheTimestamp != null) {
                newCaches = getNewElements(registeredCaches, modifiedCacheList);
            }
            cacheTimestamp = dbTimestamp;
            registeredCaches = modifiedCacheList;
        }
        return newCaches;
    }

    private List<String> getRegisteredCaches() throws SQLException {
        // Reads the current cache ids from the database on each call.
        CacheRegistrationUtil cru = new CacheRegistrationUtil(ch);
        return cru.getRegisteredCacheIDs();
    }

    /**
    * Returns the cache ids of newCaches that are not contained in oldCaches.
    */
    private List<String> getNewElements(List<String> oldCaches, List<String> newCaches) {
        // Keeps the order of newCaches, and a duplicate in newCaches is kept too.
        List<String> ret = new ArrayList<String>();
        for (String newCache : newCaches) {
            if (!oldCaches.contains(newCache)) {
                ret.add(newCache);
            }
        }
        return ret;
    }

    /**
     * Deletes descriptor rows for the matching ids, then the main rows, then logs the delete;
     * except on DatabaseOptions.POSTGRESQL, auto-commit is switched off so all of it commits
     * together. On SQLException the work is rolled back when this method switched auto-commit off,
     * and the exception is rethrown.
     */
    private void deleteRows(String where, boolean singleRow, long id, boolean isLoggingEnabled) throws SQLException {
        Connection con = this.ch.getConnection();
        String whereStatement = where;
        if (whereStatement == null) {
            whereStatement = "";
        }
        boolean toCommit = false;
        try {
            toCommit = con.getAutoCommit();
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                con.setAutoCommit(false);
            }
        } catch (SQLException e) {
            // ignored
        }
        try {
            MDTableHandler mdth = new MDTableHandler(ch, tableName);
            String[] mdTables = mdth.getMDTables();
            // When DatabaseOptions.usesForeignKey is true for the dbms, descriptor tables are not
            // touched here.
            boolean byForeignKey = DatabaseOptions.usesForeignKey(dbms);
            if (mdTables.length > 0 && !byForeignKey) {
                if (whereStatement.length() > 0) {
                    // Matching ids are selected first, because descriptor rows are deleted by
                    // cd_id.
                    try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, "SELECT cd_id FROM [TABLENAME] " + whereStatement, tableName);
                            ResultSet rs = stmt.executeQuery()) {
                        PreparedStatement[] ps = new PreparedStatement[mdTables.length];
                        for (int x = 0; x < mdTables.length; x++) {
                            ps[x] = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_FROM_MDTABLES_SQL, mdTables[x]);
                        }
                        int deleteId;
                        int batchSize = 0;
                        while (rs.next()) {
                            deleteId = rs.getInt(1);
                            for (int x = 0; x < ps.length; x++) {
                                ps[x].setInt(1, deleteId);
                                ps[x].addBatch();
                                // One counter serves every statement and counts each addBatch
                                // across descriptor tables. Example: with 3 tables and 10 ids, the
                                // 30th add comes on the third table, so only that statement is
                                // executed at that point.
                                if (++batchSize >= 30) {
                                    ps[x].executeBatch();
                                    ps[x].clearBatch();
                                    batchSize = 0;
                                }
                            }
                        }
                        // the batch counter is shared, so every statement may still hold pending deletes
                        for (int x = 0; x < ps.length; x++) {
                            ps[x].executeBatch();
                            ps[x].clearBatch();
                            ps[x].close();
                        }
                    }
                } else {
                    for (int x = 0; x < mdTables.length; x++) {
                        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_ALL_FROM_MDTABLES_SQL, mdTables[x])) {
                            stmt.execute();
                        }
                    }

                }
            }
            // Main rows go after descriptor rows, using the same where clause.
            String sql = "DELETE FROM [TABLENAME] " + whereStatement;
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, tableName)) {
                stmt.execute();
            }
            if (isLoggingEnabled) {
                try {
                    // Refreshes the registered caches before logging, so the entry is stored for
                    // the current cache list.
                    cacheProvider.getNewCaches();
                    if (singleRow) {
                        cacheUpdateRecordHolder.storeDelete(id, cacheProvider.getAllRegisteredCaches());
                    } else {
                        cacheUpdateRecordHolder.storeMultipleDeletes(cacheProvider.getAllRegisteredCaches());
                    }
                } catch (PersistenceException e) {
                    APIEvolutionSupport.throwSQLException(e);
                }
            }

            // Commits only when this method switched auto-commit off, then restores it to on.
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                con.commit();
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    // ignored
                }
            }
        } catch (SQLException e) {
            // Rolls back only work this method put into a transaction.
            if (toCommit && dbms != DatabaseOptions.POSTGRESQL) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException e1) {
                    // ignored
                }
            }
            throw e;
        }
    }

    @Override
    public StructureRecord getEmptyStructureRecord() throws PersistenceException {
        // Returns a clone of the template built in the constructor.
        return cachedEmptyStructureRecord.clone();
    }

    private int getThreads() throws SQLException, PersistenceException {
        // Returns 1 for DatabaseOptions.ACCESS and 0 otherwise; the value is Regenerator's thread
        // setting.
        int threads = 0;
        if (dbms == DatabaseOptions.ACCESS) {
            threads = 1;
        }
        return threads;
    }

    /**
     * Runs a Regenerator over the table and reports its success flag; the boolean before
     * regenerationMode is true exactly when chemTermColCfg is given. Any failure is wrapped in
     * PersistenceException.
     */
    @Override
    public boolean recalculateCollection(boolean changeStandardization,
                                         String standardizerConfig,
                                         Map<String, String> chemTermColCfg,
                                         Boolean tautomerDuplicateFiltering,
                                         ProgressWriter pw, int regenerationMode) throws PersistenceException {
        try {
            final Regenerator regen
                = new Regenerator(ch, tableName,
                                  changeStandardization,
                                  standardizerConfig,
                                  chemTermColCfg,
                                  tautomerDuplicateFiltering,
                                  pw, getThreads(),
                                  chemTermColCfg != null, regenerationMode);
            regen.run();

            return regen.isRegenerationSuccessful();
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
    * Gets the total number of rows where the cd_pre_calculated column is 1.
    */
    @Override
    public int getPrecalculatedRowCount() throws PersistenceException {
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                this.ch.getConnection(), PRECALCULATED_ROW_COUNT_SQL, tableName);
            ResultSet rs = stmt.executeQuery()) {
            // COUNT(*) yields one row even when no row matches, giving 0.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                // if table exists, this line never executes.
                return 0;
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the metadata read in the constructor, which may be null.
     */
    private CollectionFieldMetaData<SqlCollectionFieldType> getCollectionFieldMetaData() throws PersistenceException {
        return cachedCollectionFieldMetaData;
    }

    /**
     * Loads descriptor info on first use, then returns the cached insert or update list itself, so
     * a change made by a caller shows in later calls.
     */
    @Override
    public synchronized List<String> getDescriptorNames(boolean forInsert) throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        if (forInsert) {
            return cachedInsertDescriptorTableNames;
        } else {
            return cachedUpdateDescriptorTableNames;
        }
    }

    /**
     * Returns the cached name-to-type map, loading it on first use.
     */
    @Override
    public Map<String, String> getDescriptorTypes() throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return cachedDescriptorTypes;
    }

    /**
     * Returns the cached name-to-settings map, loading it on first use.
     */
    @Override
    public Map<String, String> getDescriptorSettings() throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return cachedDescriptorSettings;
    }

    /**
     * Reads descriptor names, types and settings once under the instance lock; later calls return
     * at once. If reading fails the flag stays false, so the next call retries.
     */
    private synchronized void cacheDescriptors() throws SQLException {
        if (!descriptorsCached) {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, tableName, isCartridgeMode());

            String[] descriptorNames = mdTableHandler.getMolecularDescriptors();
            cachedInsertDescriptorTableNames = new ArrayList<String>(descriptorNames.length);
            cachedUpdateDescriptorTableNames = new ArrayList<String>(descriptorNames.length);
            cachedDescriptorTypes = new HashMap<String, String>(descriptorNames.length);
            cachedDescriptorSettings = new HashMap<String, String>(descriptorNames.length);
            for (int x = 0; x < descriptorNames.length; x++) {
                String name = descriptorNames[x];
                // Only descriptors flagged update-on-insert join the insert list, while the update
                // list takes every descriptor.
                if (mdTableHandler.getMDUpdateOnInsert(name)) {
                    cachedInsertDescriptorTableNames.add(name);
                }
                cachedUpdateDescriptorTableNames.add(name);
                cachedDescriptorTypes.put(name, mdTableHandler.getMDType(name));
                cachedDescriptorSettings.put(name, mdTableHandler.getMDSettings(name));
            }
        }
        descriptorsCached = true;
    }

    /** Useful for batch update of mdtables; only enabled for dbms type 1.
     *  Call flush for real data writing.
     */
    @Override
    public void setBatchAllowed(boolean batchAllowed) {
        // Batching is kept only for DatabaseOptions.ORACLE; any other type stays false. A real
        // change raises batchAllowedChanged, so the next prepare rebuilds the statement and drops
        // descriptor writers. Example: on a non-ORACLE type, setBatchAllowed(true) leaves
        // batchAllowed false and raises no change.
        boolean newBatchAllowed;
        if (batchAllowed && dbms != DatabaseOptions.ORACLE) {
            newBatchAllowed = false;
        } else {
            newBatchAllowed = batchAllowed;
        }
        if (newBatchAllowed != this.batchAllowed) {
            batchAllowedChanged = true;
            this.batchAllowed = newBatchAllowed;
        }
    }
}
