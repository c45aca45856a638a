package beldetia.jchem.db.cdmarkush;

import beldetia.jchem.db.cdmarkush.serializer.handler.OptimizedCDMarkushToDB;
import beldetia.struc.Molecule;

/**
 * Makes the stored form of Markush structures.
 */
public class CDMarkushHandler {

    /**
     * The constructor is package-private; outside code gets the shared instance through
     * CDMarkushUtil.getDefaultHandler.
     */
    CDMarkushHandler() {
    }

    /**
     * @param markush the structure
     * @return its stored form
     * @throws IllegalArgumentException if the supergraph of the structure can not be made
     */
    public CDMarkushToDB createData(Molecule markush) {
        // Each call makes a new stored form, and nothing is shared between calls.
        return new OptimizedCDMarkushToDB(markush);
    }
}
