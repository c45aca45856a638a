/*
 * Runs the descriptor command-line programs and the descriptor file classes on small SMILES files
 * and XML configurations written into a per-test temporary directory, then checks what they print,
 * write or throw. Each test builds its inputs with the file helper and calls a program's main
 * through ConsoleOutput.capture. Most runs are expected to end at a licence check, so the
 * assertions show that argument parsing, input reading and random-set generation all happen before
 * that check. The file API test writes a descriptor for each target structure, reads them back
 * twice through a reset, and expects the similarity comparison to throw LicenseException.
 */
package beldetia.descriptors;

import beldetia.ConsoleOutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.formats.MolImporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The descriptor programs (hitstatistics, optimizemetrics, screeningoptimizer, screen3d,
 * MDHypothesisCreator) and the descriptor file API, on small structure files and configurations.
 */
class DescriptorToolsTest {

    /**
     * Fingerprint configuration with three parametrized metrics. The file test reads its first
     * threshold back as 0.6, which is the Tanimoto entry's value. The Metric names used by the
     * hit-statistics and screening configurations must match these Name attributes.
     */
    static final String CF_XML = "<ChemicalFingerprintConfiguration Version=\"1.0\">"
            + "<Parameters Length=\"64\" BondCount=\"4\" BitCount=\"2\"/><ScreeningConfiguration><ParametrizedMetrics>"
            + "<ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" Threshold=\"0.6\"/>"
            + "<ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" Metric=\"Euclidean\" Normalized=\"true\" Threshold=\"0.7\"/>"
            + "<ParametrizedMetric Name=\"AsymTanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" AsymmetryFactor=\"0.3\" Threshold=\"0.5\"/>"
            + "</ParametrizedMetrics></ScreeningConfiguration></ChemicalFingerprintConfiguration>";

    /**
     * Pharmacophore configuration with two features and four distances, used both by the
     * hypothesis creator and by optimize-metrics with the PharmacophoreFingerprint kind.
     */
    static final String PF_XML = "<PharmacophoreFingerprintConfiguration Version=\"1.0\">"
            + "<Parameters NumberOfDistances=\"4\"/><PharmacophoreMap>"
            + "<Feature Symbol=\"a\" Name=\"Acceptor\" SMARTS=\"[O]\"/><Feature Symbol=\"r\" Name=\"Aromatic\" SMARTS=\"[a]\"/>"
            + "</PharmacophoreMap></PharmacophoreFingerprintConfiguration>";

    /**
     * JUnit gives each test a fresh directory, so names such as pf.xml, hit.xml or stats.txt can
     * be reused across tests without clashing.
     */
    @TempDir
    Path dir;

