package beldetia.jchem.base.persister;

import beldetia.jchem.base.storage.StructureFlagSet;

/**
 * Format of a persisted search structure.
 */
public enum PersistedFormatType {

    /** Compact binary format (Markush structures). */
    COMPACT,

    /** (CX)SMILES text. */
    CXSMILES;

    /**
     * @param flags the flags stored with the structure
     * @return the format the flags tell
     */
    public static PersistedFormatType fromStructureFlagSet(StructureFlagSet flags) {
        // Null flags, or flags without the compressed-format flag, mean CXSMILES.
        return flags != null && flags.isCompressedFormat() ? COMPACT : CXSMILES;
    }
}
