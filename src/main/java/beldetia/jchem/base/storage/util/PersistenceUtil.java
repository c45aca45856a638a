package beldetia.jchem.base.storage.util;

/**
 * Naming rules of the persistence layer.
 */
public final class PersistenceUtil {

    /** Joins the structure table name and the descriptor name in a descriptor table name. */
    private static final String MD_TABLE_SEPARATOR = "_MD_";

    private PersistenceUtil() {
    }

    /**
     * @param structureTableName name of the structure table
     * @param descriptorName name of the molecular descriptor
     * @return name of the table that keeps the descriptor of the structure table
     */
    public static String getMdTableName(String structureTableName, String descriptorName) {
        // For example, getMdTableName("STRUCT", "PF") gives "STRUCT_MD_PF". No case change and no
        // length check is made.
        return structureTableName + MD_TABLE_SEPARATOR + descriptorName;
    }
}
