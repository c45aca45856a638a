package beldetia.jchem.db;

/**
 * Table type names and fingerprint defaults, indexed by the table type code (0 molecules,
 * 1 reactions, 2 any structures, 3 Markush libraries, 4 query structures).
 */
public interface TableTypeConstants {

    /** Names of the table types, as shown to the user. */
    String[] TABLE_TYPE_NAMES = {
        "molecules", "reactions", "any structures", "Markush libraries", "query structures"
    };

    /** Default fingerprint length in 32-bit words. */
    int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};

    /** Default number of bits set for each pattern. */
    int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 3, 2, 2, 2};

    /** Default maximal pattern length in bonds. */
    int[] FP_DEFAULT_PATTERN_LENGTH = {6, 5, 6, 6, 6};
}
