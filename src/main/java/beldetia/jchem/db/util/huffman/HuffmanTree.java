package beldetia.jchem.db.util.huffman;

import java.util.PriorityQueue;

/**
 * A Huffman code tree over the 256 byte values and the end symbol 256. Leaves have no
 * children; inner nodes have two.
 */
public class HuffmanTree {

    /**
     * A node of the tree: a leaf carries a symbol code.
     */
    public static class Node {
        private final int code;
        private final long weight;
        private final int order;
        private final Node left;
        private final Node right;

        Node(int code, long weight, int order, Node left, Node right) {
            this.code = code;
            this.weight = weight;
            this.order = order;
            this.left = left;
            this.right = right;
        }

        /**
         * @return the symbol of a leaf (0 - 255 for bytes, 256 for the end symbol), -1 for an
         *         inner node
         */
        public int getCode() {
            return code;
        }

        public Node getLeft() {
            return left;
        }

        public Node getRight() {
            return right;
        }
    }

    private final Node root;

    /**
     * Builds the tree from symbol weights. Ties are broken by creation order, so the same
     * weights always give the same tree.
     *
     * @param weights the weights of the symbols 0 - 256, each positive
     */
    HuffmanTree(long[] weights) {
        // Lower weight polls first; equal weights fall back to creation order, and every inner
        // node comes after all leaves. This makes the tree depend only on the weights.
        PriorityQueue<Node> queue = new PriorityQueue<>((a, b) -> a.weight != b.weight
                ? Long.compare(a.weight, b.weight) : Integer.compare(a.order, b.order));
        int order = 0;
        for (int symbol = 0; symbol < weights.length; symbol++) {
            queue.add(new Node(symbol, weights[symbol], order++, null, null));
        }
        // Each pass merges the two lightest nodes, so n symbols give n - 1 inner nodes; 257
        // symbols give 256.
        while (queue.size() > 1) {
            Node a = queue.poll();
            Node b = queue.poll();
            // The first node polled, the lighter or older one, always becomes the left child.
            queue.add(new Node(-1, a.weight + b.weight, order++, a, b));
        }
        // With an empty weights array the queue is empty and the root is null.
        root = queue.poll();
    }

    public Node getRoot() {
        return root;
    }
}
