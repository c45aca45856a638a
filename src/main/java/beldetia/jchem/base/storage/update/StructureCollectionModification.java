package beldetia.jchem.base.storage.update;

/**
 * One change of a structure collection, carried out by
 * {@link beldetia.jchem.base.storage.StructureCollection#handleRecord(StructureCollectionModification)}.
 */
public abstract class StructureCollectionModification {

    /**
     * Both fields are final, so a modification keeps its kind and logging flag for its whole life.
     */
    private final StructureCollectionModificationType modificationType;

    private final boolean loggingEnabled;

    /**
     * @param modificationType kind of the change
     * @param loggingEnabled whether the change is logged for the caches of the collection
     */
    protected StructureCollectionModification(StructureCollectionModificationType modificationType,
            boolean loggingEnabled) {
        // Nothing is checked here, so a null type is stored as given.
        this.modificationType = modificationType;
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * @return kind of the change
     */
    public StructureCollectionModificationType getModificationType() {
        return modificationType;
    }

    /**
     * @return true if the change is logged for the caches of the collection
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
