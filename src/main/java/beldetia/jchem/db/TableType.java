package beldetia.jchem.db;

/**
 * Types of structure tables, with the codes stored in the property table.
 */
public enum TableType {

    /** Molecules (code 0). */
    MOLECULES(0),
    /** Reactions (code 1). */
    REACTIONS(1),
    /** Any structures: molecules, reactions and queries (code 2). */
    ANY_STRUCTURES(2),
    /** Markush libraries (code 3). */
    MARKUSH_LIBRARIES(3),
    /** Query structures (code 4). */
    QUERY_STRUCTURES(4);

    /**
     * These codes are the values stored in the property table. Changing one makes an existing
     * table read back as another type.
     */
    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    /**
     * @return the code stored in the property table
     */
    public int getLegacyCode() {
        return legacyCode;
    }

    /**
     * @param code a code stored in the property table
     * @return the table type of the code
     * @throws IllegalArgumentException for an unknown code
     */
    public static TableType fromLegacyCode(int code) {
        // Every constant is checked in turn. A code with no constant is an error and never falls
        // back to a default type.
        for (TableType type : values()) {
            if (type.legacyCode == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown table type code: " + code);
    }
}
