package beldetia.jchem.db;

/**
 * Names reserved for the columns of structure tables.
 */
public final class FieldConstants {

    /**
     * Column names a user-defined column may not take, besides those of {@link CdTableField}.
     */
    public static final String[] RESERVED_FIELD_NAMES = {
        "cd_id", "cd_structure", "cd_smiles", "cd_smarts", "cd_formula", "cd_sortable_formula",
        "cd_molweight", "cd_hash", "cd_flags", "cd_timestamp", "cd_pre_calculated", "cd_markush"
    };

    /**
     * Holds constants only. The names are lower case.
     */
    private FieldConstants() {
    }
}
