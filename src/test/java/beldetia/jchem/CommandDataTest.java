/*
 * Exercises jcman's import, export, recalculation, precalculation, upgrade and cache-registration
 * jobs on embedded Derby. Every test gets an in-memory database named after its method and creates
 * a table through createTable. It fills the table from files the helpers write into a temporary
 * directory, then judges the job by its captured console text and by rows read back with plain
 * JDBC. A few tests drive the Java API directly through connect, for descriptor generation, a
 * single update and cache registration.
 */
package beldetia.jchem;

import beldetia.ConsoleOutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import beldetia.descriptors.GenerateMD;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

/**
 * The data jobs of jcman (import, export, recalculation, precalculation, upgrade) on embedded
 * Derby, each test on its own database.
 */
class CommandDataTest {

    /**
     * Embedded Derby driver, passed to every jcman call and to connect.
     */
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /** ethanol, acetic acid and methylamine with a name and a number field each */
    private static final String SDF = mol("ethanol", new String[] {"C", "C", "O"}, 1, 2, 1, 2, 3, 1)
            + "> <MOLNAME>\nethanol\n\n> <PH>\n1.5\n\n$$$$\n"
            + mol("acetic acid", new String[] {"C", "C", "O", "O"}, 1, 2, 1, 2, 3, 2, 2, 4, 1)
            + "> <MOLNAME>\nacetic acid\n\n> <PH>\n2.5\n\n$$$$\n"
            + mol("methylamine", new String[] {"C", "N"}, 1, 2, 1)
            + "> <MOLNAME>\nmethylamine\n\n> <PH>\n3.5\n\n$$$$\n";

    @TempDir
    Path dir;

    /**
     * Set before each test; it carries ;create=true, so each JDBC helper also opens the database
     * through this URL.
     */
    private String url;

    @BeforeEach
    void database(TestInfo info) {
        // Naming the database after the test method keeps the tables and properties of one test
        // out of the others, as all share one JVM.
        url = "jdbc:derby:memory:jcdata_" + info.getTestMethod().get().getName() + ";create=true";
    }

