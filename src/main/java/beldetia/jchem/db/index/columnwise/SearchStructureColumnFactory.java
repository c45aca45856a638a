package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;
import beldetia.jchem.db.index.columnwise.column.PagedByteArrayColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.CompactFormatTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.ElementTypeBasedTransformingColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.SearchStructureWithTypeToByteArray;
import beldetia.jchem.db.index.columnwise.column.decorators.SmilesCompressorTransformer;

import java.util.Arrays;

/**
 * Creates the column that holds the search structures of a {@link MolIndexColumnwiseStore}.
 * Compact format structures are Huffman encoded when their bytes are Base64 text; the others are
 * stored either compressed by the SMILES compressor or as they are.
 */
final class SearchStructureColumnFactory {

    /**
     * Elements per page of the paged byte array backend.
     */
    private static final int ELEMENTS_PER_PAGE = 1024;

    private SearchStructureColumnFactory() {
    }

    /**
     * @param useSmilesCompressor whether non-compact structures are compressed
     * @param flagsColumn the flags column of the store; it tells the format of each stored element
     *        and must be filled for an index before that index is read
     * @return the new, empty column
     */
    static IndexColumn<SearchStructureWithType> createColumn(boolean useSmilesCompressor,
            IndexColumn<StructureFlagSet> flagsColumn) {
        // This choice applies only to the non-compact structures. Compact ones always go through
        // the checked compact transformer.
        SearchStructureWithTypeToByteArray transformer = useSmilesCompressor
                ? new SmilesCompressorTransformer() : new PlainTransformer();
        // The flags column picks the transformer for each element, so the flags of an index must
        // be set before its search structure is read.
        return new ElementTypeBasedTransformingColumn(new PagedByteArrayColumn(ELEMENTS_PER_PAGE),
                transformer, flagsColumn, new CheckedCompactTransformer());
    }

    /**
     * Stores the bytes unchanged; they read back as CXSMILES, the format of every non-compact
     * search structure.
     */
    private static final class PlainTransformer implements SearchStructureWithTypeToByteArray {

        @Override
        public byte[] transform(SearchStructureWithType original) {
            // The type is not stored. Whatever is read back through this transformer is labelled
            // CXSMILES.
            return original.getData();
        }

        @Override
        public SearchStructureWithType transformBack(byte[] transformed) {
            return new SearchStructureWithType(PersistedFormatType.CXSMILES, transformed);
        }
    }

    /**
     * Entries flagged as compact are not all Base64 text (the stored Markush data is binary), and
     * the compact transformer only restores Base64 text. So the compact encoding is kept only
     * when it gives back the very same bytes; otherwise the bytes are stored as they are. The
     * first stored byte tells which of the two was done.
     */
    private static final class CheckedCompactTransformer implements SearchStructureWithTypeToByteArray {

        /**
         * The first stored byte takes one of these two values.
         */
        private static final byte RAW = 0;
        private static final byte ENCODED = 1;

        private final CompactFormatTransformer compactTransformer = new CompactFormatTransformer();

        @Override
        public byte[] transform(SearchStructureWithType original) {
            byte[] data = original.getData();
            // Null is stored without a marker byte. transformBack turns it into a COMPACT element
            // with null data.
            if (data == null) {
                return null;
            }
            byte[] encoded;
            try {
                // The encoding is kept only if decoding it gives back exactly the original bytes.
                // Binary data that does not survive the round trip is stored raw.
                encoded = compactTransformer.transform(original);
                if (encoded == null
                        || !Arrays.equals(data, compactTransformer.transformBack(encoded).getData())) {
                    encoded = null;
                }
            } catch (RuntimeException e) {
                encoded = null;
            }
            // For example, three raw bytes are stored as four: RAW followed by the three bytes.
            return encoded == null ? withMarker(RAW, data) : withMarker(ENCODED, encoded);
        }

        @Override
        public SearchStructureWithType transformBack(byte[] transformed) {
            if (transformed == null) {
                return new SearchStructureWithType(PersistedFormatType.COMPACT, null);
            }
            byte[] content = Arrays.copyOfRange(transformed, 1, transformed.length);
            // Any first byte other than ENCODED is read as raw content.
            return transformed[0] == ENCODED ? compactTransformer.transformBack(content)
                    : new SearchStructureWithType(PersistedFormatType.COMPACT, content);
        }

        private static byte[] withMarker(byte marker, byte[] content) {
            byte[] result = new byte[content.length + 1];
            result[0] = marker;
            System.arraycopy(content, 0, result, 1, content.length);
            return result;
        }
    }
}
