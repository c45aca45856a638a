package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.TableVersion;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import com.beldetia.version.VersionInfo;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the information about a (part of a) table.
 */
public class TableInfo implements PersistenceConstants {

    private static final Log log = LogFactory.getLog(TableInfo.class);

    public static final int IMPORT = 0;
    public static final int EXPORT = 1;
    public static final int DELETE = 2;
    public static final int REGENERATE = 3;
    public static final int OPTIONS = 4;

    public static final int DEFAULT_SMILES_LENGTH = 1000;
    public static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;
    public static final int MAX_SUFFIX_LENGTH = 4;
    public static final int MAX_ORACLE_NAME_LENGTH = 30;
    public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;
    public static final int UPDATE_INFO_LENGTH = 120;

    public static final String EMPTY_STRUCTURE_AS_STRING =
            "\n  Empty structure\n" +
            "\n  0  0  0  0  0  0            999 V2000\n" +
            "M  END";

    public static final byte[] EMPTY_STRUCTURE_AS_BYTES = ByteArrayConverterUtil
            .convertToByteArray(EMPTY_STRUCTURE_AS_STRING);

    private FieldInfo idField = null;
    private FieldInfo structureField = null;
    private FieldInfo smilesField = null;
    private FieldInfo formulaField = null;
    private FieldInfo sortableFormulaField = null;
    private FieldInfo molWeightField = null;
    private FieldInfo hashField = null;
    private FieldInfo flagsField = null;
    private FieldInfo dateField = null;
    // cd_* fields
    private final Map<CdTableField, FieldInfo> cdTableFields;
    public static final String GET_TABLE_COLUMN_DATA_SQL = "SELECT * FROM [TABLENAME] WHERE 1=2";
    private static final String DELETE_LIKE_SQL = "DELETE FROM [TABLENAME] WHERE prop_name LIKE ?";

    private static final String COLUMN_EXISTS_CHECK_SQL = "SELECT [COLUMNNAME] FROM [TABLENAME]";

    private static final String DROP_SCHEMA_SQL = "drop sequence if exists [SEQUENCENAME]";

    int counter = 0;
    Vector<FieldInfo> vector = new Vector<FieldInfo>(10);
    String tableName;
    Properties settings;
    Connection con;

