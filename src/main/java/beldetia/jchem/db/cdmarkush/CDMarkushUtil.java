package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;

/**
 * Helpers of the stored Markush form. The stored bytes are: the magic bytes of the handler that
 * wrote them, one byte holding the {@link MarkushCode}, then the handler's payload.
 */
public final class CDMarkushUtil {

    /**
     * One handler is shared by all callers; it has no fields.
     */
    private static final CDMarkushHandler DEFAULT_HANDLER = new CDMarkushHandler();

    private CDMarkushUtil() {
    }

    /**
     * Tells whether a stored Markush structure can be searched; the code is stored right after
     * the magic bytes.
     */
    public enum MarkushCode {

        /** The structure is stored with its supergraph and can be searched. */
        SEARCHABLE((byte) 1, true),

        /** The structure (e.g. an empty one or a reaction) has no supergraph and is not searched. */
        UNSEARCHABLE((byte) 2, false);

        private final byte code;
        private final boolean searchable;

        MarkushCode(byte code, boolean searchable) {
            this.code = code;
            this.searchable = searchable;
        }

        /**
         * @return whether structures with this code can be searched
         */
        public boolean isSearchable() {
            return searchable;
        }

        /**
         * @param code a stored code byte
         * @return the code it stands for
         * @throws IllegalArgumentException if the byte stands for no code
         */
        public static MarkushCode valueOf(byte code) {
            // Any byte that matches neither code throws, so an unknown stored code fails instead
            // of defaulting.
            for (MarkushCode markushCode : values()) {
                if (markushCode.code == code) {
                    return markushCode;
                }
            }
            throw new IllegalArgumentException("Unknown Markush code: " + code);
        }
    }

    /**
     * A supergraph can only be made of a structure with atoms that is not a reaction.
     *
     * @param structure the structure
     * @return the code of the structure
     */
    public static MarkushCode calcMarkushCode(Molecule structure) {
        // Null is accepted and gives UNSEARCHABLE, as do structures with no atoms and reactions.
        if (structure == null || structure.getAtomCount() == 0 || structure.isReaction()) {
            return MarkushCode.UNSEARCHABLE;
        }
        return MarkushCode.SEARCHABLE;
    }

    /**
     * @return the handler that makes the stored form of new structures
     */
    public static CDMarkushHandler getDefaultHandler() {
        return DEFAULT_HANDLER;
    }

    /**
     * @param data the payload
     * @param magicBytes the magic bytes of the handler
     * @param code the code of the structure
     * @return the magic bytes, the code byte and the payload, in this order
     */
    public static byte[] prependMagicBytes(byte[] data, byte[] magicBytes, MarkushCode code) {
        // Example: 5 magic bytes and a 100-byte payload give 106 bytes, with the code at index 5
        // and the payload from index 6.
        byte[] result = new byte[magicBytes.length + 1 + data.length];
        System.arraycopy(magicBytes, 0, result, 0, magicBytes.length);
        // The enum's private field is read directly, since the enclosing class can see a nested
        // type's private members.
        result[magicBytes.length] = code.code;
        System.arraycopy(data, 0, result, magicBytes.length + 1, data.length);
        return result;
    }
}
