package beldetia.jchem.base.storage;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * A value for a column of the collection beyond the ones computed from the structure, written
 * with each record.
 */
public class AdditionalColumn {

    private final CollectionFieldType collectionFieldType;

    private final Object value;

    /**
     * @param collectionFieldType the column (name and store type)
     * @param value the value to write into it
     */
    public AdditionalColumn(CollectionFieldType collectionFieldType, Object value) {
        this.collectionFieldType = collectionFieldType;
        // The value is stored as given; it is not checked against or converted to the column's
        // type here.
        this.value = value;
    }

    /**
     * @return the column
     */
    public CollectionFieldType getCollectionFieldType() {
        return collectionFieldType;
    }

    /**
     * @return the value to write
     */
    public Object getValue() {
        return value;
    }
}
