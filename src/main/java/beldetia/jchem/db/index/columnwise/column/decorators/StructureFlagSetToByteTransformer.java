package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;

/**
 * Stores a flag set in one byte: bit i is set when the flag with ordinal i is in the set. At most
 * eight flags fit, which the store checks when its class is initialized.
 */
public class StructureFlagSetToByteTransformer implements ElementTransformer<StructureFlagSet, Byte> {

    /**
     * The stored form of each flag alone, indexed by ordinal.
     */
    private static final String[] FLAG_CODES = new String[StructureFlag.values().length];

    static {
        // Each flag's code is the string form of a set holding only that flag. transform looks for
        // these codes in a set's string form, and transformBack joins them and parses the result.
        for (StructureFlag flag : StructureFlag.values()) {
            StructureFlagSet single = StructureFlagSet.empty();
            single.add(flag);
            FLAG_CODES[flag.ordinal()] = single.toString();
        }
    }

    @Override
    public Byte transform(StructureFlagSet original) {
        int bits = 0;
        if (original != null) {
            String stored = original.toString();
            for (int i = 0; i < FLAG_CODES.length; i++) {
                if (stored.contains(FLAG_CODES[i])) {
                    // Bit i stands for ordinal i. For example, the flags with ordinals 0 and 2
                    // give 5.
                    bits |= 1 << i;
                }
            }
        }
        // The cast keeps only the low eight bits, so flags with ordinal 8 or more would be lost.
        return (byte) bits;
    }

    @Override
    public StructureFlagSet transformBack(Byte transformed) {
        // The mask undoes sign extension: a stored byte of -128 gives 128, so bit 7 is seen. Null
        // reads as an empty set.
        int bits = transformed == null ? 0 : transformed & 0xFF;
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < FLAG_CODES.length; i++) {
            if ((bits & (1 << i)) != 0) {
                stored.append(FLAG_CODES[i]);
            }
        }
        return StructureFlagSet.fromString(stored.toString());
    }
}
