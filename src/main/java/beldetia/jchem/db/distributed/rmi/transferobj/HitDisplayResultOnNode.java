package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;
import java.util.List;

/**
 * Stores molecules and fetched data fields for the hits.
 * <p>
 * The molecules are stored as a single list (of MolHeader or MolBin objects).
 * <p>
 * The fetched data fields are stored in a list of object arrays, 
 * containing the row for a given molecule in the same position as the molecule itself.
 */
public class HitDisplayResultOnNode implements Serializable {
    /**
     * Changing this value breaks deserialization of instances serialized with the current value,
     * so it must stay fixed while the serialized form is compatible.
     */
    private static final long serialVersionUID = -4559591680517846098L;

    
    /**
     * Hits of this entity on one node. 
     * Must be List of MolHeader or List of MolBin. 
     */
    private final Object molecules;
    
    /**
     * List of fetched data fields for the hits on this node.
     * Size of the outer list is the hit count (on this node).
     * Each inner array is the fetched data fields for one hit. 
     * The inner arrays may be null (if no data was fetched).
     */
    private final List<Object[]> dataFieldValues;

    /**
     * Simplest constructor.
     * <p>
     * Note that {@code dataFieldValues} may be null if 
     * no data fields were added to the search result.
     *  
     * @param molecules Hits of this entity on one node.
     * Must be {@code List<MolHeader>} or {@code List<MolBin>}. 
     * 
     * @param dataFieldValues List of fetched data fields for the hits on this node.
     * Size of the outer list must be the same as hit count, i.e. {@code molecules.size()}.
     * Each inner array is the fetched data fields for one hit.
     * The inner arrays may be null. 
     */
    public HitDisplayResultOnNode(Object molecules, List<Object[]> dataFieldValues) {
        // Neither argument is checked or copied; the caller keeps ownership of both lists, and a
        // size mismatch with the molecule list is not detected here.
        this.molecules = molecules;
        this.dataFieldValues = dataFieldValues;
    }

    /**
     * Hits of this entity on one node. 
     * 
     * @return List of MolHeader or List of MolBin. 
     */
    public Object getMolecules() {
        // Callers have to cast the result to the list type the producer used, since the field is
        // typed as Object.
        return molecules;
    }

    /**
     * List of fetched data fields for the hits on this node.
     * <p>
     * Size of the outer list is the hit count (on this node).
     * <p>
     * Each inner array is the fetched data fields for one hit.
     * The inner arrays may be null. 
     *  
     * @return the fetched data fields, one array per hit
     */
    public List<Object[]> getDataFieldValues() {
        // May return null when no data fields were added to the search result.
        return dataFieldValues;
    }
}
