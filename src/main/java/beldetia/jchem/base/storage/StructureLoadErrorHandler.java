package beldetia.jchem.base.storage;

/**
 * Told about structures that could not be loaded into a cache, so that loading can go on with the
 * others.
 */
public interface StructureLoadErrorHandler {

    /**
     * @param collectionType type of the collection being loaded
     * @param id id of the structure that failed
     * @param e the failure
     */
    void handleStructureLoadingError(StructureCollectionType collectionType, Integer id, Exception e);
}