    /** A V2000 molfile; bonds as (from, to, order) triples. */
    private static String mol(String name, String[] atoms, int... bonds) {
        // Name line, program line and an empty comment line form the molfile header.
        StringBuilder sb = new StringBuilder(name).append("\n  test\n\n");
        // Counts line: atom count, then bond count from the triples; ethanol's 3 atoms and 6 ints
        // give 3 atoms and 2 bonds.
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000%n", atoms.length, bonds.length / 3));
        for (int i = 0; i < atoms.length; i++) {
            // x grows by 1.3 per atom and y alternates between 0 and 0.75, giving a zigzag chain
            // with no two atoms at one point.
            sb.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n",
                    1.3 * i, 0.75 * (i % 2), 0.0, atoms[i]));
        }
        for (int i = 0; i < bonds.length; i += 3) {
            // Bond line: first atom, second atom and bond order, 1-based as the caller gives them.
            sb.append(String.format("%3d%3d%3d  0%n", bonds[i], bonds[i + 1], bonds[i + 2]));
        }
        return sb.append("M  END\n").toString();
    }

    /**
     * Connection options lead, and the job with its arguments follows them.
     */
    private String jcman(String... args) {
        // the connection first
        List<String> all = new ArrayList<>(List.of("--driver", DRIVER, "--dburl", url));
        Collections.addAll(all, args);
        return ConsoleOutput.capture(() -> Command.mainWithoutExit(all.toArray(new String[0])));
    }

    private Path write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The rows of a query, columns separated by '|'. */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A null column becomes the text null, since StringBuilder appends a null
                    // String that way; the expected rows rely on it.
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    private void sql(String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /**
     * A ConnectionHandler on the same database for tests that call the Java API instead of jcman;
     * the caller closes it.
     */
    private ConnectionHandler connect() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(DRIVER);
        ch.setUrl(url);
        ch.connectToDatabase();
        return ch;
    }

    private void createTable(String table, String... options) {
        // Every table gets name, molname, ph and logp columns, with logp filled from the logp()
        // Chemical Terms expression.
        List<String> args = new ArrayList<>(List.of("c", table, "--coldefs",
                ", name VARCHAR(100), molname VARCHAR(100), ph DOUBLE, logp DOUBLE", "--ctcolcfg", "logp=logp()"));
        Collections.addAll(args, options);
        jcman(args.toArray(new String[0]));
    }

    @Test
    void importsGzippedSdfWithFieldsAndComputedColumns() throws Exception {
        createTable("tbl");
        Path gz = dir.resolve("in.sdf.gz");
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(gz))) {
            os.write(SDF.getBytes(StandardCharsets.UTF_8));
        }
        String out = jcman("a", "tbl", gz.toString());
        assertTrue(out.contains("Total number of processed molecules: 3\nNot imported (error): 0\n"
                + "Successfully imported: 3"), out);
        // The molecular weight is rounded to hundredths: ethanol's 46.07 becomes 4607.5, cast to
        // 4607.
        List<String> rows = rows("SELECT cd_smiles, cd_formula, cd_sortable_formula, CAST(cd_molweight * 100 + 0.5 AS INT),"
                + " molname, ph, name FROM tbl ORDER BY cd_id");
        // The SDF fields MOLNAME and PH land in the molname and ph columns by name; name stays
        // null because no field maps to it.
        assertEquals(List.of("CCO|C2H6O|C00002H00006O00001|4607|ethanol|1.5|null",
                "CC(=O)O|C2H4O2|C00002H00004O00002|6005|acetic acid|2.5|null",
                "CN|CH5N|C00001H00005N00001|3106|methylamine|3.5|null"), rows);
        // hash, fingerprint and Chemical Terms values differ with the structure
        List<String> computed = rows("SELECT cd_hash, cd_fp1, cd_fp2, cd_screen_descriptor, logp FROM tbl");
        // Three distinct rows mean that no two structures share all their computed values.
        assertEquals(3, computed.stream().distinct().count(), computed.toString());
        assertTrue(computed.stream().noneMatch(r -> r.contains("null")), computed.toString());
    }

    @Test
    void importOptionsConnectNameSkipAndEmpty() throws Exception {
        createTable("tbl");
        // A fourth record without atoms follows the three of SDF.
        Path sdf = write("in.sdf", SDF + mol("empty", new String[0]) + "$$$$\n");
        // --skip 1 drops ethanol before counting, so the three processed are acetic acid,
        // methylamine and the empty record, which --noempty refuses.
        String out = jcman("a", "tbl", sdf.toString(), "--connect", "name=MOLNAME", "--skip", "1", "--noempty");
        assertTrue(out.contains("processed molecules: 3\nNot imported (empty): 1\nNot imported (error): 0\n"
                + "Successfully imported: 2"), out);
        // only the connected field is filled
        assertEquals(List.of("acetic acid|null|null", "methylamine|null|null"),
                rows("SELECT name, molname, ph FROM tbl ORDER BY cd_id"));
        // --records 1 imports only ethanol, which gets id 3 after the two rows above; without
        // --connect both SDF fields are filled, and --nametofield puts the record name into name.
        jcman("a", "tbl", sdf.toString(), "--nametofield", "name", "--records", "1");
        assertEquals(List.of("ethanol|ethanol|1.5"), rows("SELECT name, molname, ph FROM tbl WHERE cd_id > 2 AND cd_id < 4"));
        // the extension of a CXSMILES belongs to the structure, the name follows it
        jcman("a", "tbl", write("cx.smi", "*c1ccccc1 |$_R1;;;;;;$| phenylR1\n").toString(), "--nametofield", "name");
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT cd_structure FROM tbl WHERE name = 'phenylR1'")) {
            assertTrue(rs.next());
            // cd_structure holds the source text as bytes, read here as UTF-8, with the extension
            // but without the name.
            assertEquals("*c1ccccc1 |$_R1;;;;;;$|", new String(rs.getBytes(1), StandardCharsets.UTF_8));
        }
    }

    @Test
    void duplicateFilteringCountsAndWritesDuplicates() throws Exception {
        // --nodup at creation makes the table reject structures already present.
        createTable("tbl", "--nodup");
        Path sdf = write("in.sdf", SDF);
        jcman("a", "tbl", sdf.toString());
        Path dups = dir.resolve("dups.sdf");
        // A second import of the same file finds all three as duplicates, and --duplicates with
        // --output copies them unchanged into dups.sdf.
        String out = jcman("a", "tbl", sdf.toString(), "--duplicates", "--output", dups.toString());
        assertTrue(out.contains("Not imported (duplicates): 3\nNot imported (error): 0\nSuccessfully imported: 0"), out);
        assertEquals(SDF, read(dups));
        assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM tbl"));

        // OCC is ethanol written another way, so only benzene is new.
        Path smi = write("in.smi", "OCC ethanol again\nc1ccccc1 benzene\n");
        Path nondups = dir.resolve("new.smi");
        // The test expects --diff to import nothing: the row count stays 3 while --nonduplicates
        // writes benzene to the file.
        out = jcman("a", "tbl", smi.toString(), "--diff", "--nonduplicates", "--output", nondups.toString());
        assertTrue(out.contains("Not imported (duplicates): 1\n"), out);
        assertEquals("c1ccccc1 benzene\n", read(nondups));
        assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM tbl"));
    }

    @Test
    void duplicateFilteringComparesStructuresWithTheirHydrogensImplicit() throws Exception {
        createTable("tbl", "--nodup");
        jcman("a", "tbl", write("in.smi", "CCO ethanol\n").toString());
        // Explicit hydrogens give the same ethanol and count as a duplicate; deuterium changes the
        // structure, so that line is imported.
        String out = jcman("a", "tbl", write("h.smi", "[H]OC([H])([H])C([H])([H])[H] ethanolH\n[2H]OCC deuteroethanol\n").toString());
        assertTrue(out.contains("Not imported (duplicates): 1\nNot imported (error): 0\nSuccessfully imported: 1"), out);
    }

    @Test
    void brokenRecordIsCountedAsErrorAndTheRestImported() throws Exception {
        createTable("tbl");
        // Acetic acid's counts line starts with 4 atoms and 3 bonds; turning the atom count into x
        // breaks only the second record.
        Path sdf = write("broken.sdf", SDF.replace("  4  3  0", "  x  3  0"));
        String out = jcman("a", "tbl", sdf.toString());
        assertTrue(out.contains("Record 2 cannot be imported"), out);
        assertTrue(out.contains("processed molecules: 3\nNot imported (error): 1\nSuccessfully imported: 2"), out);
        assertEquals(List.of("ethanol", "methylamine"), rows("SELECT molname FROM tbl ORDER BY cd_id"));
    }

    @Test
    void importOfACutOffGzipFileFails() throws Exception {
        createTable("tbl");
        // past the 64 KB that format detection reads, with names that hardly compress
        StringBuilder smi = new StringBuilder();
        // A fixed seed gives the same file on every run.
        Random random = new Random(1);
        for (int i = 0; i < 100; i++) {
            smi.append("CCO ");
            // 100 lines of about 1004 characters each make roughly 100 KB of text.
            random.ints(1000, 'a', 'z' + 1).forEach(c -> smi.append((char) c));
            smi.append('\n');
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream os = new GZIPOutputStream(gz)) {
            os.write(smi.toString().getBytes(StandardCharsets.UTF_8));
        }
        Path cut = dir.resolve("cut.smi.gz");
        // Only the first four fifths of the compressed bytes are kept, e.g. 40000 of 50000, so the
        // gzip stream ends early.
        Files.write(cut, Arrays.copyOf(gz.toByteArray(), gz.size() * 4 / 5));
        // The command ends with status 1, which reaches the test as a RuntimeException whose
        // message ends in exit:1, even though only 10 records are asked for.
        String out = assertThrows(RuntimeException.class,
                () -> jcman("a", "tbl", cut.toString(), "--records", "10")).getMessage();
        assertTrue(out.endsWith("exit:1"), out);
    }

    @Test
    void exportsFormatsFieldsAndConditions() throws Exception {
        createTable("tbl");
        jcman("a", "tbl", write("in.sdf", SDF).toString());
        Path sdf = dir.resolve("out.sdf");
        // The trailing field list exports only molname and logp, so PH is absent from the file.
        assertTrue(jcman("x", "tbl", sdf.toString(), "molname:logp").contains("3 molecules were exported."));
        String text = read(sdf);
        // Pieces minus one counts the separators, because each $$$$ is followed by a line feed,
        // which keeps the last piece non-empty.
        assertEquals(3, text.split("\\$\\$\\$\\$").length - 1);
        assertTrue(text.contains("> <MOLNAME>\nacetic acid\n") && text.contains("> <LOGP>\n") && !text.contains("<PH>"), text);

        // |molname:TITLE| writes molname under the field name TITLE, and --where keeps rows 1 and
        // 2 only.
        jcman("x", "tbl", sdf.toString(), "|molname:TITLE|", "--where", "cd_id<3");
        text = read(sdf);
        assertTrue(text.contains("> <TITLE>\nethanol\n") && !text.contains("methylamine"), text);

        // The output format follows the file extension; each pair holds an extension and a
        // fragment that its file must contain.
        String[][] formats = {{"smi", "CC(=O)O acetic acid"}, {"mol", "M  END"}, {"mrv", "<cml>"},
            {"mol2", "@<TRIPOS>MOLECULE"}, {"inchi", "InChI=1S/CH5N/c1-2/h2H2,1H3"}};
        for (String[] f : formats) {
            Path file = dir.resolve("out." + f[0]);
            jcman("x", "tbl", file.toString());
            assertTrue(read(file).contains(f[1]), f[0] + ": " + read(file));
        }
        // the RDfile export is for reactions only
        String out = assertThrows(RuntimeException.class,
                () -> jcman("x", "tbl", dir.resolve("out.rdf").toString())).getMessage();
        assertTrue(out.endsWith("exit:1"), out);
    }

    @Test
    void recalculatesColumnsChemicalTermsAndDescriptors() throws Exception {
        createTable("tbl");
        jcman("a", "tbl", write("in.sdf", SDF).toString());
        List<String> good = rows("SELECT cd_formula, cd_hash, cd_fp1, logp FROM tbl ORDER BY cd_id");

        // All four checked columns are spoiled, so each recalculation can show which ones it
        // restores.
        sql("UPDATE tbl SET cd_formula = 'X', cd_hash = 0, cd_fp1 = 0, logp = NULL");
        jcman("r", "--ct", "tbl");
        // --ct recomputed only the Chemical Terms column: the three structure columns keep their
        // spoiled values while logp is filled again.
        assertEquals(List.of("X|0|0"), rows("SELECT DISTINCT cd_formula, cd_hash, cd_fp1 FROM tbl"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM tbl WHERE logp IS NULL"));

        sql("UPDATE tbl SET logp = NULL");
        // --noct leaves logp null; plain r then restores every column, and r without a table name
        // restores tbl as well.
        jcman("r", "--noct", "tbl");
        assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM tbl WHERE logp IS NULL"));
        jcman("r", "tbl");
        assertEquals(good, rows("SELECT cd_formula, cd_hash, cd_fp1, logp FROM tbl ORDER BY cd_id"));
        sql("UPDATE tbl SET cd_formula = 'X'");
        jcman("r");
        assertEquals(good, rows("SELECT cd_formula, cd_hash, cd_fp1, logp FROM tbl ORDER BY cd_id"));

        ConnectionHandler ch = connect();
        // Descriptors are generated through the API into tbl_md_cfp, the table queried next.
        GenerateMD md = new GenerateMD(1);
        md.setConnectionHandler(ch);
        md.setStructureTableName("TBL");
        md.setDescriptor("cfp", "CF", MolecularDescriptor.newInstance("CF").getParameters(), "");
        md.init();
        md.run();
        md.close();
        ch.close();
        List<String> descriptors = rows("SELECT cd_id, md_data FROM tbl_md_cfp ORDER BY cd_id");
        // Three distinct rows show that each structure got its own descriptor.
        assertEquals(3, descriptors.stream().distinct().count());
        sql("DELETE FROM tbl_md_cfp");
        // After the descriptor table is emptied, r --md must regenerate exactly the same rows.
        jcman("r", "--md", "tbl");
        assertEquals(descriptors, rows("SELECT cd_id, md_data FROM tbl_md_cfp ORDER BY cd_id"));
    }

    @Test
    void precalculationIsRefusedOnDerby() throws Exception {
        createTable("tbl");
        // On a freshly created table, precalculation reports nothing to do.
        assertTrue(jcman("k", "tbl").contains("Recalculation is not needed."));
        // an option after the table is no --remove
        assertTrue(jcman("k", "tbl", "--stconfig", "reset_to_default").contains("Recalculation is not needed."));
        // Without its version property the table is refused with an exception, and --remove is
        // answered as unsupported on this database.
        sql("DELETE FROM JChemProperties WHERE prop_name = 'table.APP.TBL.version'");
        assertThrows(RuntimeException.class, () -> jcman("k", "tbl"));
        assertTrue(jcman("k", "--remove", "tbl").contains("Operation is not supported for this database"));
    }

    @Test
    void rowRecalculatedIntoAnotherTableIsMarkedPrecalculated() throws Exception {
        createTable("tbl");
        jcman("a", "tbl", write("in.sdf", SDF).toString());
        // An empty copy of three of tbl's columns that receives the recalculated row.
        sql("CREATE TABLE tbl_pr AS SELECT cd_id, cd_formula, logp FROM tbl WITH NO DATA");
        ConnectionHandler ch = connect();
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.UPDATE, "TBL", "", "TBL_PR", null, null, true);
        uh.setID(2);
        uh.setStructure(rows("SELECT cd_smiles FROM tbl WHERE cd_id = 2").get(0));
        // Row 2 is recalculated from its own SMILES and written into TBL_PR instead of tbl.
        uh.execute();
        uh.close();
        ch.close();
        assertEquals(List.of("2|C2H4O2"), rows("SELECT cd_id, cd_formula FROM tbl_pr"));
        // Only row 2 is flagged as precalculated in the source table.
        assertEquals(List.of("1|0", "2|1", "3|0"), rows("SELECT cd_id, cd_pre_calculated FROM tbl ORDER BY cd_id"));
    }

    @Test
    void upgradeRecalculatesTablesWithoutVersionAndNewPropertyTableId() throws Exception {
        createTable("tbl");
        jcman("a", "tbl", write("in.sdf", SDF).toString());
        List<String> good = rows("SELECT cd_formula, logp FROM tbl ORDER BY cd_id");
        // On an up-to-date database, upgrade prints just Done.; the (?m) pattern strips SLF4J log
        // lines, which depend on the logging setup.
        assertEquals("Done.\n", jcman("u", "--force-yes").replaceAll("(?m)^SLF4J.*\n", ""));

        sql("UPDATE tbl SET cd_formula = 'X', logp = NULL");
        // Removing both version properties makes upgrade recalculate tbl, which restores the
        // spoiled values and writes version 10000.
        sql("DELETE FROM JChemProperties WHERE prop_name IN ('table.APP.TBL.version', 'table.APP.TBL.ctVersion')");
        String out = jcman("u", "tbl", "--force-yes");
        assertTrue(out.contains("Tables have been recalculated successfully"), out);
        assertEquals(good, rows("SELECT cd_formula, logp FROM tbl ORDER BY cd_id"));
        assertEquals(List.of("10000"), rows("SELECT prop_value FROM JChemProperties WHERE prop_name = 'table.APP.TBL.version'"));

        String id = "SELECT prop_value FROM JChemProperties WHERE prop_name = 'propertytable.identifier'";
        List<String> before = rows(id);
        // --ptid replaces the property table identifier, so the stored value must change.
        assertTrue(jcman("u", "--ptid", "--force-yes").contains("New property table identifier has been generated"));
        assertNotEquals(before, rows(id));
    }

    @Test
    void standardizerConfigurationIsAppliedOnImport() throws Exception {
        // With StripSalts and Neutralize, sodium acetate loses the sodium and its carboxylate
        // becomes CC(=O)O.
        Path st = write("st.xml", "<StandardizerConfiguration><Actions><StripSalts ID=\"stripsalts\"/>"
                + "<Neutralize ID=\"neutralize\"/></Actions></StandardizerConfiguration>");
        // --stconfig at creation binds the standardizer to the table, so the import applies it
        // without being told.
        jcman("c", "tbl", "--stconfig", st.toString(), "--coldefs", ", name VARCHAR(100)");
        jcman("a", "tbl", write("in.smi", "CC(=O)[O-].[Na+] sodium acetate\nCCO ethanol\n").toString());
        assertEquals(List.of("CC(=O)O|C2H4O2|sodium acetate", "CCO|C2H6O|ethanol"),
                rows("SELECT cd_smiles, cd_formula, name FROM tbl ORDER BY cd_id"));
        // recalculation without --stconfig keeps the table's standardizer
        jcman("r", "--noct", "tbl");
        assertEquals(List.of("CC(=O)O|C2H4O2|sodium acetate", "CCO|C2H6O|ethanol"),
                rows("SELECT cd_smiles, cd_formula, name FROM tbl ORDER BY cd_id"));
    }

    @Test
    void importsAndDeletesAreLoggedForRegisteredCaches() throws Exception {
        createTable("tbl");
        ConnectionHandler ch = connect();
        // A cache is registered before the import so that the following insert and delete are
        // logged in tbl_ul under its id.
        new CacheRegistrationUtil(ch).registerCache();
        ch.close();
        String cache = CacheRegistrationUtil.getCacheID();
        jcman("a", "tbl", write("in.sdf", SDF).toString());
        // This job takes -where with a single dash.
        jcman("d", "tbl", "-where", "cd_id = 1");
        assertEquals(List.of("Inserts|" + cache, "Deletes|" + cache),
                rows("SELECT update_info, cache_id FROM tbl_ul ORDER BY update_id"));
    }
    @Test
    void permanentCacheIsRegisteredProtected() throws Exception {
        createTable("tbl");
        ConnectionHandler ch = connect();
        String cache = CacheRegistrationUtil.getCacheID();
        new CacheRegistrationUtil(ch).registerPermanentCache(cache);
        ch.close();
        // The registration table's name is read from the property table rather than fixed in the
        // test.
        String table = rows("SELECT prop_value FROM JChemProperties WHERE prop_name = 'cache.registration_table'").get(0);
        // is_protected 1 marks the permanent cache.
        assertEquals(List.of("1"), rows("SELECT is_protected FROM " + table + " WHERE cache_id = '" + cache + "'"));
    }
}
