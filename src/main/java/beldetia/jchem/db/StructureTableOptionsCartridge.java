package beldetia.jchem.db;

/**
 * Options for creating the structure table behind an index on a column of another table
 * (an index table): besides the options of a structure table, how duplicates and bad input
 * are handled.
 */
public class StructureTableOptionsCartridge extends StructureTableOptions {

    /**
     * All four settings are fixed when the options are built. The class has no setters, so the
     * values a caller reads back are always the ones passed to the constructor.
     */
    private final boolean duplicateExclusive;
    private final boolean haltOnBadFormat;
    private final int idxSubType;
    private final String errorTableName;

    /**
     * @param name the name of the index table
     * @param tableType the table type code
     * @param duplicateExclusive whether duplicates are rejected against the index only
     * @param haltOnBadFormat whether a structure in a bad format stops the indexing
     * @param idxSubType the sub-type of the index
     * @param errorTableName the table that receives the rows that cannot be indexed
     */
    public StructureTableOptionsCartridge(String name, int tableType, boolean duplicateExclusive,
            boolean haltOnBadFormat, int idxSubType, String errorTableName) {
        // The name and the table type code are kept by the structure-table options. The remaining
        // four settings apply only to the structure table behind an index.
        super(name, tableType);
        this.duplicateExclusive = duplicateExclusive;
        this.haltOnBadFormat = haltOnBadFormat;
        this.idxSubType = idxSubType;
        this.errorTableName = errorTableName;
    }

    public boolean isDuplicateExclusive() {
        return duplicateExclusive;
    }

    public boolean getHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public String getErrorTableName() {
        return errorTableName;
    }
}
