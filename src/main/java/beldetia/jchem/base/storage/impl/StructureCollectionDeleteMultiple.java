package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;

/**
 * Delete of the records matching a condition.
 */
public class StructureCollectionDeleteMultiple extends StructureCollectionModification {

    private final String condition;

    /**
     * @param condition SQL condition of the records to delete, with its WHERE keyword (empty: every
     *        record)
     * @param loggingEnabled whether the delete is logged for the caches of the collection
     */
    public StructureCollectionDeleteMultiple(String condition, boolean loggingEnabled) {
        // The modification type is fixed to DELETEMULTIPLE.
        super(StructureCollectionModificationType.DELETEMULTIPLE, loggingEnabled);
        // Kept as raw SQL text and handed back unchanged; an empty condition deletes every record.
        this.condition = condition;
    }

    /**
     * @return SQL condition of the records to delete
     */
    public String getCondition() {
        return condition;
    }
}
