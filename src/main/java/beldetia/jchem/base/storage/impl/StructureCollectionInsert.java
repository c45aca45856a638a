package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * Insert of one record.
 */
public class StructureCollectionInsert extends StructureCollectionModification {

    private final StructureRecord structureRecord;

    /**
     * Only records the request; setting the id is left to whoever runs the insert.
     */
    private final boolean returnId;

    /**
     * @param structureRecord the record to insert
     * @param returnId whether the id given to the new record must be set in it
     * @param loggingEnabled whether the insert is logged for the caches of the collection
     */
    public StructureCollectionInsert(StructureRecord structureRecord, boolean returnId, boolean loggingEnabled) {
        super(StructureCollectionModificationType.INSERT, loggingEnabled);
        // Held by reference, not copied, so an id set into this record is seen by every holder of
        // the same object.
        this.structureRecord = structureRecord;
        this.returnId = returnId;
    }

    /**
     * @return the record to insert
     */
    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    /**
     * @return true if the id given to the new record must be set in it
     */
    public boolean isReturnId() {
        return returnId;
    }
}
