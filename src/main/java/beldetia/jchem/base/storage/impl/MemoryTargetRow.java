package beldetia.jchem.base.storage.impl;

import java.io.Serializable;

/**
 * One saved record of a {@link StringIndexedMemoryTargetCollection}, in its persisted text form.
 */
public class MemoryTargetRow implements Serializable {

    private static final long serialVersionUID = -5592874430946012290L;

    private final String data;

    /**
     * @param data the persisted record
     */
    public MemoryTargetRow(String data) {
        // Stored as given; null is not rejected.
        this.data = data;
    }

    /**
     * @return the persisted record
     */
    public String getData() {
        return data;
    }
}
