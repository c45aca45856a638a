/*
 * Runs the compr tool end to end and checks its result rows and summary statistics. The inputs are
 * tiny fingerprint libraries, written to a temporary folder or loaded into in-memory Derby tables.
 * library() sets each fingerprint's bits directly, so every expected dissimilarity can be worked
 * out by hand. compr() adds an output file to each command line and reads it back. Other tests
 * drive Compare through its setters and next(), read libraries through SQL queries over tables
 * filled by Command and GenerateMD, or store rows through an INSERT statement.
 */
package beldetia.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.GenerateMD;
import beldetia.descriptors.MDFileWriter;
import beldetia.descriptors.MDSet;
import beldetia.jchem.Command;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * compr: dissimilarity comparison of two descriptor libraries from files or tables, results to a
 * file, standard output or a table.
 */
class CompareTest {

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * The 64-bit length here must match the 64 cells filled per fingerprint in library().
     */
    private static final String CF_XML = "<ChemicalFingerprintConfiguration Version=\"1.0\">"
            + "<Parameters Length=\"64\" BondCount=\"4\" BitCount=\"2\"/></ChemicalFingerprintConfiguration>";

    @TempDir
    Path dir;

    /** A descriptor file of 64-bit fingerprints; each entry is an id followed by its bits. */
    private String library(String name, int[]... entries) throws Exception {
        // Parsing the shared configuration gives the writer and every fingerprint the same 64-bit
        // layout.
        CFParameters params = new CFParameters();
        params.fromString(CF_XML);
        String path = dir.resolve(name).toString();
        MDFileWriter writer = new MDFileWriter(path, "CF", params);
        for (int[] e : entries) {
            ChemicalFingerprint fp = new ChemicalFingerprint(params);
            float[] cells = new float[64];
            // Index 0 of an entry is the id, so bits start at index 1: {1, 0, 1} is id 1 with bits
            // 0 and 1 set.
            for (int i = 1; i < e.length; i++) {
                cells[e[i]] = 1;
            }
            fp.fromFloatArray(cells);
            MDSet set = new MDSet(1);
            set.setDescriptor(0, fp);
            set.setId(e[0]);
            writer.put(set);
        }
        // The file is closed before its path is returned, because compr reads it right after.
        writer.close();
        return path;
    }

    /** lib1: 1 {0,1}, 2 {2,3}; lib2: 2 {0,2}, 8 {0,1}. Tanimoto: 1-2 2/3, 1-8 0, 2-2 2/3, 2-8 1. */
    private String[] libraries() throws Exception {
        // The values in the comment above are dissimilarities. For 1 {0,1} against 2 {0,2}, one
        // shared bit of three set gives similarity 1/3, so dissimilarity 2/3.
        return new String[] {library("lib1.txt", new int[] {1, 0, 1}, new int[] {2, 2, 3}),
            library("lib2.txt", new int[] {2, 0, 2}, new int[] {8, 0, 1})};
    }

