/*
 * Builds the byte record stored for a Markush structure and keeps the Supergraph made along the
 * way. The constructor does all the work. It computes the Markush code. For a searchable structure
 * it strips query properties from a clone, builds a Supergraph from that clone, then serializes
 * and compresses the Supergraph's saved structure. For an unsearchable structure it compresses an
 * empty array instead. Finally it prepends the magic bytes and the code, which the matching reader
 * expects with the code byte right after the magic bytes.
 */
package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.sss.search.util.EmptyArrays;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.util.Compression;

import com.beldetia.util.serialization.MoleculeSerializer;

public class OptimizedCDMarkushToDB implements CDMarkushToDB{

    private final boolean isSearchable;
    private Supergraph supergraph = null;
    private byte[] data = null;
    
    public OptimizedCDMarkushToDB(Molecule structure) {
        final CDMarkushUtil.MarkushCode code = CDMarkushUtil.calcMarkushCode(structure);
        isSearchable = code.isSearchable();
        
        final byte[] molData;
        if (isSearchable) {
            // Any failure while building or serializing the Supergraph comes out as an
            // IllegalArgumentException that keeps the original cause.
            try {
                supergraph = new Supergraph(removeUnsupportedProperties(structure));
                Molecule molToWrite = supergraph.saveStructure();
                molData = MoleculeSerializer.writeMol(molToWrite);
            } catch (Exception e) {
                throw new IllegalArgumentException("Error creating supergraph", e);
            }
            
        } else {
            // An unsearchable structure stores no molecule, so the record is just the header plus
            // a compressed empty payload, and supergraph stays null.
            molData = EmptyArrays.BYTE;
        }
        
        final byte[] compressed = Compression.compress(molData);
        data = CDMarkushUtil.prependMagicBytes(
                compressed, 
                OptimizedCDMarkushHandler.MAGIC_BYTES,
                code);
    }
    
    /**
     * Works on a clone, so the caller's molecule keeps its query strings, bond flags and atom
     * query properties.
     */
    private Molecule removeUnsupportedProperties(Molecule structure){
        // clone and remove properties that are not supported by the Supergraph
        final Molecule res = structure.clone();
        final MoleculeGraph union = res.getGraphUnion();
        union.bonds().forEach(bond -> {
            if (bond instanceof QueryBond){
                ((QueryBond)bond).setQuerystr(null);
            }
            // clear query property flag bits of the bond
            bond.setFlags(0, 3072);
            bond.setFlags(0, 512);
        });
        // Atom query properties are cleared on every atom of the graph union, just as the bond
        // properties are cleared above.
        union.atoms().forEach(MolAtom::clearQProps);
        return res;
    }
    
    @Override
    public byte[] getData() throws IllegalArgumentException {
        // Returns the array built in the constructor itself, so every caller shares that same
        // array.
        return data;
    }

    @Override
    public boolean isSearchable() {
        return isSearchable;
    }

    @Override
    public Supergraph getSupergraph() {
        return supergraph;
    }

}
