package beldetia.jchem.base.storage.update;

/**
 * Kind of a {@link StructureCollectionModification}.
 */
public enum StructureCollectionModificationType {

    /** Insert of one record. */
    INSERT,

    /** Update of one record. */
    UPDATE,

    /** Delete of one record by its id. */
    DELETE,

    /** Delete of the records matching a condition. */
    DELETEMULTIPLE
}
