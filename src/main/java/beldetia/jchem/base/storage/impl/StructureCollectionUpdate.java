package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * Update of one record, found by its id.
 */
public class StructureCollectionUpdate extends StructureCollectionModification {

    private final StructureRecord structureRecord;

    /**
     * @param structureRecord the new values of the record, with its id
     * @param loggingEnabled whether the update is logged for the caches of the collection
     */
    public StructureCollectionUpdate(StructureRecord structureRecord, boolean loggingEnabled) {
        // The modification type is fixed to UPDATE.
        super(StructureCollectionModificationType.UPDATE, loggingEnabled);
        // Held by reference; the record itself must carry the id that selects the row to update.
        this.structureRecord = structureRecord;
    }

    /**
     * @return the new values of the record
     */
    public StructureRecord getStructureRecord() {
        return structureRecord;
    }
}