    /**
     * Writes each argument as its own line, replacing any earlier file of that name, and returns
     * the path so that callers can pass it on as a program argument.
     */
    private Path file(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), List.of(lines));
    }

    /** target, test and query structure files and cf.xml; returns their paths. */
    private String[] inputs() throws Exception {
        // Callers index the result by position: in[0] is the target file, in[1] the test file,
        // in[2] the query file and in[3] the configuration. The four target structures also fix
        // the size of the written array in the file test.
        return new String[] {
            file("target.smi", "CCO", "CCN", "CCCCCC", "C1CCCCC1").toString(),
            file("test.smi", "Oc1ccccc1", "Nc1ccccc1", "Cc1ccccc1").toString(),
            file("query.smi", "OC(=O)c1ccccc1", "Clc1ccccc1").toString(),
            file("cf.xml", CF_XML).toString() };
    }

    @Test
    void hitStatisticsEndsAtTheLicenceCheckOfTheScreening() throws Exception {
        String[] in = inputs();
        String stats = dir.resolve("stats.txt").toString();
        // Target, test and query files are given positionally, with -k CF and -c for the
        // configuration. The comparison mode must be printed first, and the licence failure for
        // Screen must then appear in the captured text rather than as a thrown exception.
        String printed = ConsoleOutput.capture(() -> HitStatistics.main(new String[] {in[0], in[1], in[2], "-k", "CF", "-c", in[3], "-o", stats}));
        assertTrue(printed.startsWith("Comparing against all individual queries"), printed);
        assertTrue(printed.contains("No valid license for Screen"), printed);
        // -h prints the usage text, and a run with only two positional files reports the missing
        // query name; both checks use the printed output.
        assertTrue(ConsoleOutput.capture(() -> HitStatistics.main(new String[] {"-h"})).contains("Usage: hitstatistics <target file>"));
        assertTrue(ConsoleOutput.capture(() -> HitStatistics.main(new String[] {in[0], in[1]})).contains("Missing query file name"));
    }

    @Test
    void hitStatisticsTakesTwoMetricsFromItsXmlConfigurationAndTheDocumentedOptions() throws Exception {
        String[] in = inputs();
        // Inputs and the descriptor are given in the XML configuration instead of as positional
        // files, and two of the three metrics in CF_XML are chosen by name.
        Path config = file("hit.xml", "<HitStatisticsConfiguration><Input TargetFile=\"" + in[0] + "\" TestFile=\"" + in[1]
                + "\" QueryFile=\"" + in[2] + "\"/><Descriptors><Descriptor Type=\"CF\" ConfigFile=\"" + in[3] + "\">"
                + "<Metrics><Metric Name=\"Tanimoto\"/><Metric Name=\"Euclidean\"/></Metrics></Descriptor></Descriptors>"
                + "</HitStatisticsConfiguration>");
        // The "config" keyword takes the configuration path, and the remaining documented options
        // follow it on the same command line.
        String printed = ConsoleOutput.capture(() -> HitStatistics.main(new String[] {"config", config.toString(),
            "--selectivity-asymmetry", "0.3", "-o", dir.resolve("stats.txt").toString()}));
        // unused arguments would be echoed before the screening starts
        assertTrue(printed.startsWith("Comparing against all individual queries" + System.lineSeparator() + "No valid license for Screen"), printed);
    }

    @Test
    void optimizeMetricsReadsItsInputsBeforeTheLicenceCheck() throws Exception {
        String[] in = inputs();
        String out = dir.resolve("out.xml").toString();
        // Each -M takes a metric name followed by a base metric name, here repeated for two
        // metrics. The whole command must parse successfully before the licence check can be
        // reached.
        String printed = ConsoleOutput.capture(() -> OptimizeMetrics.main(new String[] {in[0], in[1], in[2],
            "-k", "ChemicalFingerprint", "-c", in[3], "-o", out, "-M", "Tanimoto", "Tanimoto", "-M", "Euclidean", "Euclidean"}));
        assertTrue(printed.contains("No valid license for Optimize Metrics"), printed);
        // With a missing query file, the error names none.smi and no licence message appears,
        // which shows that inputs are read before the licence check.
        printed = ConsoleOutput.capture(() -> OptimizeMetrics.main(new String[] {in[0], in[1], dir.resolve("none.smi").toString(),
            "-k", "CF", "-c", in[3], "-o", out, "-M", "Tanimoto", "Tanimoto"}));
        assertTrue(printed.contains("none.smi"), printed);
        assertFalse(printed.contains("license"), printed);
        String pf = file("pf.xml", PF_XML).toString();
        // -z appears only here, together with the PharmacophoreFingerprint kind and pf.xml, so
        // this run checks that this kind accepts the option.
        printed = ConsoleOutput.capture(() -> OptimizeMetrics.main(new String[] {in[0], in[1], in[2],
            "-k", "PharmacophoreFingerprint", "-c", pf, "-z", "0.5", "-o", out, "-M", "Euclidean", "Euclidean"}));
        // an unread option would be echoed before the licence check
        assertFalse(printed.contains("-z"), printed);
    }

    @Test
    void screeningOptimizerMakesTheRandomSetsAndRunsBothPrograms() throws Exception {
        String[] in = inputs();
        // Six actives and four targets supply the random sets; two structures are drawn per target
        // or test set.
        file("actives.smi", "Oc1ccccc1", "Nc1ccccc1", "Cc1ccccc1", "OC(=O)c1ccccc1", "Clc1ccccc1", "Brc1ccccc1");
        Files.createDirectories(dir.resolve("rs"));
        Files.createDirectories(dir.resolve("out"));
        String descr = "<Descriptors><Descriptor Type=\"CF\" ConfigFile=\"" + in[3] + "\">"
                + "<Metrics><Metric Name=\"Tanimoto\" BaseMetric=\"Tanimoto\"/></Metrics></Descriptor></Descriptors>";
        file("opt.xml", "<OptimizeMetricsConfiguration>" + descr + "</OptimizeMetricsConfiguration>");
        file("hit.xml", "<HitStatisticsConfiguration>" + descr + "</HitStatisticsConfiguration>");
        // TargetFile and ActiveFile are relative names resolved against InputDir. The run makes
        // one new random set of two structures and selects set 1. It feeds opt.xml to optimize
        // metrics and hit.xml to hit statistics.
        Path config = file("config.xml", "<ScreeningOptimizerConfiguration>"
                + "<Input InputDir=\"" + dir + "\" OutputDir=\"" + dir.resolve("out") + "\" RandomSetDir=\"" + dir.resolve("rs")
                + "\" TargetFile=\"target.smi\" ActiveFile=\"actives.smi\"/>"
                + "<RandomSets NewRandomSets=\"true\" NumberOfRandomSets=\"1\" NumberOfTargetTestStructures=\"2\" SelectedSets=\"1\"/>"
                + "<Configuration OptimizeMetrics=\"" + dir.resolve("opt.xml") + "\" HitStatistics=\"" + dir.resolve("hit.xml") + "\"/>"
                + "</ScreeningOptimizerConfiguration>");
        String printed = ConsoleOutput.capture(() -> ScreeningOptimizer.main(new String[] {config.toString()}));
        // The random-set files expected for set 1 are a target and an actives file for hit
        // statistics, plus target, test and query files for optimize metrics.
        for (String set : new String[] {"hit-1-target.smi", "opt-1-target.smi", "hit-1-actives.smi", "opt-test-1-actives.smi", "opt-query-1-actives.smi"}) {
            assertTrue(Files.exists(dir.resolve("rs").resolve(set)), set);
        }
        // NumberOfTargetTestStructures of 2 gives exactly two lines in the hit-statistics target
        // set.
        assertEquals(2, Files.readAllLines(dir.resolve("rs/hit-1-target.smi")).size());
        // The generated hit-statistics configuration points its ConfigFile at the optimize-metrics
        // output. That file's name is built from the set number, descriptor kind, target name and
        // actives name, so the two programs are linked even though optimizing stops at the licence
        // check.
        assertTrue(Files.readString(dir.resolve("out/temp-hitstat.xml")).contains("ConfigFile=\"" + dir.resolve("out/opt-1-CF-target.smi-actives.smi.xml")));
        assertTrue(printed.contains("No valid license for Optimize Metrics"), printed);
    }

    @Test
    void hypothesisCreatorPrintsTheDescriptorsReadAndTheHypothesis() throws Exception {
        Path pf = file("pf.xml", PF_XML);
        Path mols = file("mols.smi", "Oc1ccccc1", "OCCc1ccccc1");
        // Four lines are expected: one "read:" line for each of the two molecules, the hypothesis,
        // and a last line that is not checked.
        List<String> lines = ConsoleOutput.capture(() -> MDHypothesisCreator.main(new String[] {pf.toString(), mols.toString(), "Average"})).lines().toList();
        assertEquals(4, lines.size(), lines.toString());
        assertEquals("read: 0 0 0 0 | 1 2 2 1 | 6 6 3 0", lines.get(0));
        assertEquals("read: 0 0 0 0 | 0 0 1 5 | 6 6 3 0", lines.get(1));
        // The Average hypothesis is the mean of the two read descriptors at each position. In the
        // middle group, (1+0)/2 = 0.5, (2+0)/2 = 1, (2+1)/2 = 1.5 and (1+5)/2 = 3, while the
        // groups that are equal in both stay unchanged.
        assertEquals("0 0 0 0 | 0.5 1 1.5 3 | 6 6 3 0", lines.get(2));
    }

    @Test
    void screen3dPrintsHelpWithoutArgumentsAndStopsAtTheLicenceCheck() {
        // Without arguments the program prints help. Unlike the other programs, Screen3D lets the
        // LicenseException escape from main once the c command and its options have been parsed.
        assertTrue(ConsoleOutput.capture(() -> Screen3D.main(new String[0])).contains("3D similarity comparison"));
        assertThrows(LicenseException.class, () -> Screen3D.main(new String[] {"c", "-lst", "x", "-out", "y"}));
    }

    @Test
    void descriptorFilesAreReadBackAndMDSimilarityStopsAtTheLicenceCheck() throws Exception {
        String[] in = inputs();
        String lib = dir.resolve("lib.txt").toString();
        // The writer stores CF descriptors in lib.txt, using the parameters read from cf.xml.
        MDFileWriter writer = new MDFileWriter(lib, "CF", new CFParameters(new java.io.File(in[3])));
        MolecularDescriptor[] written = new MolecularDescriptor[4];
        try (MolImporter mi = new MolImporter(in[0])) {
            int id = 1;
            // id starts at 1 and grows with each structure read, so the structures are stored with
            // ids 11 to 14. A clone of descriptor 0 of the writer's set is kept for comparison
            // after reading back.
            for (Molecule m = mi.read(); m != null; m = mi.read(), id++) {
                writer.put(m, id + 10);
                written[id - 1] = writer.getMDSet().getDescriptor(0).clone();
            }
        }
        writer.close();
        MDFileReader reader = new MDFileReader(lib);
        // Threshold 0 of the read-back descriptor is 0.6, the Tanimoto entry of CF_XML, so the
        // configuration travels with the file.
        assertEquals(0.6f, reader.getMDSet().getDescriptor(0).getThreshold(0));
        // Two passes check that reset rewinds the reader: both passes return ids 11 to 14 with the
        // same descriptors, then null at the end.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                MDSet set = reader.next();
                assertEquals(11 + i, set.getId());
                assertEquals(written[i].toString(), set.getDescriptor(0).toString());
            }
            assertEquals(null, reader.next());
            reader.reset();
        }
        MDSimilarity similarity = new MDSimilarity();
        // A fresh reader yields the first record, id 11, as the query. Comparing it with itself
        // must fail the licence check.
        MDSet query = new MDFileReader(lib).next();
        similarity.addQuery(query);
        assertThrows(LicenseException.class, () -> similarity.compare(query));
        // A writer for a path inside a directory that does not exist throws MDWriterException
        // already in its constructor.
        assertThrows(MDWriterException.class, () -> new MDFileWriter(dir.resolve("none/out.sdf").toString(), 1));
    }
}
