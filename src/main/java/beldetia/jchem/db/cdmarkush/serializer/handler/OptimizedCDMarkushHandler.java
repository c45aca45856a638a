package beldetia.jchem.db.cdmarkush.serializer.handler;

/**
 * Marks the stored Markush data written by {@link OptimizedCDMarkushToDB}: such data starts with
 * {@link #MAGIC_BYTES}, followed by the Markush code byte and the compressed structure.
 */
public final class OptimizedCDMarkushHandler {

    /**
     * The first bytes of the data of this handler.
     */
    public static final byte[] MAGIC_BYTES = {'O', 'C', 'D', 'M', 1};

    private OptimizedCDMarkushHandler() {
    }

    /**
     * @param data stored Markush data, may be null
     * @return whether the data starts with the magic bytes and has a code byte after them
     */
    public static boolean isCompatibleData(byte[] data) {
        // The data must be longer than the magic bytes, leaving at least one byte for the code.
        // Data of exactly 5 bytes is rejected.
        if (data == null || data.length <= MAGIC_BYTES.length) {
            return false;
        }
        // Only the prefix is compared. Neither the code byte nor the payload is checked here.
        for (int i = 0; i < MAGIC_BYTES.length; i++) {
            if (data[i] != MAGIC_BYTES[i]) {
                return false;
            }
        }
        return true;
    }
}
