package beldetia.jchem.db;

import java.sql.Types;

/**
 * Enumeration of cd table fields.
 */
public enum CdTableField {

    /**
     * cd_taut_hash -> INTEGER, not nullable
     * INDEX: default
     */
    TAUTOMER_HASH_FIELD("cd_taut_hash", "[Tautomer hash code]", Types.INTEGER, false, "thx", 0, null),

    /**
     * cd_taut_frag_hash -> VARCHAR, nullable, previously BLOB
     */
    TAUTOMER_FRAGMENT_HASH_FIELD("cd_taut_frag_hash", "[Tautomer hash code by fragments]", Types.VARCHAR, true, null, 1000,
        Types.BLOB),

    /**
     * cd_screen_descriptor -> VARCHAR, nullable
     */
    SCREEN_DESCRIPTOR_FIELD("cd_screen_descriptor", "[Screen descriptor bytes]", Types.VARCHAR, true, null, 1000, null);


    /**
     * Name of the field used for queries.
     */
    private final String fieldName;

    /**
     * Alternative name of the field.
     */
    private final String otherFieldName;

    /**
     * Field's SQL type. 
     */
    private final int sqlType;

    /**
     * False makes the generated column definitions carry NOT NULL, and for INTEGER columns on most
     * DBMS types also DEFAULT 0.
     */
    private final boolean isNullable;

    /**
     * Appended after an underscore to the table's index name prefix; null means no index script is
     * produced.
     */
    private final String indexPostFix;

    /**
     * Field max size.
     */
    private final int size;

    /**
     * Previous SQL type of the field, or null if it has not changed.
     */
    private final Integer obsoleteSqlType;


    /**
     * A null indexPostFix means no index is created for the field; obsoleteSqlType is null unless
     * the column type changed, as for the fragment hash that moved from BLOB to VARCHAR.
     */
    CdTableField(String fieldName, String otherFieldName, int sqlType, boolean isNullable, String indexPostFix,
            int size, Integer obsoleteSqlType) {
        this.fieldName = fieldName;
        this.otherFieldName = otherFieldName;
        this.sqlType = sqlType;
        this.isNullable = isNullable;
        this.indexPostFix = indexPostFix;
        this.size = size;
        this.obsoleteSqlType = obsoleteSqlType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOtherFieldName() {
        return otherFieldName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public String getIndexPostFix() {
        return indexPostFix;
    }

    public int getSize() {
        return size;
    }

    public Integer getObsoleteSqlType() {
        return obsoleteSqlType;
    }

}
