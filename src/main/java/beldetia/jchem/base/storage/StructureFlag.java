package beldetia.jchem.base.storage;

/**
 * A flag stored with a structure in the {@code cd_flags} column. Each flag is written as one
 * character, so a set of flags is a short string such as {@code "cm"}.
 */
public enum StructureFlag {

    /** The reaction fingerprint was made from an incomplete atom mapping. */
    REACTION_MAPPING_INCOMPLETE('r'),

    /** The fingerprint was made without ring information. */
    NO_RING_INFO_IN_FP('n'),

    /** The structure is a Markush structure; its search structure is kept in compact form. */
    MARKUSH('m'),

    /** The structure has its chiral flag set. */
    CHIRAL('c');

    /**
     * Codes must be distinct single characters. A set is read back by searching for each code, so
     * two flags sharing a code could not be told apart in the stored string.
     */
    private final char code;

    StructureFlag(char code) {
        this.code = code;
    }

    /**
     * @return the character that stands for this flag in the stored string
     */
    char getCode() {
        return code;
    }
}
