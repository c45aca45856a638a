package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * A Markush structure read back from its stored form (the cd_markush column).
 */
public interface CDMarkushFromDB {

    /**
     * @return the Markush structure
     * @throws IllegalArgumentException if the structure is not searchable or can not be read
     */
    Molecule getMarkush() throws IllegalArgumentException;

    /**
     * @return the supergraph of the Markush structure
     * @throws IllegalArgumentException if the structure is not searchable or can not be read
     */
    Supergraph getSupergraph() throws IllegalArgumentException;

    /**
     * @return whether the stored structure can be searched
     */
    boolean isSearchable();
}
