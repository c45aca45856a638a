package beldetia.jchem.db.index;

/**
 * A store holding the {@link MolIndexEntry} data of a structure collection, addressed by entry
 * index. Search contexts keep a reference to the store their entries come from.
 */
public interface MolIndexStore {

    /**
     * @param index the index of the entry
     * @return the entry
     * @throws IndexOutOfBoundsException if there is no entry with the index
     */
    MolIndexEntry get(int index);
}
