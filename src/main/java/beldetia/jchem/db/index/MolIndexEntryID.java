package beldetia.jchem.db.index;

/**
 * The identity of an index entry as reported with a hit: its cd_id and the extra information
 * (e.g. the row id) that belongs to it.
 */
public abstract class MolIndexEntryID {

    /**
     * @return the cd_id of the structure
     */
    public abstract int getCdId();

    /**
     * @return the extra information of the entry, may be null
     */
    public abstract byte[] getExtraInformation();
}
