/*
 * Keeps an ordered list of collection field types. Adding a field checks its name against the
 * existing names with exact comparison, while lookup matches names ignoring case.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Implementation of {@link CollectionFieldMetaData}
 * 
 */
public class CollectionFieldMetaDataImpl<T extends CollectionFieldType> implements CollectionFieldMetaData<T> {

    private final List<T> fieldTypes = new ArrayList<T>();

    /**
     * Returns the backing list itself, so additions made through it skip addField's duplicate
     * check.
     */
    @Override
    public List<T> getFieldList() {
        return fieldTypes;
    }

    /**
     * Returns false and leaves the list unchanged if a field with exactly the same name exists;
     * "ID" and "id" can both be added, and getField then returns whichever was added first.
     */
    @Override
    public boolean addField(T field) {
        for (CollectionFieldType fieldType : fieldTypes) {
            if (fieldType.getName().equals(field.getName())) {
                return false;
            }
        }
        fieldTypes.add(field);
        return true;
    }

    /**
     * A null name yields null; otherwise a linear scan returns the first case-insensitive match,
     * or null when none matches.
     */
    @Override
    public T getField(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        for (int i = 0; i < fieldTypes.size(); i++) {
            T currentFieldType = fieldTypes.get(i);
            if (fieldName.equalsIgnoreCase(currentFieldType.getName())) {
                return currentFieldType;
            }
        }
        return null;
    }
}
