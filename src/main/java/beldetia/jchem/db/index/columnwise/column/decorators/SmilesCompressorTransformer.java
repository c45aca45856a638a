/*
 * Compresses the data of a structure with SmilesCompressor for storage and decompresses it on
 * read, labelling results CXSMILES.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.marvin.io.formats.smiles.util.SmilesCompressor;

import java.util.Objects;

public class SmilesCompressorTransformer implements SearchStructureWithTypeToByteArray {


    @Override
    public byte[] transform(SearchStructureWithType searchStructureWithType) {
        // A null structure is rejected, unlike null data, which is stored as an empty array.
        Objects.requireNonNull(searchStructureWithType);
        byte[] data = searchStructureWithType.getData();
        if (data == null) {
            // Missing data is stored as an empty array, which reads back as null.
            return new byte[0];
        }
        return SmilesCompressor.compress(data);
    }

    @Override
    public SearchStructureWithType transformBack(byte[] transformed) {
        Objects.requireNonNull(transformed);
        // Zero length is the marker for missing data, so it becomes null without calling the
        // decompressor.
        byte[] result = transformed.length == 0 ? null :
            SmilesCompressor.decompress(transformed);
        return new SearchStructureWithType(PersistedFormatType.CXSMILES,
            result);
    }
}
