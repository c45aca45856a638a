/*
 * Decodes a stored Markush record back into a molecule and its Supergraph, lazily. The constructor
 * checks the byte layout and reads only the Markush code byte, which fixes isSearchable at once.
 * The compressed molecule after that byte is decompressed, deserialized and loaded into a
 * Supergraph only on the first getMarkush or getSupergraph call. A non-null data field marks that
 * parsing has not run yet.
 */
package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.struc.Molecule;
import beldetia.util.Compression;

import com.beldetia.util.serialization.MoleculeSerializer;

import java.util.Arrays;

public class OptimizedCDMarkushFromDB implements CDMarkushFromDB {

    private final boolean isSearchable;
    /**
     * Holds the raw record until parseData runs, and is null afterwards.
     */
    private byte[] data = null;

    private Molecule markush = null;
    private Supergraph supergraph = null;

    public OptimizedCDMarkushFromDB(byte[] data) {
        if (!OptimizedCDMarkushHandler.isCompatibleData(data)){
            throw new IllegalArgumentException(
                    "Incompatible data: " + Arrays.toString(data));
        }
        this.data = data;
        final CDMarkushUtil.MarkushCode code = 
                CDMarkushUtil.MarkushCode.valueOf(
                        data[OptimizedCDMarkushHandler.MAGIC_BYTES.length]);
        isSearchable = code.isSearchable();
    }
    
    @Override
    public boolean isSearchable() {
        return isSearchable;
    }
   
    @Override
    public Molecule getMarkush() throws IllegalArgumentException {
        if (data != null){
            parseData();
        }
        // Even an unsearchable record goes through parseData first, which only drops the raw
        // bytes, and then this throws.
        if (isSearchable) {
            return markush;
        }
        throw new IllegalArgumentException("This Markush is unsearchable");
    }

    @Override
    public Supergraph getSupergraph() throws IllegalArgumentException {
        if (data != null){
            parseData();
        }
        if (isSearchable) {
            return supergraph;
        }
        throw new IllegalArgumentException("This Markush is unsearchable");
    }  
    
    private void parseData() {
        try {
            if (isSearchable){
                // Skips the magic bytes and the one code byte: for example, with 4 magic bytes the
                // compressed payload starts at index 5 and runs for data.length - 5 bytes.
                final int start =
                        OptimizedCDMarkushHandler.MAGIC_BYTES.length + 1;
                final byte[] decompressed = 
                        Compression.decompress(data, start, data.length - start);
                markush = MoleculeSerializer.readMol(decompressed);
                supergraph = new Supergraph();
                try {
                    supergraph.loadStructure(markush);
                } catch (SupergraphException e) {
                    throw new IllegalArgumentException(
                            "Error reading supergraph", e);
                }
            }
        } finally{
            // Cleared in finally so that parsing is tried at most once, even when decompression or
            // Supergraph loading throws. Later calls then return whatever fields were set before
            // the failure.
            data = null;
        }
    }

}
