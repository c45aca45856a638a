package beldetia.jchem.db.util.huffman;

import java.util.Arrays;

/**
 * The Huffman trees the program uses.
 */
public final class HuffmanTrees {

    /**
     * Built once when the class loads and shared; no node of the tree can change after
     * construction.
     */
    private static final HuffmanTree COMPACT;

    static {
        // Every symbol gets the same weight: codes of 8 or 9 bits, for any byte content, and
        // the end symbol always has a code.
        long[] weights = new long[257];
        Arrays.fill(weights, 1L);
        COMPACT = new HuffmanTree(weights);
    }

    private HuffmanTrees() {
    }

    /**
     * @return the tree for structures stored in the compact format
     */
    public static HuffmanTree compact() {
        return COMPACT;
    }
}
