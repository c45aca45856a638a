package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

import java.util.List;

/**
 * The fields (columns) of a structure collection.
 *
 * @param <T> type of the field descriptions
 */
public interface CollectionFieldMetaData<T extends CollectionFieldType> {

    /**
     * @param field the field to add
     * @return false if a field of the same name is already there
     */
    boolean addField(T field);

    /**
     * @param fieldName name of a field, in any case
     * @return the field, or null if there is none of that name
     */
    T getField(String fieldName);

    /**
     * @return every field, in column order
     */
    List<T> getFieldList();
}
