package beldetia.sss.screen;

/**
 * Similarity measures of binary fingerprints.
 */
public final class Similarity {

    private Similarity() {
    }

    /**
     * The Tanimoto coefficient: the number of bits set in both fingerprints divided by the number
     * of bits set in either. Two empty fingerprints are taken as identical (1.0).
     *
     * @param fp1 a fingerprint
     * @param fp2 a fingerprint of the same length
     * @return the coefficient, from 0.0 to 1.0
     */
    public static double getTanimoto(byte[] fp1, byte[] fp2) {
        int both = 0;
        int either = 0;
        int n = Math.min(fp1.length, fp2.length);
        for (int i = 0; i < n; i++) {
            // Masked to the low byte, because a negative byte widens with 24 extra one bits: 0x80
            // would count 25 instead of 1.
            both += Integer.bitCount((fp1[i] & fp2[i]) & 0xff);
            either += Integer.bitCount((fp1[i] | fp2[i]) & 0xff);
        }
        // Bytes past the shorter array count only in the union, e.g. {0x0F} and {0x03, 0x01} give
        // 2/5.
        for (int i = n; i < fp1.length; i++) {
            either += Integer.bitCount(fp1[i] & 0xff);
        }
        for (int i = n; i < fp2.length; i++) {
            either += Integer.bitCount(fp2[i] & 0xff);
        }
        return either == 0 ? 1.0 : (double) both / either;
    }
}
