package beldetia.jchem.base.storage;

import beldetia.jchem.db.TableType;

/**
 * Type of structure collection.
 */
public enum StructureCollectionType {

    /**
     * Molecule collection.
     */
    MOLECULES,

    /**
     * Reaction collection.
     */
    REACTIONS,

    /**
     * Any structure collection, including molecules, reactions and queries.
     */
    ANY_STRUCTURES,

    /**
     * Markush library collection.
     */
    MARKUSH_LIBRARIES,

    /**
     * Collections of Markush queries for forward/reverse search.
     */
    QUERY_STRUCTURES;

    /**
     * Gets default collection type for configuration.
     *
     * @return collection type
     */
    public static StructureCollectionType getDefault() {
        return MOLECULES;
    }

    /**
     * Gets table type constant from table type enum.
     *
     * @return the corresponding table type constant
     */
    public int getTableTypeConstant() {
        // These constants are persisted table type codes, so they must not be renumbered;
        // HashCodeUtil.hasOnlyMustFragmentForScreen compares against 2 and 4 directly.
        switch (this) {
            case ANY_STRUCTURES:
                return 2;
            case MARKUSH_LIBRARIES:
                return 3;
            case MOLECULES:
                return 0;
            case QUERY_STRUCTURES:
                return 4;
            case REACTIONS:
                return 1;
            default:
                // Reached only if a constant is added without extending this switch.
                throw new IllegalArgumentException("Unexpected collection type:" + this);
        }
    }

    /**
     * Create structure collection type enum value from table type.
     *
     * @param tableType table type
     * @return structure collection type
     */
    public static StructureCollectionType fromTableTypeConstant(final int tableType) {
        // Decoding goes through TableType, so an unknown code may fail there before reaching the
        // default branch.
        switch (TableType.fromLegacyCode(tableType)) {
            case ANY_STRUCTURES:
                return ANY_STRUCTURES;
            case MARKUSH_LIBRARIES:
                return MARKUSH_LIBRARIES;
            case MOLECULES:
                return MOLECULES;
            case QUERY_STRUCTURES:
                return QUERY_STRUCTURES;
            case REACTIONS:
                return REACTIONS;
            default:
                throw new IllegalArgumentException("Unexpected table type:" + tableType);
        }
    }

    /**
     * Gets molecule collection type
     *
     * @return true for molecule collection type
     */
    public boolean isMolecule() {
        return this == MOLECULES;
    }

    /**
     * Gets reaction collection type
     *
     * @return true for reaction collection type
     */
    public boolean isReaction() {
        return this == REACTIONS;
    }

    /**
     * Gets query collection type
     *
     * @return true for query collection type
     */
    public boolean isQuery() {
        return this == QUERY_STRUCTURES;
    }

    /**
     * Gets markush collection type
     *
     * @return true for markush collection type
     */
    public boolean isMarkush() {
        return this == MARKUSH_LIBRARIES;
    }

    /**
     * Gets any collection type
     *
     * @return true for any collection type
     */
    public boolean isAny() {
        return this == ANY_STRUCTURES;
    }
}
