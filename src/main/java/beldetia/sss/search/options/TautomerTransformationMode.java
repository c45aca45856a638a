package beldetia.sss.search.options;

/**
 * How the tautomer used for tautomer comparison is generated.
 */
public enum TautomerTransformationMode {

    /** The generic tautomer: every tautomer of a structure gives the same form. */
    GENERIC,

    /** The canonical tautomer of the structure. */
    CANONICAL,

    /** The normal (most stable) tautomer, followed by canonicalisation. */
    NORMAL_CANONICAL
}
