/*
 * Converts compact-format structures, whose data is Base64 text, to Huffman-encoded bytes and
 * back. A null payload round-trips as a null array and a COMPACT structure with null data.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.jchem.db.util.huffman.HuffmanEncoder;
import beldetia.jchem.db.util.huffman.HuffmanTrees;

public class CompactFormatTransformer implements
    SearchStructureWithTypeToByteArray {

    private final HuffmanEncoder huffmanEncoder;

    public CompactFormatTransformer() {
        huffmanEncoder = new HuffmanEncoder(HuffmanTrees.compact());
    }


    @Override
    public byte[] transform(SearchStructureWithType original) {
        if (original.getData() == null) {
            return null;
        }
        // The bytes are read as text in the platform default charset before Base64 decoding, so
        // only the decoded binary is Huffman-encoded.
        String base64encodedString = new String(original.getData());
        return huffmanEncoder
            .encode(Base64Converter.decode(base64encodedString));


    }

    @Override
    public SearchStructureWithType transformBack(byte[] transformed) {
        if (transformed == null) {
            return new SearchStructureWithType(PersistedFormatType.COMPACT,
                null);
        }

        // Decoding reverses both steps. The result is always labelled COMPACT regardless of how it
        // was stored.
        String base64encodedString = Base64Converter
            .encode(huffmanEncoder.decode(transformed));
        return new SearchStructureWithType(PersistedFormatType.COMPACT,
            base64encodedString.getBytes());

    }

}