    protected TableInfo(String tableName, Properties settings, ConnectionHandler conh) throws SQLException {
        this.tableName = tableName;
        this.settings = settings;
        // Every CdTableField key is put in with a null value up front, so a lookup for a column
        // the table lacks finds a present key with a null field.
        this.cdTableFields = new EnumMap<CdTableField, FieldInfo>(CdTableField.class);
        for (CdTableField cdTableField : CdTableField.values()) {
            cdTableFields.put(cdTableField, null);
        }
        con = conh.getConnection();
        // Queries with a never-true WHERE clause so the result set carries only column metadata;
        // no rows are read, whatever the table size.
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_TABLE_COLUMN_DATA_SQL, tableName); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            String[] ctBasedColNames =  dbProps.getChemTermColumns(tableName);
            List<String> ctBasedColNameList = Arrays.asList(ctBasedColNames);
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                // Column names are upper-cased here, so later lookups in the Chemical Terms column
                // list and by field name must use upper case or ignore case.
                String name = rsmd.getColumnName(i).toUpperCase();
                int type = rsmd.getColumnType(i);
                String typeName = rsmd.getColumnTypeName(i);
                FieldInfo fi = new FieldInfo(name, type, typeName);
                addElement(fi);
                // Chemical Terms based columns get their expression as the other name at
                // construction time; the import connection step skips them so this value is kept.
                if (ctBasedColNameList.contains(name)) {
                    fi.setChemTermBased(true);
                    String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                    fi.setOtherName(chemTermExpr);
                }
            }
        }
    }

    /**
     * Adds a FieldInfo to the table: saves a link to this field by checkFixFields().
     *
     * @param fieldInfo FieldInfo to add
     */
    public final void addElement(FieldInfo fieldInfo) {
        vector.addElement(fieldInfo);
        checkFixFields(fieldInfo);
    }

    /**
     * Finds the corresponding "other name" for the table fields.
     *
     * @param settings Properties for finding out field name
     *                 (e.g. import.ConnectFields.Field.fieldname)
     */
    public void autoConnectFieldsForImport(List<String> fileFields, Properties settings) {
        connectFieldsForImport(fileFields, settings, true);
    }

    /**
     * Finds the corresponding "other name" for the table fields.
     *
     * @param settings Properties for finding out field name
     *                 (e.g. import.ConnectFields.Field.fieldname)
     */
    public void connectFieldsForImport(List<String> fileFields, Properties settings, boolean makePairsByName) {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (fieldInfo.isChemTermBased()) {
                continue;
            }
            String capTableField = fieldInfo.getName().toUpperCase();

            // Starts as the unconnected marker, so a field that matches nothing in the steps below
            // keeps this label.
            fieldInfo.setOtherName("[Not connected]");
            if (fieldInfo == getStructureField()) {
                fieldInfo.setOtherName("[Structure]");
            } else
            if (fieldInfo == getSmilesField()) {
                fieldInfo.setOtherName("[Smiles]");
            } else
            if (fieldInfo == getFormulaField()) {
                fieldInfo.setOtherName("[Formula]");
            } else
            if (fieldInfo == getSortableFormulaField()) {
                fieldInfo.setOtherName("[Sortable formula]");
            } else
            if (fieldInfo == getMolWeightField()) {
                fieldInfo.setOtherName("[Molweight]");
            } else
            if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else
            if (fieldInfo.isHash()) {
                fieldInfo.setOtherName("[Hash code]");
            } else
            if (fieldInfo.isFlags()) {
                fieldInfo.setOtherName("[Flags]");
            } else
            if (fieldInfo.isDate()) {
                fieldInfo.setOtherName("[Timestamp]");
            } else
            if (fieldInfo.isPrecalculated()) {
                fieldInfo.setOtherName("[Is precalculated]");
            } else {
                boolean found = false;
                for (CdTableField cdTableField : CdTableField.values()) {
                    // Table field names are compared in lower case against the CdTableField names.
                    if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                        fieldInfo.setOtherName(cdTableField.getOtherFieldName());
                        found = true;
                    }
                }
                if (!found) {
                    // The id field is auto-incremented, so it never pairs by name; a saved setting
                    // can still override it below.
                    boolean lookForPairs = makePairsByName;
                    if (fieldInfo == getIdField()) {
                        fieldInfo.setOtherName("[Auto incrementing]");
                        lookForPairs = false;
                    }
                    String fromSettings = settings.getProperty("import.ConnectFields.Field." + fieldInfo.getName());
                    // A saved mapping is used only when the file actually has that field, so stale
                    // settings from another file are ignored.
                    if (fromSettings != null && fileFields.contains(fromSettings)) {
                        fieldInfo.setOtherName(fromSettings);
                    } else if (lookForPairs) {
                        // The first file field whose upper-cased name equals the table field wins;
                        // later duplicates that differ only in case are ignored.
                        for (String fileField : fileFields) {
                            String capFileField = fileField.toUpperCase();
                            if (capTableField.equals(capFileField)) {
                                fieldInfo.setOtherName(fileField);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the corresponding "Other Name" for the table fields.
     */
    public void autoConnectFieldsForExport() {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
            } else
            if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
            } else {
                fieldInfo.setOtherName(fieldInfo.getName());
            }
        }
    }

    /**
     * Select fields listed in the array.
     */
    public void selectFields(List<String> flist) {
        // The fields are copied out first because clear() below empties the vector that elements()
        // reads from.
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();

        while (fenum.hasMoreElements()) {
            FieldInfo fi = fenum.nextElement();
            fields.add(fi);
        }

        // Only the vector is cleared; the typed shortcuts such as idField keep pointing at removed
        // fields until addElement sets them again.
        clear();

        for (FieldInfo fi : fields) {
            String fieldName = fi.getName().toUpperCase();
            boolean needed = false;

            for (String aFlist : flist) {
                String selectedName = aFlist.toUpperCase();
                if (selectedName.equals(fieldName)) {
                    needed = true;
                    break;
                }
            }

            // The structure column is always kept, whatever the caller selected.
            if ("CD_STRUCTURE".equals(fieldName)) {
                needed = true;
            }

            if (needed) {
                addElement(fi);
            }
        }
    }

    /**
     * Select fields listed in the parameter.
     */
    public void selectFields(String fieldList) {
        List<String> flist = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(fieldList);

        while (st.hasMoreTokens()) {
            flist.add(st.nextToken());
        }

        selectFields(flist);
    }

    /**
     * Selects the default fields of the table.
     * For export formats 3 and 11 only the structure field is kept.
     *
     * @param format Export format
     */
    public void selectDefaults(int format) {
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();

        while (fenum.hasMoreElements()) {
            fields.add(fenum.nextElement());
        }

        clear();

        for (FieldInfo field : fields) {
            FieldInfo fi = field;
            String name = fi.getName().toLowerCase();

            // The && binds tighter than ||, so the second clause reads as (format 3 or 11) and not
            // structure.
            if ((name.startsWith("cd_") && !fi.isId() && !fi.isStructure()) ||
                    (format == 3 || format == 11) && !fi.isStructure()) {
                continue;
            }

            addElement(fi);
        }
    }

    /**
     * Checks which kind of field this field is and saves a link to this field.
     *
     * @param fieldInfo FieldInfo of this field
     */
    public void checkFixFields(FieldInfo fieldInfo) {
        if (fieldInfo.isId()) {
            idField = fieldInfo;
        } else
        if (fieldInfo.isStructure()) {
            structureField = fieldInfo;
        } else
        if (fieldInfo.isSmiles()) {
            smilesField = fieldInfo;
        } else
        if (fieldInfo.isFormula()) {
            formulaField = fieldInfo;
        } else
        if (fieldInfo.isSortableFormula()) {
            sortableFormulaField = fieldInfo;
        } else
        if (fieldInfo.isMolWeight()) {
            molWeightField = fieldInfo;
        } else
        if (fieldInfo.isHash()) {
            hashField = fieldInfo;
        } else
        if (fieldInfo.isFlags()) {
            flagsField = fieldInfo;
        } else
        if (fieldInfo.isDate()) {
            dateField = fieldInfo;
        } else {
            for (CdTableField cdTableField : CdTableField.values()) {
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    cdTableFields.put(cdTableField, fieldInfo);
                }
            }
        }
    }

    /**
     * Clears the values saved for the fields.
     * Starts a new counter - the values will not be compatible with the old ones
     */
    public void clearValues() {
        counter++;
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            fieldInfo.setValue(null);
        }
    }

    public Enumeration<FieldInfo> elements() {
        return vector.elements();
    }

    public FieldInfo fieldAt(int index) {
        return vector.elementAt(index);
    }

    public FieldInfo getFieldByName(String name) {
        Iterator<FieldInfo> iterator = vector.iterator();
        while (iterator.hasNext()) {
            FieldInfo fieldInfo = iterator.next();
            if (fieldInfo.getName().equalsIgnoreCase(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * When nothing matches this returns the last field looked at, not null; it returns null only
     * for an empty table.
     */
    public FieldInfo getFieldByOtherName(String name) {
        FieldInfo fieldInfo = null;
        for (Enumeration<FieldInfo> e = elements(); e.hasMoreElements(); ) {
            fieldInfo = e.nextElement();
            // getOtherName() is dereferenced directly, so every field must have an other name set
            // before this is called.
            if (fieldInfo.getOtherName().equals(name)) {
                return fieldInfo;
            }
        }
        return fieldInfo;
    }

    /**
     * Removes only the first molecule name field and returns its name, or null if there is none.
     * The typed shortcut fields are not updated.
     */
    public String removeMolNameField() {
        int i = 0;
        Iterator<FieldInfo> iterator = vector.iterator();
        while (iterator.hasNext()) {
            FieldInfo fieldInfo = iterator.next();
            if (fieldInfo.isMolName()) {
                // Removal by index with an early return avoids using the iterator after the vector
                // has changed.
                vector.remove(i);
                return fieldInfo.getName();
            }
            i++;
        }
        return null;
    }

    public synchronized final void insertElementAt(FieldInfo fieldInfo, int index) {
        vector.insertElementAt(fieldInfo, index);
        checkFixFields(fieldInfo);
    }

    /**
     * Writes the mappings under the same key prefix that connectFieldsForImport reads back.
     * Structure and fingerprint fields are skipped since their labels are fixed.
     */
    public void save(Properties settings) {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (!fieldInfo.isStructure() && !fieldInfo.isFingerprint()) {
                settings.put("import.ConnectFields.Field." + fieldInfo.getName(), 
                        fieldInfo.getOtherName());
            }
        }
    }

    public int size() {
        return vector.size();
    }

    public void clear() {
        vector.clear();
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    public FieldInfo getSmilesField() {
        return smilesField;
    }

    public FieldInfo getFormulaField() {
        return formulaField;
    }

    public FieldInfo getSortableFormulaField() {
        return sortableFormulaField;
    }

    public FieldInfo getMolWeightField() {
        return molWeightField;
    }

    public FieldInfo getHashField() {
        return hashField;
    }

    public FieldInfo getFlagsField() {
        return flagsField;
    }

    public FieldInfo getDateField() {
        return dateField;
    }

    /**
     * Saves the fingerprint settings as table properties.
     *
     * @param prop database properties
     * @param tableName name of the table
     * @param numberOfBits number of bits in the fingerprint
     * @param numberOfOnes number of ones in the fingerprint
     * @param numberOfEdges number of edges in the fingerprint
     * @throws SQLException errors in the db communication
     */
    public static void save(DatabaseProperties prop, String tableName, int numberOfBits,
            int numberOfOnes, int numberOfEdges, int structuralKeyColumnCount, String structuralKeys)
            throws SQLException {
        prop.setTableProperty(tableName, "fingerprint.numberOfBits",
                Integer.toString(numberOfBits));
        prop.setTableProperty(tableName, "fingerprint.numberOfOnes",
                Integer.toString(numberOfOnes));
        prop.setTableProperty(tableName, "fingerprint.numberOfEdges",
                Integer.toString(numberOfEdges));
        prop.setTableProperty(tableName, "fingerprint.numberOfStrucFPCols",
                Integer.toString(structuralKeyColumnCount));
        prop.setTableProperty(tableName, "fingerprint.structuralKeys", structuralKeys);
    }

    /**
     * Returns the table info in a {@link TableInfo} object.
     * Needs a {@link ConnectionHandler} to make the database connection.
     *
     * @param conh DB connection handler
     * @param settings settings
     * @param table table name
     * @throws SQLException errors in the db communication
     * @return TableInfo object
     */
    public static TableInfo getTableInfo(ConnectionHandler conh, Properties settings,
            String table) throws SQLException {
        return new TableInfo(table, settings, conh);
    }

    /**
     * Is the table absolute stereo?
     *
     * @param conh connection handler
     * @param table table name
     * @throws SQLException errors in the db communication
     * @return true, if table is absolute stereo
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table) throws SQLException {
        return isAbsoluteStereo(conh, table, false);
    }

    /**
     * Is the table absolute stereo?
     * Needs a {@link ConnectionHandler} to make the database connection.
     *
     * @param conh connection handler
     * @param table table name
     * @param indexTable is it Cartridge table?
     * @throws SQLException errors in the db communication
     * @return true, if table is absolute stereo
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table, boolean indexTable)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        String value = dbProp.getTableProperty(table, "absoluteStereo");

        // A missing property counts as absolute stereo; only a stored value other than "true"
        // (ignoring case) gives false.
        return value == null || value.equalsIgnoreCase("true");
    }

    /**
     * Creates the int definition with auto-increment
     * and adds the necessary elements to the parameters table.
     *
     * @param con database connection
     * @param dbmsType database management system type
     * @param dbOptions Database Options for the used database
     * @param tc TypeConverter
     * @param tableName Name of the table
     * @param parameters To store additional parameters
     * @return column definition of the auto-incrementing int
     * @throws SQLException errors in the db communication
     */
    public static String getAutoIncrementIntDefinition(Connection con, int dbmsType, DatabaseOptions dbOptions,
            TypeConverter tc, String tableName, Map<String, String> parameters)
            throws SQLException {
        StringBuilder sb = new StringBuilder();
        String idType = null;
        // DBMS type 7 uses its serial type, which increments on its own, so the auto-increment
        // keyword is never appended for it.
        if (dbmsType == DatabaseOptions.POSTGRESQL) {
            idType = "serial";
        } else {
            idType = tc.getLocalTypeByCode(Types.INTEGER);
        }
        sb.append(idType + " ");
        if (dbOptions.isAutoIncrementProperty) {
            // When auto-increment is done by a trigger, no column keyword is added; the trigger is
            // created later by createTriggerIfNeeded.
            if (!dbOptions.isAutoIncrementByTrigger) {
                if (dbmsType != DatabaseOptions.POSTGRESQL) {
                    sb.append(dbOptions.autoIncrementPropertyName + " ");
                }
            }
        }
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        if (constraintNeeded) {
            // The constraint name is built from the table name. A schema-qualified name puts a dot
            // into the constraint name.
            parameters.put("AUTOINCREMENTFIELDNAME", "CONSTRAINT Costraint_" +
                            tableName + "_PK ");
            sb.append("[AUTOINCREMENTFIELDNAME]");
        }
        sb.append(" NOT NULL ");
        sb.append("PRIMARY KEY");
        return sb.toString();
    }

    /**
     * Creates a table that stores information about caches that have been
     * <ul>
     * <li>created dynamically based on search request
     * <li>registered to become protected
     * </ul>
     * @param conh connection handler
     * @param registrationTableName name of cache registration table
     * @throws SQLException errors in the db communication
     */
    public static void createCacheRegistrationTable(ConnectionHandler conh,
            String registrationTableName) throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        Random randomNumGenerator = new Random();
        // Math.abs(Integer.MIN_VALUE) stays negative, so on rare draws the name contains a minus
        // sign. The random part lets separate registration tables avoid clashing constraint names.
        String pkName = "cache_" + Math.abs(randomNumGenerator.nextInt()) + "_pk";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("TABLENAME", registrationTableName);
        parameters.put("COLUMNNAME", pkName);
        StringBuilder sb = new StringBuilder("CREATE ");
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        sb.append("TABLE [TABLENAME] (\n");
        sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(32).append(") NOT NULL,\n");
        sb.append("registration_time").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(30) NOT NULL,\n");
        sb.append("is_protected").append(" ").append(tc.getLocalTypeByCode(Types.BIT));
        // DBMS type 4 gets no DEFAULT clause for the bit column; on the others new rows start as
        // not protected.
        if (dbmsType != DatabaseOptions.ACCESS) {
            sb.append(" DEFAULT 0");  // default value is false
        }
        sb.append(" NOT NULL");
        sb.append(",\n");
        sb.append(" CONSTRAINT [COLUMNNAME] PRIMARY KEY (cache_id))\n");
        // On DBMS type 3 the registration table always uses InnoDB, whatever the structure table's
        // engine is.
        if (dbmsType == DatabaseOptions.MYSQL) {
            sb.append(" ENGINE=INNODB;");
        }
        executeSql(con, sb.toString(), parameters);
    }

    /**
     * Creates cache registration table, if it does not exist already,
     * and stores table name as property.
     *
     * @param conh connection handler
     * @throws SQLException error
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        String regTableName = dbProp.getCacheRegistrationTableName();
        // The table name property is created first, so the table created next is the one later
        // lookups will find.
        if (regTableName == null) {
            regTableName = dbProp.setCacheRegistrationTableName();
        }
        // Checking for existence makes this safe to call on every table creation; an existing
        // registration table is reused.
        if (!TableUtil.isTableExists(conh.getConnection(), regTableName)) {
            createCacheRegistrationTable(conh, regTableName);
        }
    }

    /**
     * Returns the create table SQL statement and adds parameters to the parameters table.
     *
     * @param conh connection handler
     * @param options TableOptions for the table
     * @param dbOptions Database Options for the used database
     * @param parameters To store additional parameters
     * @throws SQLException errors in the db communication
     * @return The SQL statement to create the table
     */
    public static String createCreateTableStatement(ConnectionHandler conh,
            StructureTableOptions options, DatabaseOptions dbOptions,
            Map<String, String> parameters)
            throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // The sortable formula column gets 249 characters, or 500 on DBMS type 1.
        int sortableFormulaLength = 249;
        if (dbmsType == DatabaseOptions.ORACLE) {
            sortableFormulaLength = 500;
        }
        StringBuilder sb = new StringBuilder("CREATE ");
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        parameters.put("TABLENAME", options.getName());
        sb.append("TABLE [TABLENAME] (\n");
        sb.append("\t").append("cd_id").append(" ");
        sb.append(getAutoIncrementIntDefinition(con, dbmsType, dbOptions,
                tc, options.getName(), parameters));
        sb.append(",\n");
        
        //column cd_structure is generated according to the structureColumnType 
        //defined in StructureTableOptions or the dbms default
        int structureColumnType = getRealStructureColumnType(options, dbmsType);
        // Only blob (2004), clob (2005) and long binary (-4) JDBC codes are accepted for
        // cd_structure; any other code stops the build with an exception.
        if (structureColumnType == 2004
                || structureColumnType == 2005
                || structureColumnType == -4) {
            String size = "";
            // DBMS type 6 needs an explicit size on the large-object column, given here as 1M.
            if (dbmsType == DatabaseOptions.DB2) {
                size = "(1M)";
            }
            String type = tc.getLocalTypeByCode(structureColumnType);
            sb.append("\t").append("cd_structure").append(" ").
                    append(type).append(size).append(" NOT NULL,\n");
        } else {
            throw new IllegalArgumentException("Unsupported SQL type: " + structureColumnType);
        }
        // Table type 3 gets an extra blob column, cd_markush. getExtensionString adds the matching
        // Oracle LOB storage clause.
        if (options.getTableType() == 3) {
            String type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\t").append("cd_markush").append(" ").append(type).append(",\n");
        }
        String moleculeFieldName = "cd_smiles";
        if (options.getTableType() == 4) {
            moleculeFieldName = "cd_smarts";
        }
        // DBMS types 3 and 4 use unbounded text types for the SMILES/SMARTS column; the others use
        // a varchar of 4000 on DBMS type 1 and 1000 elsewhere.
        if (dbmsType == DatabaseOptions.MYSQL) {
            sb.append("\t").append(moleculeFieldName).append(" ").append("TEXT");
        } else
        if (dbmsType == DatabaseOptions.ACCESS) {
            sb.append("\t").append(moleculeFieldName).append(" ").append("MEMO");
        } else {
            sb.append("\t").append(moleculeFieldName).append(" ").
                    append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(");
            if (dbmsType == DatabaseOptions.ORACLE) {
                sb.append(DEFAULT_ORACLE_SMILES_LENGTH);
            } else {
                sb.append(DEFAULT_SMILES_LENGTH);
            }
            sb.append(")");
        }
        sb.append(",\n");
        sb.append("\t").append("cd_formula").append(" ").append(
                tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(
                100).append(")");
        sb.append(",\n");
        sb.append("\t").append("cd_sortable_formula").append(" ").append(
                tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(
                sortableFormulaLength).append(")");
        sb.append(",\n");
        sb.append("\t").append("cd_molweight").append(" ").append(tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");
        sb.append("\t").append("cd_hash").append(" ").append(
                tc.getLocalTypeByCode(Types.INTEGER)).append(" NOT NULL" ).append(",\n");
        sb.append("\t").append("cd_flags").append(" ").append(
                tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(
                "20)");
        sb.append(",\n");
        sb.append("\t").append("cd_timestamp").append(" ").
                append(tc.getLocalTypeByCode(Types.TIMESTAMP)).append(" NOT NULL").append(",\n");
        sb.append("\t").append("cd_pre_calculated").append(" ").
                append(tc.getLocalTypeByCode(Types.BIT));
        if (dbmsType != DatabaseOptions.ACCESS) {
            sb.append(" DEFAULT 0");  // default value is false
        }
        sb.append(" NOT NULL");
        sb.append(",\n");
        // One column is added per CdTableField, in enum order. The same enum drives the index loop
        // in createTable and the lookups in checkFixFields.
        for (CdTableField cdTableField : CdTableField.values()) {
            CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
            sb.append("\t").append(cdTableFieldHandler.getCreateTableScript(tc, dbmsType)).append(",\n");
        }
        //creates the cd_fp columns
        if (options.getFpNumberOfInts() <= 0 || options.getFpNumberOfEdges() <= 0
                || options.getFpNumberOfOnes() <= 0) {
            throw new IllegalArgumentException("fp_number options must be " +
                    "greater than 0 in StructureTableOptions");
        }
        // Structural key integers are added to the fingerprint count. For example 16 fingerprint
        // ints plus 2 key ints give columns cd_fp1 to cd_fp18.
        int fpCount = options.getFpNumberOfInts();
        if (options.getStructuralKeyConfig() != null) {
            fpCount += options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
        }
        for (int i = 1; i <= fpCount; i++) {
            // A separator is written only between fingerprint columns, because the line before the
            // loop already ended with ",\n".
            if (i > 1) {
                sb.append(",\n");
            }
            sb.append("\t").append("cd_fp").append(i).
                    append(" ").append(tc.getLocalTypeByCode(Types.INTEGER) +
                    " NOT NULL");
        }
        String extraCols = options.getExtraColumnDefinitions();
        if (extraCols != null) {
            extraCols = extraCols.trim();
            if (extraCols.length() > 0) {
                // A leading comma is added only when the caller's text has none, so both ",x INT"
                // and "x INT" give valid SQL.
                if (!extraCols.startsWith(",")) {
                    sb.append(',');
                }
                // The whole extra-column text becomes both the key and the value of a placeholder,
                // so it is spliced into the statement as given.
                parameters.put("EXTRACOL_" + extraCols, extraCols);
                sb.append("[" + "EXTRACOL_" + extraCols + "]");
            }
        }
        sb.append("\n)\n");
        sb.append(getExtensionString(con, dbmsType, options));
        return sb.toString();
    }
    
    /**
     * Get the extension string for a create table statement.
     * For MYSQL it's the table engine, for Oracle it's the LOB storage extension.
     * @param con database connection
     * @param dbmsType dbms type
     * @param options table options
     * @return table extension string
     * @throws SQLException if there is a database error
     */
    private static String getExtensionString(Connection con, int dbmsType, StructureTableOptions options)
            throws SQLException {
        StringBuilder sb = new StringBuilder();
        // A MySQL type of 0 means no ENGINE clause; any code other than 1 or 2 throws.
        if (dbmsType == DatabaseOptions.MYSQL && options.getMysqlTableType() != 0) {
            sb.append("ENGINE=");
            switch (options.getMysqlTableType()) {
                case 1:
                    sb.append("INNODB;");
                    break;
                case 2:
                    sb.append("MyISAM;");
                    break;
                default : throw new IllegalStateException("MySQL table type " + 
                        options.getMysqlTableType() + " is not supported");
            }
        } else if (dbmsType == DatabaseOptions.ORACLE) { 
            // The storage clause is chosen from the same resolved type as the column definition,
            // so the two always agree.
            int structureColumnType = getRealStructureColumnType(options, dbmsType);
            if (structureColumnType == 2004
                    || structureColumnType == 2005) {
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(
                        structureColumnType, "cd_structure"));
            }
            if (options.getTableType() == 3) {
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(
                        2004, "cd_markush"));
            }
        }
        return sb.toString();
    }
    
    /**
     * Generates the create table SQL statement for the log table
     * and adds parameters to the parameters table.
     * @param tableName name of the table
     * @param dbOptions Database Options for the used database
     * @param con database connection
     * @param mysqlTableType mysql table type (innodb, myisam)
     * @param parameters To store additional parameters
     * @throws SQLException errors in the db communication
     * @return The SQL statement to create the table
     */
    private static String createCreateLogTableStatement(String tableName,
            DatabaseOptions dbOptions, Connection con,
            int mysqlTableType, Map<String, String> parameters) throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);

        StringBuilder sb = new StringBuilder("CREATE ");
        parameters.put("TABLENAME", tableName);
        if (dbmsType == DatabaseOptions.HSQLDB) {
            sb.append("CACHED ");
        }
        sb.append("TABLE [TABLENAME] (");
        sb.append("update_id" + " ");
        // DBMS type 4 uses its counter type for the id; the others use the same auto-increment
        // definition as cd_id.
        if (dbmsType == DatabaseOptions.ACCESS) {
            sb.append("counter NOT NULL PRIMARY KEY");
        } else {
            sb.append(getAutoIncrementIntDefinition(con, dbmsType, dbOptions,
                    tc, tableName, parameters));
        }
        sb.append(", " + "update_info" + " ").append(
                tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(UPDATE_INFO_LENGTH).append(")");
        sb.append(" NOT NULL,");
        sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(32).append(") NOT NULL)\n");
        if (dbmsType == DatabaseOptions.MYSQL && mysqlTableType != 0) {
            sb.append(" ENGINE=");
            switch (mysqlTableType) {
                case 1:
                    sb.append("INNODB;");
                    break;
                case 2:
                    sb.append("MyISAM;");
                    break;
                default : throw new IllegalStateException("MySQL table type " + 
                        mysqlTableType + " is not supported");
            }
        }
        return sb.toString();
    }
    
    /**
     * A structure column type of 0 means the DBMS default: blob on DBMS type 1, long binary (-4)
     * elsewhere.
     */
    private static int getRealStructureColumnType(StructureTableOptions options, int dbmsType) {
        int structureColumnType = options.getStructureColumnType();
        if (structureColumnType == 0) {
            if (dbmsType == DatabaseOptions.ORACLE) {
                // Oracle always uses blob type
                structureColumnType = 2004;
            } else {
                structureColumnType = -4;
            }
            return structureColumnType;
        } else {
            return structureColumnType;
        }
    }

    /**
     *  Creates index on the given field and adds parameters to the parameters table
     *  Needs a connection to get the right index name prefix.
     */
    public static String createCreateIndexOnHashStatement(Connection con, String tableName,
                String fieldName, String indexNamePostFix, Map<String, String> parameters) 
                throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_" + indexNamePostFix);
        parameters.put("TABLENAME", tableName);
        parameters.put("FIELDNAME", fieldName);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] ([FIELDNAME])");
        return sb.toString();
    }

    private static String getIndexNamePrefix(Connection con, String tableName) throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(con);
        return getIndexNamePrefix(dbmsType, tableName);
    }

    /**
     * Get the index name prefix (which is equal to the table name for most db types).
     * For dbms types 7 and 2 the schema part of the table name is removed.
     * @param dbmsType dbms type
     * @param tableName table name (possibly with schema)
     * @return index name prefix
     */
    public static String getIndexNamePrefix(int dbmsType, String tableName) {
        // Only DBMS types 7 and 2 drop the schema, since their index names cannot carry the schema
        // prefix. For example "s.tab" becomes "tab", while "tab" is left as is.
        if (dbmsType != DatabaseOptions.POSTGRESQL && dbmsType != DatabaseOptions.MSSQLSERVER) {
            return tableName;
        } else {
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                return tableName.substring(dotPos + 1);
            } else {
                return tableName;
            }
        }
    }
    
    /**
     *  Creates index on sortable chemical formula and adds parameters to the parameters table
     *  Needs a connection to get the right index name prefix.
     */
    public static String createCreateIndexOnSortableFormulaStatement(Connection con,
            String tableName, Map<String, String> parameters) throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_fx");
        parameters.put("TABLENAME", tableName);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (" +
            "cd_sortable_formula" + ")");
        return sb.toString();
    }

    /**
     *  Creates index on cd_pre_calculated column and adds parameters to the parameters table
     *  Needs a connection to get the right index name prefix.
     */
    public static String createCreateIndexOnPreCalculatedStatement(Connection con,
            String tableName, Map<String, String> parameters) throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_px");
        parameters.put("TABLENAME", tableName);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (" + "cd_pre_calculated" + ")");
        return sb.toString();
    }


    /**
     *  Creates index on cache_id of the log table and adds parameters to the parameters table
     *  Needs a connection to get the right index name prefix.
     */
    public static String createCreateIndexOnCacheIdStatement(Connection con,
            String tableName, Map<String, String> parameters) throws SQLException {
        // The index name comes from the structure table name with the "_cx" suffix, but the index
        // is created on the log table.
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_cx");
        parameters.put("TABLENAME", getLogTableName(tableName));
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (" + "cache_id" + ")");
        return sb.toString();
    }
    
    /**
     * Executes an sql statement (with the given parameters).
     *
     * @param con Connection
     * @param sql String
     * @param parameters Map
     * @throws SQLException error
     */
    protected static void executeSql(Connection con, String sql, Map<String, String> parameters)
            throws SQLException {
        // The statement is prepared before the try, so if preparing fails there is nothing to
        // close.
        PreparedStatement stmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sql, parameters);
        try {
            debugSql(sql, parameters);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Log sql command with parameters.
     * 
     * @param sql sql command
     * @param parameters sql parameters
     */
    private static void debugSql(String sql, Map<String, String> parameters) {
        if (log.isDebugEnabled()) {
            log.debug(
                    "Execute SQL command:\n" +
                    sql +
                    "\nParameters:\n" + 
                    parameters);
            if (log.isTraceEnabled()) {
                // At trace level a Throwable is logged only to record the calling stack; it is
                // never thrown.
                log.trace("Stack trace:", new Throwable("This is not an exception."));
            }
        }
    }

    /**
     * Decipher string separated by ";;" (multiple sql commands) and execute them
     *
     * @param con connection
     * @param sqls sql statements separated by ";;"
     * @param tableName table name
     * @param colName column name
     * @throws SQLException error
     */
    public static void decipherAndExecute(Connection con, String sqls,
            String tableName, String colName) throws SQLException {
        decipherAndExecute(con, sqls, tableName, colName, 1);
    }
    /**
     * Decipher string separated by ";;" (multiple sql commands) and execute them
     *
     * @param con connection
     * @param sqls sql statements separated by ";;"
     * @param tableName table name
     * @param colName column name
     * @param startValue sequence start value
     * @throws SQLException error
     */
    public static void decipherAndExecute(Connection con, String sqls,
            String tableName, String colName, int startValue)
            throws SQLException {
        if (sqls == null || sqls.trim().equals("")) {
            return;
        }
        String query = ";;";
        int beginIndex = 0;
        
        // If an SQL error occurs, it is suppressed and loop continues.
        // If more than one error occurs, we store only the first one but throw it at
        // the end of the loop, to let subsequent commands run.
        SQLException firstThrownException = null;
        do {
            int endIndex = sqls.indexOf(query, beginIndex);
            // The last statement has no trailing separator, so the rest of the string is taken. A
            // trailing ";;" does not produce an extra empty statement, because the loop exits once
            // beginIndex reaches the length.
            if (endIndex == -1) {
                endIndex = sqls.length();
            }

            String sql = sqls.substring(beginIndex, endIndex);

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("TABLENAME", tableName);
            parameters.put("COLUMNNAME", colName);
            parameters.put("TRIGGERNAME", tableName + "_TR");
            parameters.put("SEQUENCENAME", tableName + "_SQ");
            parameters.put("GENERATORNAME", "GEN_" + tableName + "_" + colName);
            try {
                debugSql(sql, parameters);
                SqlInjectionSafe.INSTANCE.runStatementSqlInjectionSafe(con, sql, parameters);
            } catch (SQLException sqle) {
                if (firstThrownException == null) {
                    firstThrownException = sqle;
                } else {
                    // just log the subsequent exceptions
                    if (log.isDebugEnabled()) {
                        log.debug("Further exception thrown", sqle);
                    }
                }
            }

            beginIndex = endIndex + query.length();
        } while (beginIndex < sqls.length());
        if (firstThrownException != null) {
            throw firstThrownException;
        }
    }

    public static String getTableNameWithSchema(Connection con, String tableName)
            throws SQLException {
        try {
            return PersistenceObjectFactory
                    .createCollectionPhysicalConfiguration(con, tableName)
                    .getNameWithSchema();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
            // throwSQLException is expected to throw; this line only satisfies the compiler and
            // runs just if it returns.
            throw new RuntimeException(e);
        }
    }

    /**
     * With no dot, indexOf gives -1 and the whole name is returned; only the text up to the first
     * dot is removed.
     */
    public static String getTableNameWithoutSchema(String tableName) {
        return tableName.substring(tableName.indexOf('.') +1);
    }

    /**
     * Stores various properties.
     *
     * @param conh connection handler
     * @param options TableOptions
     * @throws SQLException error
     */
    static void saveCreationProperties(ConnectionHandler conh, StructureTableOptions options)
            throws SQLException {
        Connection con = conh.getConnection();
        String tableName = getTableNameWithSchema(con, options.getName());
        boolean indexTable = options instanceof StructureTableOptionsCartridge;
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        setTableCreationTimestamp(conh, tableName, indexTable);
        resetTableValidityTimestamp(prop, tableName);        
        prop.setTableProperty(tableName, "JChemVersion", VersionInfo.getVersion());
        prop.setTableProperty(tableName, "tableType", String.valueOf(options.getTableType()));
        prop.setTableProperty(tableName, "standardizerConfig", options.getStandardizerConfig());
        prop.setTableProperty(tableName, "absoluteStereo", String.valueOf(options.isAbsoluteStereo()));
        prop.setTableProperty(tableName, "tautomerDuplicateFiltering",
                String.valueOf(options.isTautomerDuplicateChecking()));
        prop.setTableProperty(tableName, "duplicateFiltering",
                String.valueOf(options.isDuplicateFiltering()));
        if (options.getCacheUpdaterType() != null) {
            prop.setTableProperty(tableName, "cacheUpdaterType",
                    options.getCacheUpdaterType().name());
        }
        if (options.getTautomerEqualityMode() != null) {
            prop.setTableProperty(tableName, "tautomerEqualityMode",
                    options.getTautomerEqualityMode().getOptionString());
        }
        if (indexTable) {
            StructureTableOptionsCartridge optionsCartridge =
                    (StructureTableOptionsCartridge) options;

            prop.setTableProperty(tableName, "exclusiveDuplicateFiltering",
                    String.valueOf(optionsCartridge.isDuplicateExclusive()));
            prop.setTableProperty(tableName, "indexErrorHandling",
                    String.valueOf(optionsCartridge.getHaltOnBadFormat()));
            prop.setTableProperty(tableName, "idxSubType",
                    String.valueOf(optionsCartridge.getIdxSubType()));
            prop.setTableProperty(tableName, "errorTableName",
                    optionsCartridge.getErrorTableName());
        }
        // Chemical Terms columns are saved before the versions are worked out, so the versions can
        // take the saved properties into account.
        saveChemTermColNamesAndExprs(conh, prop, tableName, 
                options.getChemTermColsConfig());
        String version = RegenerationChecker
                .deduceTableVersion(tableName, prop, 2).toString();
        prop.setTableProperty(tableName, "version", version);
        String ctVersion = RegenerationChecker
                .deduceTableVersion(tableName, prop, 1).toString();
        prop.setTableProperty(tableName, "ctVersion", ctVersion);
        String mdVersion = RegenerationChecker
                .deduceTableVersion(tableName, prop, 3)
                .toString();
        prop.setTableProperty(tableName, "mdVersion", mdVersion);

        // delete update info records for table
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, DELETE_LIKE_SQL, conh.getPropertyTable());
        try {
            stmt.setString(1, "update." + tableName + ".%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;
        if (options.getStructuralKeyConfig() != null) {
            structuralKeyColumnCount = options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
            structuralKeyConfig = options.getStructuralKeyConfig().getConfig();
        }
        // The bit count is the int count times 32; for example 16 ints give 512 bits.
        save(prop, tableName, options.getFpNumberOfInts() * 32, options
                .getFpNumberOfOnes(), options.getFpNumberOfEdges(),
                structuralKeyColumnCount, structuralKeyConfig);
    }

    /**
     * General check for those table properties which are 
     * necessary when doing DB table operations.
     *
     * @param conh connection handler
     * @param indexTable is table Cartridge table?
     * @param tableName table name    
     * @throws SQLException error
     */
    public static boolean checkRequiredGeneralProperties(ConnectionHandler conh, boolean indexTable,
            String tableName) throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        if (dbProp.getTableProperty(tableName, "tableType") == null) {
            return false;
        } else if (dbProp.getTableProperty(tableName, "absoluteStereo") == null) {
            return false;
        } else if (dbProp.getTableProperty(tableName, "tautomerDuplicateFiltering") == null) {
            return false;
        } else if (dbProp.getTableProperty(tableName, "duplicateFiltering") == null) {
            return false;
        }
        if (indexTable) {
            if (dbProp.getTableProperty(tableName, "exclusiveDuplicateFiltering") == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks properties and adds the ones which are missing.
     *
     * @param conh connection handler
     * @param indexTable is table Cartridge table?
     * @param tableName table name    
     * @throws SQLException error
     */
    public static void ensureRequiredGeneralProperties(ConnectionHandler conh, boolean indexTable,
            String tableName) throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        ensureTableProperty(dbProp, tableName, "tableType", 
                String.valueOf(2));
        ensureTableProperty(dbProp, tableName, "absoluteStereo", String.valueOf(true));
        ensureTableProperty(dbProp, tableName, "tautomerDuplicateFiltering", String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "duplicateFiltering", String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "switchOffAllProtections",
                String.valueOf(false));

        if (indexTable) {
            ensureTableProperty(dbProp, tableName, "exclusiveDuplicateFiltering",
                    String.valueOf(false));
        }
    }

    // Helper method for ensureRequiredGeneralProperties()
    private static void ensureTableProperty(DatabaseProperties dbProp, String tableName,
            String propName, String defaultValue) throws SQLException {
        if (dbProp.getTableProperty(tableName, propName) == null) {
            if (log.isDebugEnabled()) {
                log.debug(
                        propName +
                        " property is missing for table " +
                        tableName +
                        ". It is set to default value: " +
                        defaultValue);
            }
            dbProp.setTableProperty(tableName, propName, defaultValue);
        }
    }
    
    /**
     * Stores the Chemical Terms-based column names and expressions as table 
     * properties, after checking that the columns exist and the expressions
     * can be evaluated on a test molecule.
     *
     * @param conh connection handler
     * @param prop DatabaseProperties
     * @param tableName table name  
     * @throws SQLException error
     */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh, 
            DatabaseProperties prop, String tableName,
            Map<String,String> chemTermColsCfg) throws SQLException {
        // The column name and expression are kept outside the loop so the catch blocks can say
        // which entry failed.
        String colName = null;
        String expression = null;
        if (chemTermColsCfg != null && !chemTermColsCfg.isEmpty()) {
            Iterator<String> iter = chemTermColsCfg.keySet().iterator();
            try {
                Evaluator evaluator = new Evaluator();
                MolContext context = new MolContext();
                // Each expression is test-evaluated on a methane molecule, so expressions that
                // fail even on a trivial molecule are rejected before any property is saved.
                context.setMolecule(new MolHandler("C").getMolecule());
                while (iter.hasNext()) {
                    colName = iter.next();
                    expression = chemTermColsCfg.get(colName);
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("TABLENAME", tableName);
                    parameters.put("COLUMNNAME", colName);
                    PreparedStatement stmt = null;
                    try {
                        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                                conh.getConnection(), COLUMN_EXISTS_CHECK_SQL, parameters);
                        ResultSet rs = stmt.executeQuery();
                        rs.close();
                    } catch (SQLException sqlE) {
                        // Any SQL error from the column probe is taken to mean the column is
                        // missing.
                        throw new IllegalArgumentException("Column '" + colName +
                                    "' (to hold values for the Chemical Terms expression " +
                                    expression + ") does not seem to exist.");
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                    if (FieldInfo.isReservedColumnName(colName)) {
                        throw new IllegalArgumentException(colName +
                                " is name of a JChem table column reserved for internal use by JChem");
                    }
                    ChemJEP<MolContext> jep = evaluator.compile(expression, MolContext.class);
                    UpdateHandler.checkChemTermColValue(jep.evaluate(context));
                    // Column names are saved upper-cased to match the upper-cased names the
                    // constructor compares against.
                    prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
                }
            } catch (ParseException pe) {
                // colName is still null only if the failure came before the first entry, that is
                // while the evaluator was being set up.
                if (colName == null) {
                    throw new RuntimeException("Error creating Evaluator instance: " + pe.getMessage(), pe);
                } else {
                    throw new IllegalArgumentException("Error while testing Chemical Terms '" +
                                    expression + "' for column '" + colName + "': " + pe.getMessage(), pe);
                }
            } catch (MolFormatException mfe) {
                // molecule template for testing ChemTerms expressions is constant, so will not throw it
                throw new RuntimeException(mfe.getMessage());
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(
                        "Error with Chemical Terms evaluation for column " +
                        colName + ": " + iae.getMessage(), iae);
            }
        }
    }

    /**
     * Creates a logging table associated with a structure table. The table name is 
     * structure-table-name_UL and on Oracle also a structure-table-name_USQ sequence is
     * created.
     * @param con database connection
     * @param dbOptions database options for the DBMS
     * @param tableName name of the associated structure table
     * @param mysqlTableType mysql table type (innodb, myisam)
     * @throws SQLException error
     */
    public static void createLogTable(Connection con, DatabaseOptions dbOptions, String tableName, 
            int mysqlTableType) throws SQLException {
        String tName = tableName.trim();
        String logTableName = getLogTableName(tName);
        Map<String, String> parameters = new HashMap<String, String>();
        String sqlCreateLogTable = createCreateLogTableStatement(logTableName,
                dbOptions, con, mysqlTableType, parameters);
        executeSql(con, sqlCreateLogTable, parameters);
        // Create trigger on the log table only for Firebird
        if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.INTERBASE) {
            createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
        }
        // The parameter map is reused; the index builder overwrites TABLENAME with the log table
        // name.
        executeSql(con, createCreateIndexOnCacheIdStatement(con, tName, parameters), parameters);
        if (DatabaseOptions.getDBMSType(con) == DatabaseOptions.ORACLE) {
            Map<String, String> sequenceParameters = new HashMap<String, String>();
            sequenceParameters.put("SEQUENCENAME", getLogSequenceName(tName));
            // The log sequence starts at 2 rather than 1.
            sequenceParameters.put("STARTWITH", "2");
            PreparedStatement stmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        con, "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]", sequenceParameters);
            try {
                stmt.execute();
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Creates the table defined by options and creates Trigger and Index on it
     * depending on dbOptions.
     *
     * @param conh connection handler
     * @param options TableOptions
     * @throws SQLException error
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options)
            throws SQLException {
        createTable(conh, options, null);
    }

    /**
     * Creates the table defined by options and creates Trigger and Index on it
     * depending on dbOptions. It calls the defined CacheUpdater to create the
     * associated log table (Cache update log table).
     *
     * @param conh connection handler
     * @param options TableOptions
     * @param createTableSQL create table statement to use, or null to generate it from the options
     * @throws SQLException error
     */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options, 
            String createTableSQL) throws SQLException {
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        Connection con = conh.getConnection();
        boolean isAutoCommit = con.getAutoCommit();
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        // The name is trimmed before the checks and the length test, so padding does not count
        // toward the limit.
        options.setName(options.getName().trim());
        checkArguments(options, dbmsType);
        String tableName = options.getName();
        // The limit is 25, not 30, so derived names with suffixes such as "_UL" or "_USQ" still
        // fit the DBMS 1 limit of 30.
        int maxOracleTableNameLength = 25;
        if ((dbmsType == DatabaseOptions.ORACLE || dbmsType == DatabaseOptions.COMPOSITE) &&
                getTableNameWithoutSchema(tableName).length() > maxOracleTableNameLength) {
            throw new IllegalArgumentException("Table name '" + tableName +"' is too long. " +
                    "The maximum allowed length is " + maxOracleTableNameLength + ".");
        }
        try {
            Map<String, String> parameters = new HashMap<String, String>();
            if (createTableSQL == null) {   
                // create table statement is not specified
                createTableSQL = createCreateTableStatement(conh, options, dbOptions, parameters);
                debugSql(createTableSQL, parameters);
                PreparedStatement stmt = 
                        SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        con, createTableSQL, parameters);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            } else {
                // execute the given create table statement
                debugSql(createTableSQL, parameters);
                PreparedStatement stmt = 
                        SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        con, createTableSQL);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            // Only DBMS type 7 is rolled back here, since it leaves a failed transaction open that
            // must be rolled back before the connection can be used again.
            if (dbmsType == DatabaseOptions.POSTGRESQL && !isAutoCommit) {
                con.rollback();
            }
            throw e;
        }
        try {
            CacheUpdaterType.getTypeOnMaster(
                    options.getCacheUpdaterType()).createTableScript(con,
                            dbOptions, options.getName(), options.getMysqlTableType());
        } catch (PersistenceException e) {
            if (dbmsType == DatabaseOptions.POSTGRESQL && !isAutoCommit) {
                con.rollback();
            }
            APIEvolutionSupport.throwSQLException(e);
        }
        createCacheRegistrationTableWithProperty(conh);

        try {
            // Index, trigger and property steps run in auto-commit mode; the caller's setting is
            // put back in the finally block.
            con.setAutoCommit(true);
            Map<String, String> parameters = new HashMap<String, String>();
            String sqlCreateIndexOnHash = createCreateIndexOnHashStatement(
                    conh.getConnection(), tableName, "cd_hash", "hx", parameters);
            executeSql(con, sqlCreateIndexOnHash, parameters);
            String sqlCreateIndexOnSortableFormula = 
                    createCreateIndexOnSortableFormulaStatement(conh.getConnection(), 
                    tableName, parameters);
            executeSql(con, sqlCreateIndexOnSortableFormula, parameters);

            String sqlCreateIndexOnPreCalculated = createCreateIndexOnPreCalculatedStatement(
                    conh.getConnection(), tableName, parameters);
            executeSql(con, sqlCreateIndexOnPreCalculated, parameters);
            for (CdTableField cdTableField : CdTableField.values()) {
                CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
                String sqlCreateIndexOnField = 
                        cdTableFieldHandler.getCreateIndexScript(tableName, dbmsType, parameters);
                if (sqlCreateIndexOnField != null) {
                    executeSql(con, sqlCreateIndexOnField, parameters);
                }
            }

            createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");
            // Add properties to jchem-properties table
            saveCreationProperties(conh, options);
            if (options.getTableType() == 3) {
                // Create upgraded Markush Descriptor tables
                MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tableName);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                // It tries to delete the inconsistent table
                deleteTable(conh, tableName);
            } catch (Exception e) {
                // ignored, the original exception is rethrown wrapped
            }
            throw new RuntimeException(ex);
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }

    /**
     * Check the arguments and throws IllegalArgumentException if necessary.
     */
    private static void checkArguments(StructureTableOptions options, int dbmsType) {
        if (dbmsType == DatabaseOptions.ACCESS &&
                options.getTableType() == 3) {
            throw new IllegalArgumentException("Markush table type is not allowed for Access dbms system");
        }
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support table creation for Composite Databases.");
        }
        // A table of type 1 needs a positive fingerprint int count that is a multiple of 16; for
        // example 16 ints are 512 bits.
        if (options.getTableType() == 1 &&
                (options.getFpNumberOfInts() <= 0 ||
                options.getFpNumberOfInts() % 16 != 0)) {
            throw new IllegalArgumentException(
                "Fingerprint length must be multiple of 16 integers (512 bits).");
        }
    }

    /**
     * Creates an auto-increment trigger on the table, depending on the dbOptions.
     *
     * @param con connection
     * @param dbOptions Database Options for the used database
     * @param tableName table name
     * @param column column whose autoincrement is controlled by trigger
     * @throws SQLException error
     */
    public static void createTriggerIfNeeded(Connection con, DatabaseOptions dbOptions,
        String tableName, String column) throws SQLException {
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            try {
                int dbmsType = DatabaseOptions.getDBMSType(con);
                String sql;
                // On DBMS type 1 the sequence must exist before the trigger statement that uses it
                // is run. The trigger assigns the next sequence value when the id is null and
                // moves the sequence past larger ids that are given explicitly.
                if (dbmsType == DatabaseOptions.ORACLE) {
                    sql = "CREATE TRIGGER [TRIGGERNAME]\n" +
                            "   BEFORE INSERT OR UPDATE ON [TABLENAME]\n" +
                            "   FOR EACH ROW\n" +
                            "   DECLARE\n" +
                            "       ICOUNTER [TABLENAME].[COLUMNNAME]%TYPE;\n" +
                            "       ICURRENT [TABLENAME].[COLUMNNAME]%TYPE;\n" +
                            "       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
                            "   BEGIN\n" +
                            "       IF INSERTING THEN\n" +
                            "           IF :NEW.[COLUMNNAME] IS NULL THEN\n" +
                            "               SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "               :NEW.[COLUMNNAME] := ICOUNTER;\n" +
                            "           ELSE\n" +
                            "               BEGIN\n" +
                            "                   SELECT [SEQUENCENAME].CURRVAL INTO ICURRENT FROM DUAL;\n" +
                            "               EXCEPTION\n" +
                            "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
                            "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICURRENT FROM DUAL;\n" +
                            "               END;\n" +
                            "               IF :NEW.[COLUMNNAME] > ICURRENT THEN\n" +
                            "                   LOOP\n" +
                            "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "                       EXIT WHEN :NEW.[COLUMNNAME] <= ICOUNTER;\n" +
                            "                   END LOOP;\n" +
                            "               END IF;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "       IF UPDATING THEN\n" +
                            "           IF NOT (:NEW.[COLUMNNAME] = :OLD.[COLUMNNAME]) THEN\n" +
                            "               RAISE CANNOT_CHANGE_VALUE;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +
                            "   EXCEPTION\n" +
                            "       WHEN CANNOT_CHANGE_VALUE THEN\n" +
                            "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE [TABLENAME].[COLUMNNAME] VALUE');\n" +
                            "   END;\n";

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("SEQUENCENAME", tableName +"_SQ");
                    parameters.put("STARTWITH", "1");
                    PreparedStatement stmt = 
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                            con, "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]", parameters);
                    try {
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                } else if (dbmsType == DatabaseOptions.INTERBASE) {
                    sql = "CREATE GENERATOR [GENERATORNAME]";
                } else {
                    sql = dbOptions.autoIncrementTriggerCreation;
                }
                // The trigger script may hold several ";;" separated statements; all are tried,
                // and the first error is rethrown.
                decipherAndExecute(con, sql, tableName, column);
            } catch (SQLException e) {
                System.err.println("Auto-increment trigger creation failed");
                throw e;
            }
        }
    }
    /**
     * Drops the table defined by tableName, drops all associated descriptor tables,
     * then drops the log table associated with the table, drops the associated trigger
     * and deletes the table properties belonging to the table.
     *
     * @param conh connection handler
     * @param tableName table name
     * @throws SQLException error
     */
    public static void deleteTable(ConnectionHandler conh, String tableName)
            throws SQLException {
        Connection con = conh.getConnection();
        String tableNameWithSchema = getTableNameWithSchema(con, tableName);
        // Checks DBMS type
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        if (dbmsType == DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support drop table for Composite Databases.");
        }
        boolean isAutoCommit = con.getAutoCommit();
        StringBuilder errorText = new StringBuilder();
        try {
            con.setAutoCommit(true);
            // Each cleanup step has its own catch, so a failure in one still lets the rest and the
            // table drop run; the failures are gathered in errorText.
            try {
                // Delete descriptor tables before dropping structure table
                MDTableHandler mdth = new MDTableHandler(conh, tableNameWithSchema);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable(con, mdTables[x]);
                }
            } catch (SQLException e) {
                errorText.append("Descriptor table cleanup failed for table " +
                        tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Error while deleting descriptor tables for table " +
                        tableNameWithSchema, e);
                }
            }
            try {
                cleanupTrigger(conh, tableNameWithSchema, "cd_id");
            } catch (Exception e) {
                errorText.append("Trigger cleanup failed for table " + tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Trigger cleanup failed for table " + tableNameWithSchema, e);
                }
            }
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            CacheUpdaterType cacheUpdaterType;
            try {
                cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(
                        dbProps.getCacheUpdaterType(tableNameWithSchema));
            } catch (Exception e) {
                // fall back to the default cache updater type
                cacheUpdaterType = CacheUpdaterType
                        .getTypeOnMaster(CacheUpdaterType.getDefaultType());
            }
            try {
                cacheUpdaterType.dropTableScript(conh, con, tableNameWithSchema);
            } catch (Exception e) {
                errorText.append("Log table cleanup failed for table " + 
                        tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Log table cleanup failed for table " + tableNameWithSchema, e);
                }
            }
            // Properties are deleted only if the drop succeeded; the sequence removal on DBMS type
            // 7 is tried either way.
            try {
                DBUtil.dropTable(con, tableNameWithSchema);
                dbProps.deleteTableProperties(tableNameWithSchema);
            } finally {
                if (dbmsType == DatabaseOptions.POSTGRESQL) {
                    try {
                        Map<String, String> parameters = new HashMap<String, String>();
                        // The sequence name follows the "<table>_cd_id_seq" pattern of type 7
                        // serial columns.
                        parameters.put("SEQUENCENAME", tableNameWithSchema +
                                "_" + "cd_id" + "_seq");
                        PreparedStatement s=
                            SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                                    con, DROP_SCHEMA_SQL, parameters);
                        try {
                            s.executeUpdate();
                        } finally {
                            s.close();
                        }
                    } catch (SQLException e) {
                        // Suppress sequence-drop error, sequence may not exist.
                    }
                }
            }
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
            if (log.isDebugEnabled() && errorText.length() > 0) {
                log.debug(new String(errorText));
            }
        }
    }

    /**
     * Extracts the JChem version stored in the table properties.
     *
     * @param ch JChem connection handler
     * @param tableName the name of the table to check the version for
     * @return JChem version string, empty if not set
     * @throws SQLException errors in the db communication
     */
    public static String getJChemVersion(ConnectionHandler ch, String tableName)
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, false);
        String version = dp.getTableProperty(tableName, "JChemVersion");
        if (version == null) {
            version = "";
        }
        return version;
    }

    /**
     * Extracts the table version as an integer from the table properties.
     *
     * @param ch JChem connection handler
     * @param tableName the name of the table to check the version for
     * @throws SQLException errors in the db communication
     * @return Table version (-1 if no version is stored in the table properties)
     */
    public static int getTableVersion(ConnectionHandler ch, String tableName) 
            throws SQLException {
        return getTableVersion(ch, tableName, false);
    }    
    /**
     * Extracts the table version as an integer from the table properties.
     *
     * @param ch JChem connection handler
     * @param tableName the name of the table to check the version for
     * @param indexTable is it Cartridge table?
     * @throws SQLException errors in the db communication
     * @return integer Table version (-1 if no version is stored in the table properties)
     */
    public static int getTableVersion(ConnectionHandler ch, String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        String versionString = dp.getTableProperty(tableName, "version");
        // A missing version gives -1; otherwise the stored string is turned into an int by
        // TableVersion.
        int version = 0;
        if (versionString == null) {
            version = -1;
        } else {
            version = new TableVersion(versionString).toInt();
        }
        return version;
    }

    /**
     * Return the time stamp for a table to so other processes can check if it
     * was edited while they were using the table.
     *
     * @param dbProp DatabaseProperties
     * @param tableName table name
     * @throws SQLException errors in the db communication
     * @return Timestamp as string
     */
    public static String getTableValidityTimestamp(DatabaseProperties dbProp, String tableName)
            throws SQLException {
        try {
            return createCollectionMetaData(dbProp, tableName).getValidityTimestamp();
        } catch (PersistenceException e) {
            return (String) APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Resets the time stamp for a table.
     *
     * @param dbProp DatabaseProperties
     * @param tableName table name
     * @throws SQLException errors in the db communication
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProp, String tableName)
            throws SQLException {
        try {
            createCollectionMetaData(dbProp, tableName).updateValidityTimestamp();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Stores the current time as the creation time of the table.
     *
     * @param ch connection handler
     * @param tableName table name
     * @param indexTable is it Cartridge table?
     */
    public static void setTableCreationTimestamp(ConnectionHandler ch, String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        String timeString = new Timestamp(System.currentTimeMillis()).toString();
        dp.setTableProperty(tableName, "creationTime", timeString);
    }

    /**
     * Checked if the provided validity timestamps are equal and returns a boolean to tell the result.
     * It can handle null timestamps
     *
     * @param s1 validity timestamp for a table
     * @param s2 validity timestamp for a table
     */
    public static boolean isEqualTimeStamp(String s1, String s2) {
        return PersistenceSupport.checkTimeStamp(s1, s2);
    }

    /**
     * Get standardizer config string from the property table. Needs a
     * ConnectionHandler for checking the property table.
     *
     * @param ch connection handler
     * @param tableName table name
     * @throws SQLException errors in the db communication
     * @return Will be null if doesn't have a property set
     */
    public static String getStandardizerConfig(ConnectionHandler ch, String tableName)
            throws SQLException {
        return getStandardizerConfig(ch, tableName, false);
    }

    /**
     * Get standardizer config string from the property table.
     *
     * @param dbProp Database Properties
     * @param tableName table name
     * @throws SQLException errors in the db communication
     * @return Will be null if doesn't have a property set
     */
    public static String getStandardizerConfig(DatabaseProperties dbProp, String tableName)
            throws SQLException {
        return dbProp.getTableProperty(tableName, "standardizerConfig");
    }

    /**
     * Get standardizer config string from the property table.
     *
     * @param ch connection to DB
     * @param tableName table name
     * @param indexTable is it Cartridge table?
     * @throws SQLException errors in the db communication
     * @return Will be null if doesn't have a property set
     */
    public static String getStandardizerConfig(ConnectionHandler ch, String tableName,
            boolean indexTable) throws SQLException {
        try {
            return createCollectionMetaData(ch, tableName, indexTable).getStandardizerConfig();
        } catch (PersistenceException e) {
            return (String) APIEvolutionSupport.throwSQLException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(ConnectionHandler ch,
            String tableName, boolean indexTable) throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(ch,
                    indexTable, tableName);
        } catch (PersistenceException e) {
            return (StructureCollectionMetaData) APIEvolutionSupport.throwSQLException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(DatabaseProperties dbProps,
            String tableName) throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(dbProps, tableName);
        } catch (PersistenceException e) {
            return (StructureCollectionMetaData) APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Get a {@link Standardizer} for the table.
     *
     * @param ch connection handler
     * @param tableName table name
     * @throws SQLException errors in the db communication
     */
    public static Standardizer getStandardizer(ConnectionHandler ch, String tableName)
            throws SQLException {
        return getStandardizer(ch, tableName, false);
    }

    /**
     * Get a {@link Standardizer} for the table.
     *
     * @param ch connection handler
     * @param tableName table name
     * @param indexTable is it Cartridge table?
     * @throws SQLException errors in the db communication
     */
    public static Standardizer getStandardizer(ConnectionHandler ch, String tableName,
            boolean indexTable) throws SQLException {
        Standardizer standardizer;
        String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        if (standardizerConfig == null) {
            // With no stored config the default standardizer configuration is used.
            standardizer = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
        } else {
            standardizer = new Standardizer(standardizerConfig);
        }
        StandardizerUtil.checkStandardizer(standardizer);
        return standardizer;
    }

    /**
     * Get a {@link Standardizer} for the table.
     *
     * @param dbProp Database Properties
     * @param tableName table name
     * @throws SQLException errors in the db communication
     */
    public static Standardizer getStandardizer(DatabaseProperties dbProp, String tableName)
            throws SQLException {
        return getStandardizers(dbProp, tableName, 1)[0];
    }

    /**
     * Get an array of standardizers for the table.
     *
     * @param dbProp Database Properties
     * @param tableName table name
     * @param count count of instances, if 0 then it provides an empty array
     * @throws SQLException errors in the db communication
     */
    public static Standardizer[] getStandardizers(DatabaseProperties dbProp, String tableName,
            int count)
            throws SQLException {
        Standardizer[] standardizers = new Standardizer[count];
        String standardizerConfig = getStandardizerConfig(dbProp, tableName);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        // Each standardizer is built from the config string, so no two share state. A count of 0
        // gives an empty array.
        for (int x = 0; x < count; x++) {
            if (standardizerConfig != null) {
                standardizers[x] = new Standardizer(standardizerConfig);
            } else {
                standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
            }
        }
        return standardizers;
    }

    /**
     * Get an array of standardizers for the table.
     *
     * @param ch connection handler
     * @param tableName table name
     * @param indexTable boolean value informs if it is Cartridge table
     * @param count count of instances, if 0 then it provides an empty array
     * @throws SQLException errors in the db communication
     */
    public static Standardizer[] getStandardizers(ConnectionHandler ch, String tableName,
            boolean indexTable, int count) throws SQLException {
        Standardizer[] standardizers = new Standardizer[count];
        if (count == 0) {
            return standardizers; // empty array
        }
        Standardizer standardizer = getStandardizer(ch, tableName, indexTable);
        standardizers[0] = standardizer;
        // Later entries are copies of the first, so the config is read and checked only once.
        for (int i = 1; i < count; i++) {
            standardizers[i] = new Standardizer(standardizer);
        }
        return standardizers;
    }

    /**
     * Removes the auto-increment trigger from the table.
     *
     * @param conh DB connection handler
     * @param tableName table name
     * @param columnName column to have auto-increment trigger removed
     * @throws SQLException error
     */
    public static void cleanupTrigger(ConnectionHandler conh, String tableName, String columnName)
            throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions= DatabaseOptions.getFromDatabase(conh);
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            int dbmsType = DatabaseOptions.getDBMSType(con);
            String sql;
            if (dbmsType == DatabaseOptions.ORACLE) {
                sql = "DROP TRIGGER [TRIGGERNAME];;\n" +
                      "DROP SEQUENCE [SEQUENCENAME]\n";
            } else if (dbmsType == DatabaseOptions.INTERBASE) {
                sql = "DELETE FROM RDB$GENERATORS\n WHERE RDB$GENERATOR_NAME = '[GENERATORNAME]'";
            } else {
                sql = dbOptions.autoIncrementTriggerCleanup;
            }
            decipherAndExecute(con, sql, tableName, columnName);
        }
    }

    /**
     * Tells if the column which matches colName (case insensitive) is one
     * of the columns in the table (can be case sensitive or not in the databaseMetaData).
     *
     * @param conh DB connection handler
     * @param tName table name
     * @param colName column name to search for
     * @throws SQLException error
     * @return true when the table contains the column
     */
    public static boolean containsColumn(ConnectionHandler conh, String tName, String colName)
            throws SQLException {
        Connection con = conh.getConnection();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.
                createPreparedStatementSqlInjectionSafe(con,
                "SELECT * FROM [TABLENAME] WHERE 1=2", tName);
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            for (int x = 0; x < count; x++) {
                String name = rsmd.getColumnName(x + 1);
                if (name.equalsIgnoreCase(colName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells if the column which matches colName (case insensitive) is one
     * of the columns in the table (can be case sensitive or not in the databaseMetaData),
     * and the column's SQL type name is equal to sqlTypeName.
     *
     * @param conh DB connection handler
     * @param tName table name
     * @param colName column name to search for
     * @param sqlTypeName SQL type name of the column
     * @throws SQLException error
     * @return true when the table contains the column
     */
    public static boolean containsColumn(ConnectionHandler conh, String tName,
            String colName, String sqlTypeName) throws SQLException {
        Connection con = conh.getConnection();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.
                createPreparedStatementSqlInjectionSafe(con,
                "SELECT * FROM [TABLENAME] WHERE 1=2", tName);
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            for (int x = 0; x < count; x++) {
                String name = rsmd.getColumnName(x + 1);
                String typeName = rsmd.getColumnTypeName(x + 1);
                if (name.equalsIgnoreCase(colName) && sqlTypeName.equalsIgnoreCase(typeName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tells if the table has a log table.
     *
     * @param conh DB connection handler
     * @param tName table name
     * @throws SQLException error
     * @return true when the log table exists
     */
    public static boolean hasLogTable(ConnectionHandler conh, String tName) throws SQLException {
        Connection con = conh.getConnection();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.
                createPreparedStatementSqlInjectionSafe(con,
                "SELECT * FROM [TABLENAME] WHERE 1=2", getLogTableName(tName));
        boolean success = true;
        try {
            // Any query failure, not only a missing table, is reported as having no log table.
            stmt.executeQuery();
        } catch (SQLException e) {
            success = false;
        } finally {
            stmt.close();
        }
        return success;
    }

    /**
     * Returns a list of the column names (lower case) of the log table
     * belonging to the table.
     *
     * @param conh DB connection handler
     * @param tableName the name of the table of which column names will be returned
     * @throws SQLException error
     * @return List containing the column names, null when no log table is associated
     *          with the table
     */
    public static List<String> getLogTableColumns(ConnectionHandler conh, String tableName)
            throws SQLException {
        List<String> columns = new ArrayList<String>();
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.
                createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                "SELECT * FROM [TABLENAME] WHERE 1=2", getLogTableName(tableName));
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
                columns.add(rsmd.getColumnName(i).toLowerCase());
            }
        } catch (SQLException e) {
            // A null return means no log table, as opposed to an empty list.
            return null;
        }
        return columns;
    }

    public static String getLogTableName(String tableName) {
        return tableName + "_UL";
    }
    
    public static String getLogSequenceName(String tableName) {
        return tableName + "_USQ";
    }
    
    /**
     * Returns true if the table has only MustFragment for screen query
     * (and not fingerprint)
     */
    public static boolean hasOnlyMustFragmentForScreen(int tableType) {
        return tableType == 4 ||
               tableType == 2;
    }

    /**
     * Returns true if fingerprint data is used in hashcode generation
     */
    public static boolean isFPusedinHashCode(int tableType) {
        // Table types 3 and 1 do not use the fingerprint in the hash code; all other types do.
        boolean notUsed = (tableType == 3 
                || tableType == 1);
        return !notUsed;
    }
    
    public static String getPgSchemaName(Connection connection, String tableName)
            throws SQLException {
        try {
            return PersistenceObjectFactory
                    .createCollectionPhysicalConfiguration(connection, tableName)
                    .getPgSchemaName();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Returns the row data of the given table row for UI
     * @param conh connection handler
     * @param tableName table name
     * @param row row number (based from 1)
     * @return list of maps holding the "name" and "value" of each column
     * @throws java.sql.SQLException errors in the db communication, or if there is no such row
     */
    public static List<Map<String, String>> getRowDataForUi(ConnectionHandler conh, String tableName, int row) throws SQLException {
        List<Map<String, String>> rowData = new ArrayList<Map<String, String>>();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("TABLENAME", tableName);
        String ss;
        int rdbms = DatabaseOptions.getDBMSType(conh);
        switch (rdbms) {
            case DatabaseOptions.ORACLE:
                 // This is a row number without ORDER BY, so which row comes back follows no
                 // defined order. The row number is taken in a subquery, since on DBMS type 1 a
                 // direct rownum comparison can only match row 1.
                 ss = "SELECT * FROM (SELECT t.*, rownum AS rn FROM [TABLENAME] t) WHERE rn = " + row;
                 break;
            case DatabaseOptions.MSSQLSERVER:
                ss = "select * from (select ROW_NUMBER() OVER (ORDER BY db_name()) rownum,* from [TABLENAME]) as t where rownum=" + row;
                break;
            case DatabaseOptions.MYSQL:    
            case DatabaseOptions.POSTGRESQL:
                // OFFSET counts from 0, so row 1 becomes OFFSET 0.
                ss = "SELECT * FROM [TABLENAME] LIMIT 1 OFFSET " + (row - 1);
                break;
            case DatabaseOptions.DERBY:
                ss = "SELECT * FROM (SELECT [TABLENAME].*,ROW_NUMBER() OVER() AS rownum FROM [TABLENAME]) AS tmp WHERE rownum = " + row;
                break;
            default:
                // The default form "LIMIT offset, 1" counts the offset from 0, so row 1 becomes
                // offset 0.
                ss = "SELECT * FROM [TABLENAME] LIMIT " + (row - 1) + ", 1";
        }

        try (PreparedStatement st = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), ss, parameters);
                ResultSet rs = st.executeQuery()) {
            boolean success = rs.next();
            if (!success) {
                 throw new SQLException("No such row: " + row);
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                Map<String, String> column = new HashMap<String, String>();
                column.put("name", rsmd.getColumnName(i));
                Object obj = rs.getObject(i);
                if (obj == null) {
                    column.put("value", "null");
                } else if (obj instanceof Blob) {
                    long length = ((Blob) obj).length();
                    // Blobs longer than 100 bytes show their first 97 bytes plus "...", so the
                    // text is at most 100 characters. The bytes are decoded with the platform
                    // charset.
                    column.put("value", new String(((Blob) obj).getBytes(1, length > 100 ? 97 : (int) length)) + (length > 100 ? "..." : ""));
                } else if (obj instanceof byte[]) {
                    byte[] bytes = (byte[]) obj;
                    column.put("value", new String(bytes, 0, bytes.length > 100 ? 97 : bytes.length) + (bytes.length > 100 ? "..." : ""));
                } else {
                    column.put("value", obj.toString());
                }

                rowData.add(column);
            }
        }

        return rowData;
    }
}
