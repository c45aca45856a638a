package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.Types;
import java.util.Map;

/**
 * Class that hides which type is really used for the field. 
 */
public class CdTableFieldHandler {

    /**
     * Wraps one field and turns its enum metadata into DBMS-specific DDL fragments.
     */
    private final CdTableField cdTableField;


    public CdTableFieldHandler(CdTableField cdTableField) {
        this.cdTableField = cdTableField;
    }


    /**
     * Returns size string for the field.
     * @param sqlType 
     * @param dbmsType
     * @return size string for the field. Empty if no size specified.
     */
    private String getSizeString(int sqlType, int dbmsType) {
        // Only VARCHAR fields get their configured size; BLOB gets a size just for DBMS type 6,
        // every other type gets no size suffix.
        if (sqlType == Types.BLOB && dbmsType == DatabaseOptions.DB2) {
            return "(1M)";
        } else if (sqlType == Types.VARCHAR) {
            int size = cdTableField.getSize();
            // The size is clamped by DBMS type: raised to at least 4000 for type 1 and capped at
            // 255 for type 4, so a 1000 field yields (4000) and (255) respectively.
            if (dbmsType == DatabaseOptions.ORACLE && size < 4000) {
                size = 4000;
            }
            if (dbmsType == DatabaseOptions.ACCESS && size > 255) {
                size = 255;
            }
            return "(" + size + ")";
        }
        return "";
    }


    public String getCreateTableScript(TypeConverter tc, int dbmsType) {
        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);
        // Produces e.g. "cd_taut_hash INTEGER NOT NULL"; the local type name comes from the
        // converter for the given connection.
        return cdTableField.getFieldName()
                + " " + localType
                + getSizeString(sqlType, dbmsType)
                + (cdTableField.isNullable() ? "" : " NOT NULL");
    }


    /**
     * Writes INDEXNAME and TABLENAME into the caller's map and returns a template with
     * placeholders; returns null, leaving the map untouched, when the field has no index postfix.
     */
    public String getCreateIndexScript(String tableName, int dbmsType, Map<String, String> parameters) {
        String indexNamePostFix = cdTableField.getIndexPostFix();
        if (indexNamePostFix == null) {
            return null;
        }
        parameters.put("INDEXNAME", TableInfo.getIndexNamePrefix(dbmsType, tableName) + "_" + indexNamePostFix);
        parameters.put("TABLENAME", tableName);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (" + cdTableField.getFieldName() + ")");
        return sb.toString();
    }

    /**
     * Creates the column definition used when altering the table.
     * @param tc
     * @param dbmsType
     * @return ALTER expression like: cd_taut_hash INTEGER DEFAULT 0 NOT NULL
     */
    public String getAlterTableScript(TypeConverter tc, int dbmsType) {
        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);
        StringBuilder sb = new StringBuilder(cdTableField.getFieldName() + " " + localType);
        sb.append(getSizeString(sqlType, dbmsType));
        if (cdTableField.isNullable()) {
            // some database types get no explicit NULL
            if (dbmsType != DatabaseOptions.DB2 && dbmsType != DatabaseOptions.INTERBASE && dbmsType != DatabaseOptions.DERBY) {
                sb.append(" NULL");
            }
        } else {
            // DEFAULT 0 lets a NOT NULL integer column be added to a table that already has rows;
            // DBMS type 4 gets no default.
            if (sqlType == Types.INTEGER && dbmsType != DatabaseOptions.ACCESS) {
                sb.append(" DEFAULT 0 ");
            }
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /**
     * Returns the script to be executed after the alter table script.
     * @return the finalization script, or null if no script is to be executed
     * afterwards
     */
    public String getAlterTableScriptFinalization(int dbmsType) {
        return null;
    }


}
