package beldetia.descriptors;

import java.text.ParseException;

/**
 * Creates similarity calculators of chemical hashed fingerprints stored as 32-bit integers.
 */
public final class SimilarityCalculatorFactory {

    private SimilarityCalculatorFactory() {
    }

    /**
     * Creates a calculator.
     *
     * @param metric the metric name (see {@link MetricsType}), optionally followed by its
     *               parameters, each after a <code>;</code>, as a number or <code>name=number</code>,
     *               e.g. <code>Tversky;0.3;0.7</code>
     * @param offset index of the first fingerprint integer compared
     * @param length number of fingerprint integers compared
     * @return the calculator
     * @throws ParseException if a parameter is not a number
     * @throws SimilarityException if the metric is unknown or has a wrong number of parameters
     */
    public static SimilarityCalculator<int[]> create(String metric, int offset, int length)
            throws ParseException, SimilarityException {
        String[] parts = metric.split(";");
        MetricsType type = MetricsType.forName(parts[0]);
        if (type == MetricsType.UNKNOWN) {
            throw new SimilarityException("Unknown dissimilarity metric: " + parts[0]);
        }
        // The simple parameter string is read as count:names:ranges:defaults, with the defaults
        // separated by ';'.
        String[] description = type.getSimpleParamString().split(":");
        int nParams = Integer.parseInt(description[0]);
        float[] values = new float[nParams];
        if (nParams > 0) {
            String[] defaults = description[3].split(";");
            for (int i = 0; i < nParams; i++) {
                values[i] = Float.parseFloat(defaults[i]);
            }
        }
        // Parameters are taken in order and empty parts are skipped. A "name=" prefix is dropped
        // without checking the name, and parameters not given keep their defaults.
        int given = 0;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.isEmpty()) {
                continue;
            }
            if (given == nParams) {
                throw new SimilarityException("Metric " + type + " takes " + nParams + " parameters");
            }
            String value = p.indexOf('=') >= 0 ? p.substring(p.indexOf('=') + 1).trim() : p;
            try {
                values[given++] = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // The error offset is the index of the ';'-separated part, not a character
                // position.
                throw new ParseException("Invalid parameter of metric " + type + ": " + p, i);
            }
        }
        return new BitCalculator(type, values, offset, length);
    }

    /**
     * Bit-count based metrics on a part of integer fingerprints.
     */
    private static final class BitCalculator extends SimilarityCalculator<int[]> {
        private final MetricsType type;
        private final float[] params;
        private final int offset;
        private final int length;

        BitCalculator(MetricsType type, float[] params, int offset, int length) {
            this.type = type;
            this.params = params;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public float getSimilarity(int[] target) throws SimilarityException {
            float d = getDissimilarity(target);
            // Euclidean distance is unbounded, so it is mapped to (0, 1] as 1 / (1 + d); distance
            // 3 gives 0.25. The other metrics give 1 - d.
            return type == MetricsType.EUCLIDEAN ? 1 / (1 + d) : 1 - d;
        }

        @Override
        public float getDissimilarity(int[] target) throws SimilarityException {
            // Compares integers offset .. offset + length - 1 of both fingerprints. Either
            // fingerprint being shorter is an error rather than a partial comparison.
            if (queryFingerprint == null || queryFingerprint.length < offset + length
                    || target.length < offset + length) {
                throw new SimilarityException("Fingerprints shorter than " + (offset + length) + " integers");
            }
            int q = 0;
            int t = 0;
            int c = 0;
            for (int i = offset; i < offset + length; i++) {
                q += Integer.bitCount(queryFingerprint[i]);
                t += Integer.bitCount(target[i]);
                c += Integer.bitCount(queryFingerprint[i] & target[i]);
            }
            switch (type) {
                case TANIMOTO:
                    return q + t - c == 0 ? 0 : 1 - (float) c / (q + t - c);
                case TVERSKY: {
                    float denom = c + params[0] * (q - c) + params[1] * (t - c);
                    return denom == 0 ? 0 : 1 - c / denom;
                }
                case EUCLIDEAN:
                    // This is the square root of the number of differing bits: q = 10, t = 8, c =
                    // 6 gives sqrt(6) ≈ 2.45.
                    return (float) Math.sqrt(q + t - 2 * c);
                case NORMALIZED_EUCLIDEAN:
                    // Normalized by all compared bits, 32 per integer; 16 integers give 512.
                    return length == 0 ? 0 : (float) Math.sqrt((q + t - 2.0 * c) / (32.0 * length));
                case DICE:
                    return q + t == 0 ? 0 : 1 - 2f * c / (q + t);
                case COSINE:
                    // Both fingerprints empty gives 0; exactly one empty gives 1.
                    return q == 0 || t == 0 ? (q == t ? 0 : 1) : 1 - (float) (c / Math.sqrt((double) q * t));
                default:
                    throw new SimilarityException("Unknown dissimilarity metric: " + type);
            }
        }
    }
}
