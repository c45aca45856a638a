package beldetia.jchem.base.persist.impl;

import java.io.Serializable;

/**
 * Description of one field (column) of a structure collection.
 */
public class CollectionFieldType implements Serializable {

    /**
     * Fixed so serialized descriptions stay readable across compatible changes of the class.
     */
    private static final long serialVersionUID = 8150467447264905528L;

    /** Column name, in the case the collection uses for field names. */
    protected String name;

    /** Store type of the column: a {@link java.sql.Types} code. */
    protected int storeType;

    /** Largest value the column takes (characters or bytes). */
    protected int maxSize = Integer.MAX_VALUE;

    /**
     * @return name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * @return store type of the field, a {@link java.sql.Types} code
     */
    public int getStoreType() {
        return storeType;
    }

    /**
     * @return largest size a value of the field may have
     */
    public int getMaxSize() {
        // Integer.MAX_VALUE unless a size was set.
        return maxSize;
    }

    @Override
    public String toString() {
        // Example: "ID(type 4, max 2147483647)" for an INTEGER column whose size was never set.
        return name + "(type " + storeType + ", max " + maxSize + ")";
    }
}
