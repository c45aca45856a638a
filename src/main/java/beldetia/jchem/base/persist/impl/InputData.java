package beldetia.jchem.base.persist.impl;

/**
 * The raw input of a record to import (the structure source as read).
 */
public class InputData {

    private final byte[] data;

    /**
     * @param data the input, not copied
     */
    public InputData(byte[] data) {
        // The caller's array is kept, so later changes to it show through here.
        this.data = data;
    }

    /**
     * @return the input, not copied
     */
    public byte[] getAsByteArray() {
        return data;
    }
}
