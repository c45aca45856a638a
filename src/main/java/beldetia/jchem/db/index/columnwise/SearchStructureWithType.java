package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.persister.PersistedFormatType;

/**
 * A persisted search structure together with the format it is persisted in.
 */
public class SearchStructureWithType {

    private final PersistedFormatType type;
    /**
     * The array is kept as given. getData returns the same array, so changes made through either
     * end show in the other.
     */
    private final byte[] data;

    /**
     * @param type the format of the data
     * @param data the persisted structure, may be null
     */
    public SearchStructureWithType(PersistedFormatType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * @return the format of the data
     */
    public PersistedFormatType getType() {
        return type;
    }

    /**
     * @return the persisted structure, may be null
     */
    public byte[] getData() {
        return data;
    }
}
