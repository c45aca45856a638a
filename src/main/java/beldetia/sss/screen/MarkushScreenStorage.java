package beldetia.sss.screen;

/**
 * Markush screening data of one structure, in its raw (stored) form.
 */
public class MarkushScreenStorage {

    private final byte[] rawData;

    MarkushScreenStorage(byte[] rawData) {
        // Stored without copying; callers in this package pass fresh or cloned arrays.
        this.rawData = rawData;
    }

    /** @return the size of the raw data in bytes */
    public int getRawDataSize() {
        return rawData.length;
    }

    /** @return a copy of the raw data */
    public byte[] toRawData() {
        return rawData.clone();
    }

    byte[] data() {
        // The internal array, not a copy; readers must not change it.
        return rawData;
    }
}