    /**
     * Every call writes to the same out.txt in the temporary folder and returns its lines.
     */
    private List<String> compr(String... args) throws Exception {
        Path out = dir.resolve("out.txt");
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("-o", out.toString()));
        Compare.main(all.toArray(new String[0]));
        return Files.readAllLines(out);
    }

    /**
     * The average is (0 + 2/3 + 2/3 + 1) / 4, about 0.5833, printed as a float.
     */
    private static final List<String> STATS = List.of("Size of set 1: 2", "Size of set 2: 2",
            "Minimum dissimilarity: 0.0", "Maximum dissimilarity: 1.0", "Average dissimilarity: 0.5833334");

    @Test
    void comparesTwoDescriptorFilesWithStatistics() throws Exception {
        String[] lib = libraries();
        // Row 1 has nearest id 8 at 0 and average (0 + 0.6667) / 2 = 0.3333. Row 2 has nearest id
        // 2 at 0.6667, average (0.6667 + 1) / 2 = 0.8333 and maximum 1.
        List<String> expected = new ArrayList<>(List.of("id\tminD\tnneib\tsimcnt\tavgD\tmaxD",
                "1\t0.0000\t8\t2\t0.3333\t0.6667", "2\t0.6667\t2\t2\t0.8333\t1.0000"));
        expected.addAll(STATS);
        assertEquals(expected, compr("-i", lib[0], lib[1], "-m", "1", "-z"));
    }

    @Test
    void thresholdCountOnlyDissimilarAndOnlyStatistics() throws Exception {
        // subList(1, 3) drops the header and keeps the two rows. Each row is cut before its
        // second-to-last tab, so only id, minD, nneib and simcnt are compared.
        String[] lib = libraries();
        // within 0.7: 1 has 8 (0) and 2 (2/3), listed one; 2 has 2 (2/3) unless equal ids are skipped
        assertEquals(List.of("1\t0.0000\t8\t1", "2\t0.6667\t2\t1"),
                compr("-i", lib[0], lib[1], "-t", "0.7", "-c", "1", "-r").subList(1, 3).stream()
                        .map(l -> l.substring(0, l.lastIndexOf('\t', l.lastIndexOf('\t') - 1))).toList());
        // With -D, id 2's only neighbour within 0.7 has the same id. The test therefore expects
        // zeros for that row's neighbour and count.
        List<String> diffIds = compr("-i", lib[0], lib[1], "-t", "0.7", "-D");
        assertTrue(diffIds.get(2).startsWith("2\t") && diffIds.get(2).contains("\t0\t0\t"), diffIds.toString());
        // Within 0.5, id 1 has id 8 at 0, while id 2's nearest is at 2/3. The expected output is a
        // header and the single row of id 2.
        List<String> onlyDiss = compr("-i", lib[0], lib[1], "-t", "0.5", "-y");
        assertEquals(2, onlyDiss.size());
        assertTrue(onlyDiss.get(1).startsWith("2\t"), onlyDiss.toString());
        // Everything after the first line must be exactly the statistics.
        List<String> onlyStat = compr("-i", lib[0], lib[1], "-Z");
        assertEquals(STATS, onlyStat.subList(1, onlyStat.size()));
    }

    @Test
    void comparesWithTheDescriptorSettingsGiven() throws Exception {
        String[] lib = libraries();
        // A screening configuration with a Euclidean metric is inserted before the closing root
        // tag of the fingerprint configuration.
        String[] euclidean = {CF_XML.replace("</Chem", "<ScreeningConfiguration><ParametrizedMetrics>"
                + "<ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" Metric=\"Euclidean\" Threshold=\"2\"/>"
                + "</ParametrizedMetrics></ScreeningConfiguration></Chem")};
        Compare cp = new Compare();
        cp.setInput1(lib[0]);
        cp.setInput2(lib[1]);
        cp.setMDTypes(new String[] {ChemicalFingerprint.class.getName()});
        cp.setDescSettings1(euclidean);
        cp.setDescSettings2(euclidean);
        cp.setThreshold(2);
        // 2 {2,3} is nearest to 2 {0,2}: Euclidean distance sqrt(2), where Tanimoto gives 2/3
        cp.next();
        cp.next();
        assertEquals((float) Math.sqrt(2), cp.getMinDistance());
    }

    @Test
    void readsTheLibrariesFromTables() throws Exception {
        // Each test uses its own in-memory database name, so its tables stay apart from those of
        // other tests in the same JVM.
        String url = "jdbc:derby:memory:compare_tables;create=true";
        Path smiles1 = Files.write(dir.resolve("1.smi"), List.of("CCO", "c1ccccc1O", "CCCC"));
        Path smiles2 = Files.write(dir.resolve("2.smi"), List.of("CCO", "c1ccccc1N"));
        Path cf = Files.write(dir.resolve("cf.xml"), List.of(CF_XML));
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Without -o the results go to standard output. The capture also takes Command's messages,
        // so the buffer is cleared before compr runs.
        System.setOut(new PrintStream(buf, true));
        try {
            // Each table is created, filled from its SMILES file, then given a CF descriptor named
            // cf. The generator is set up, initialised, run and closed in that order.
            for (String[] t : new String[][] {{"lib1", smiles1.toString()}, {"lib2", smiles2.toString()}}) {
                Command.mainWithoutExit(new String[] {"c", t[0], "--driver", DRIVER, "--dburl", url});
                Command.mainWithoutExit(new String[] {"a", t[0], t[1], "--driver", DRIVER, "--dburl", url});
                ConnectionHandler conh = new ConnectionHandler();
                conh.setUrl(url);
                conh.setPropertyTable("JChemProperties");
                conh.connectToDatabase();
                GenerateMD generator = new GenerateMD(1);
                generator.setConnectionHandler(conh);
                generator.setStructureTableName(t[0]);
                generator.setDescriptor("cf", "CF", new CFParameters(cf.toFile()), "");
                generator.init();
                generator.run();
                generator.close();
                conh.close();
            }
            buf.reset();
            // All of lib1 is compared with only cd_id 1 of lib2, the ethanol imported first.
            Compare.main(new String[] {"-q", "SELECT cd_id FROM lib1", "SELECT cd_id FROM lib2 WHERE cd_id = 1",
                "-d", DRIVER, "-u", url, "-z"});
        } finally {
            System.setOut(stdout);
        }
        List<String> lines = buf.toString().lines().toList();
        assertEquals(9, lines.size(), lines.toString());
        // ethanol of lib1 against ethanol of lib2
        assertEquals("1\t0.0000\t1\t1\t0.0000\t0.0000", lines.get(1));
        assertEquals("Size of set 2: 1", lines.get(5));
    }

    @Test
    void writesTheResultsIntoATable() throws Exception {
        String url = "jdbc:derby:memory:compare_results;create=true";
        String[] lib = libraries();
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            // The columns follow the six output fields in order, matching the six parameters of
            // the INSERT.
            st.execute("CREATE TABLE res (id INT, mind REAL, nneib INT, simcnt INT, avgd REAL, maxd REAL)");
            Compare.main(new String[] {"-i", lib[0], lib[1], "-d", DRIVER, "-u", url,
                "-a", "INSERT INTO res VALUES (?, ?, ?, ?, ?, ?)", "-t", "0.5"});
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT id, mind, nneib, simcnt FROM res ORDER BY id")) {
                while (rs.next()) {
                    rows.add(rs.getInt(1) + " " + rs.getFloat(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
                }
            }
            // Within 0.5, id 1 counts id 8 once. Id 2 has no neighbour, and its row holds
            // Float.MAX_VALUE as the minimum with zero neighbour and count.
            assertEquals(List.of("1 0.0 8 1", "2 " + Float.MAX_VALUE + " 0 0"), rows);
        }
    }
}
