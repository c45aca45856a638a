package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * The stored form (the cd_markush column) of a Markush structure, made for writing to the
 * database.
 */
public interface CDMarkushToDB {

    /**
     * @return the bytes to store
     * @throws IllegalArgumentException if the data can not be made
     */
    byte[] getData() throws IllegalArgumentException;

    /**
     * @return the supergraph of the structure, null if it is not searchable
     */
    Supergraph getSupergraph();

    /**
     * @return whether the structure can be searched
     */
    boolean isSearchable();
}
