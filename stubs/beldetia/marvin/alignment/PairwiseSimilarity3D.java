/*
 * Stand-in for the chemistry toolkit's pairwise 3D similarity (not part of this program): the
 * plain overlap of query and target where they stand.
 */
package beldetia.marvin.alignment;

/**
 * Compares the target with the query without moving it.
 */
public class PairwiseSimilarity3D extends PairwiseComparison {

    public PairwiseSimilarity3D() {
    }
}
