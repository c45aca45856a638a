package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * A column of a structure table, as read from the metadata of the table.
 */
public class SqlCollectionFieldType extends CollectionFieldType {

    /**
     * Fixed so serialized columns stay readable; autoIncrement is part of the serialized form.
     */
    private static final long serialVersionUID = -2913387066240938117L;

    /**
     * Defaults to false until setAutoIncrement is called.
     */
    private boolean autoIncrement;

    /**
     * @param name column name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param storeType column type, a {@link java.sql.Types} code
     */
    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    /**
     * @param maxSize largest size of a value of the column
     */
    public void setMaxSize(int maxSize) {
        // Replaces the Integer.MAX_VALUE default, which stands for no limit given.
        this.maxSize = maxSize;
    }

    /**
     * @param autoIncrement whether the database fills the column itself
     */
    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /**
     * @return true if the database fills the column itself
     */
    public boolean isAutoIncrement() {
        return autoIncrement;
    }
}
