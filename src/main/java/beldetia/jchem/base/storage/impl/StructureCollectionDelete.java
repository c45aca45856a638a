package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;

/**
 * Delete of one record by its id.
 */
public class StructureCollectionDelete extends StructureCollectionModification {

    /**
     * Boxed, and the constructor does not check it for null.
     */
    private final Long id;

    /**
     * @param id id of the record to delete
     * @param loggingEnabled whether the delete is logged for the caches of the collection
     */
    public StructureCollectionDelete(Long id, boolean loggingEnabled) {
        // The modification type is fixed to DELETE; only the logging flag varies.
        super(StructureCollectionModificationType.DELETE, loggingEnabled);
        this.id = id;
    }

    /**
     * @return id of the record to delete
     */
    public Long getId() {
        return id;
    }
}
