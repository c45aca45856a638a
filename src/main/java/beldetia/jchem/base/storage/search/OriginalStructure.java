package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;

/**
 * The structure of a record as it was stored (cd_structure), with its chiral flag.
 */
public abstract class OriginalStructure {

    /**
     * @return the stored structure
     */
    public abstract byte[] getStructure();

    /**
     * @return the chiral flag of the structure, or null if unknown
     */
    public abstract Boolean getChiralFlag() throws PersistenceException;
}
