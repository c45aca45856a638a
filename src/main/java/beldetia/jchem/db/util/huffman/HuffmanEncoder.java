/*
 * Encodes bytes with bit codes derived from a HuffmanTree and decodes them by walking that tree.
 * The constructor computes every leaf's code once. encode writes one bit per buffer byte, pads to
 * a byte boundary with the end symbol's code and packs the bits most significant first. decode
 * follows bits from the root until it reaches the leaf with code 256 or runs out of input. encode
 * reuses a growing instance buffer, so concurrent calls on one instance share it.
 */
package beldetia.jchem.db.util.huffman;

public class HuffmanEncoder {

    private final HuffmanTree huffmanTree;
    /**
     * Slots 0–255 hold codes for byte values and slot 256 holds the end symbol. A null slot means
     * the tree has no leaf for that symbol.
     */
    private final byte[][] codes = new byte[257][];

    private byte[] buffer = new byte[1600];


    public HuffmanEncoder(HuffmanTree huffmanTree) {
        this.huffmanTree = huffmanTree;
        // The root gets no bit of its own: codes in its left subtree start with 0 and those in its
        // right subtree start with 1.
        this.calculateCodes(
                huffmanTree.getRoot().getLeft(), new byte[0], (byte) 0);
        this.calculateCodes(
                huffmanTree.getRoot().getRight(), new byte[0], (byte) 1);
    }

    public byte[] encode(byte[] bytes) {
        // Grows the buffer to hold 14 bit slots per input byte plus 8 slots for padding.
        if (this.buffer.length < 14 * bytes.length + 8) {
            this.buffer = new byte[14 * bytes.length + 8];
        }
        int p = 0;

        for (int x = 0; x < bytes.length; x++) {
            byte ch = bytes[x];
            // Masking maps negative bytes to indexes 128–255.
            final int unsignedByte = ch & 0xFF;
            byte[] code = codes[unsignedByte];
            if (code == null) {
                throw new IllegalArgumentException(
                        "There is no code for symbol: " + ch);
            }
            for (int y = 0; y < code.length; y++) {
                this.buffer[p++] = code[y];
            }
        }

        // Counts the bits needed to reach a byte boundary: p = 13 gives 3, and p = 16 gives 8,
        // which becomes 0.
        int excess = 8 - (p % 8);

        if (excess == 8) {
            excess = 0;
        }

        // pad to a full byte with the code of the end symbol (256)
        byte[] dummy = this.codes[256];
        final int length = dummy.length;
        for (int x = 0; x < excess; x++) {
            // Repeats the end-symbol code cyclically, so a code shorter than the padding still
            // fills it. decode stops at that symbol.
            this.buffer[p++] = dummy[x % length];
        }

        final int resSize = p / 8;
        byte[] result = new byte[resSize];

        for (int x = 0; x < result.length; x++) {
            byte sum = 0;
            for (int y = 0; y < 8; y++) {
                if (x * 8 + y < p) {
                    // Bit y of output byte x has weight 2^(7-y), so the first bit is the most
                    // significant. Byte addition wraps, so a leading 1 yields the matching
                    // negative byte.
                    sum = (byte) (sum + (this.buffer[x * 8 + y] * (1 << (7 - y))));
                }
            }
            result[x] = sum;
        }

        return result;
    }

    public byte[] decode(byte[] encodedBytes) {
        final int max = encodedBytes.length * 8;

        byte[] bytes = new byte[encodedBytes.length * 4];

        HuffmanTree.Node node = this.huffmanTree.getRoot();

        int p = 0;
        for (int x = 0; x < max; x++) {
            int b = (encodedBytes[x / 8] & (1 << (7 - x % 8)));
            if (b == 0) {
                node = node.getLeft();
            } else {
                node = node.getRight();
            }

            // A node without a left child is a leaf, and its code is the decoded symbol.
            if (node.getLeft() == null) {
                int code = node.getCode();

                // The end symbol marks padding, so any remaining bits are ignored.
                if (code == 256) {
                    break;
                }
                
                bytes[p++] = (byte) code;

                // Returns to the root to read the next symbol.
                node = this.huffmanTree.getRoot();
            }

        }

        byte[] result = new byte[p];

        System.arraycopy(bytes,0,result,0,p  );

        return result;
    }

    private void calculateCodes(
            HuffmanTree.Node node, byte[] prefix, byte newBit) {
        // Each call copies the prefix before appending newBit, so sibling subtrees never share
        // arrays and each leaf stores its full path.
        byte[] code = new byte[prefix.length + 1];
        System.arraycopy(prefix,0,code,0,prefix.length);
        code[code.length - 1] = newBit;
        if (node.getLeft() != null) {
            this.calculateCodes(node.getLeft(), code, (byte) 0);
            this.calculateCodes(node.getRight(), code, (byte) 1);
        } else {
            this.codes[node.getCode()] = code;
        }
    }

}
