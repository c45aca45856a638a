package beldetia.jchem.base.storage;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * The flags of one structure. The set is stored as a string of one character per flag (see
 * {@link StructureFlag}); {@link #toString()} and {@link #fromString(String)} convert between the
 * two forms.
 */
public final class StructureFlagSet implements Serializable {

    private static final long serialVersionUID = -3125474180938164451L;

    /**
     * The set is mutable through add, which changes hashCode; do not change a set while it is a
     * key or element of a hash collection.
     */
    private final EnumSet<StructureFlag> flags;

    private StructureFlagSet(EnumSet<StructureFlag> flags) {
        this.flags = flags;
    }

    /**
     * @return a new set without flags
     */
    public static StructureFlagSet empty() {
        // Each call returns a new set, so adding to one never affects another.
        return new StructureFlagSet(EnumSet.noneOf(StructureFlag.class));
    }

    /**
     * Reads the stored form. Characters that stand for no flag are ignored.
     *
     * @param flags the stored string, may be null (no flags)
     * @return a new set with the flags found in the string
     */
    public static StructureFlagSet fromString(String flags) {
        StructureFlagSet set = empty();
        if (flags != null) {
            for (StructureFlag flag : StructureFlag.values()) {
                // The lookup ignores order, repeats and unknown characters, e.g. "xmcm" gives
                // MARKUSH and CHIRAL, which toString writes as "mc".
                if (flags.indexOf(flag.getCode()) != -1) {
                    set.flags.add(flag);
                }
            }
        }
        return set;
    }

    /**
     * @param flag flag to add
     */
    public void add(StructureFlag flag) {
        flags.add(flag);
    }

    /**
     * @param other set whose flags are added to this one
     */
    public void add(StructureFlagSet other) {
        if (other != null) {
            // A null set adds nothing.
            flags.addAll(other.flags);
        }
    }

    /**
     * The search structure of Markush entries is kept in the compact binary format; all other
     * entries are kept as (CX)SMILES.
     *
     * @return true if the search structure is stored in compact form
     */
    public boolean isCompressedFormat() {
        // The compact format depends on the MARKUSH flag alone.
        return isMarkush();
    }

    /**
     * @return true if the MARKUSH flag is set
     */
    public boolean isMarkush() {
        return flags.contains(StructureFlag.MARKUSH);
    }

    /**
     * @return true if the CHIRAL flag is set
     */
    public boolean isChiral() {
        return flags.contains(StructureFlag.CHIRAL);
    }

    /**
     * @return true if the NO_RING_INFO_IN_FP flag is set
     */
    public boolean isNoRingInfoInFp() {
        return flags.contains(StructureFlag.NO_RING_INFO_IN_FP);
    }

    /**
     * @return true if the REACTION_MAPPING_INCOMPLETE flag is set
     */
    public boolean isReactionMappingIncomplete() {
        return flags.contains(StructureFlag.REACTION_MAPPING_INCOMPLETE);
    }

    @Override
    public boolean equals(Object o) {
        // Only the flags are compared. A null or non-StructureFlagSet argument gives false.
        return o instanceof StructureFlagSet && ((StructureFlagSet) o).flags.equals(flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    /**
     * @return the stored form: one character per flag, in the order of {@link StructureFlag}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // EnumSet iterates in declaration order, not insertion order, so equal sets always give
        // the same string. Reordering the constants changes the strings that are written, though
        // fromString still reads either order.
        for (StructureFlag flag : flags) {
            sb.append(flag.getCode());
        }
        return sb.toString();
    }
}
