package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules the screening rests on, past the licence check of MDSimilarity: the parametrized
 * metrics and thresholds of the configuration, and its parsing errors.
 */
class DescriptorRulesTest {

    private static ChemicalFingerprint fingerprint(CFParameters params, int... bits) {
        ChemicalFingerprint fp = new ChemicalFingerprint(params);
        // The array is sized from the descriptor itself, 64 cells for the Length of CF_XML.
        float[] cells = new float[fp.toFloatArray().length];
        for (int b : bits) {
            cells[b] = 1;
        }
        fp.fromFloatArray(cells);
        return fp;
    }

    @Test
    void metricsAndThresholdsComeFromTheConfiguration() throws Exception {
        CFParameters params = new CFParameters();
        params.fromString(DescriptorToolsTest.CF_XML);
        ChemicalFingerprint target = fingerprint(params, 0, 1);
        ChemicalFingerprint query = fingerprint(params, 0, 2);
        assertEquals(64, target.toFloatArray().length);
        // one common bit of three set in either
        assertEquals(1 - 1 / 3f, target.getDissimilarity(query, target.getMetricIndex("tanimoto")), 1e-6);
        // sqrt(2) over the square root of the three cells set in either
        assertEquals((float) Math.sqrt(2 / 3.0), target.getDissimilarity(query, 1), 1e-6);
        // the bit only the target has counts with 1 - 2 * 0.3
        assertEquals(1 - 1 / 2.4f, target.getDissimilarity(query, 2), 1e-6);
        // Identical fingerprints must give exactly 0, with no tolerance.
        assertEquals(0, target.getDissimilarity(target.clone(), 0));
        assertEquals(0.6f, target.getThreshold(0));
        assertEquals(0.5f, target.getThreshold(target.getMetricIndex("AsymTanimoto")));

        // a set of several descriptors sums the weighted squares
        MDSet a = new MDSet(2);
        a.setDescriptors(new MolecularDescriptor[] {target, target});
        // Weights {1, 2}, both on metric 0. Expected sum: 1 × (2/3)² for target against query,
        // plus 2 × 0 for target against itself, which is 4/9.
        a.setParameters(new MDSetParameters(new float[] {1, 2}, new int[] {0, 0}));
        MDSet b = new MDSet(2);
        b.setDescriptors(new MolecularDescriptor[] {query, target});
        // Both sets share one parameter object, so the weights apply the same way to each pair.
        b.setParameters(a.getParameters());
        assertEquals((2 / 3f) * (2 / 3f), a.getDissimilarity(b), 1e-6);
    }

    @Test
    void configurationErrorsAreReported() {
        CFParameters params = new CFParameters();
        // An unclosed tag.
        assertThrows(MDParametersException.class, () -> params.fromString("<ChemicalFingerprintConfiguration"));
        // A well-formed document with the wrong root element.
        assertThrows(MDParametersException.class, () -> params.fromString(
                "<PharmacophoreFingerprintConfiguration Version=\"1.0\"/>"));
        // A default configuration has no metric of that name.
        assertThrows(IllegalArgumentException.class, () -> new ChemicalFingerprint(new CFParameters()).getMetricIndex("Cosine"));
        assertThrows(IllegalArgumentException.class, () -> MolecularDescriptor.newInstance("XF"));
        assertEquals("PF", MolecularDescriptor.newInstance("PF").getShortName());
    }
}
