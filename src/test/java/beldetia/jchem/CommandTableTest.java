/*
 * Checks the table jobs of jcman (create, list and show, delete and drop, global and table
 * settings, statistics, version) by calling Command.mainWithoutExit and capturing what it prints
 * through ConsoleOutput.capture. Before each test, the database URL is set to an in-memory Derby
 * database named after the test method, and withDatabase appends that URL and the driver to every
 * call. Results are checked in two ways: against the printed text, and by reading the tables and
 * JChemProperties directly over JDBC with count and property. Calls expected to fail go through
 * refused, which wants a RuntimeException whose message ends with exit:1.
 */
package beldetia.jchem;

import beldetia.ConsoleOutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * The table management jobs of jcman on embedded Derby, each test on its own database.
 */
class CommandTableTest {

    /**
     * Passed as --driver on every run; savedSettingsAreReused also expects it in the saved
     * settings file.
     */
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Holds the SMILES input files; savedSettingsAreReused also uses it as user.home.
     */
    @TempDir
    Path dir;

    /**
     * Set anew before each test; wrongUrlCannotConnect replaces it.
     */
    private String url;

    @BeforeEach
    void database(TestInfo info) {
        // The method name keeps each test on its own database, so tables made in one test never
        // show in another. For showsTable this gives
        // jdbc:derby:memory:jcman_showsTable;create=true, where create=true lets Derby make the
        // database on first connection.
        url = "jdbc:derby:memory:jcman_" + info.getTestMethod().get().getName() + ";create=true";
    }

    /** Runs jcman on the test database; returns what it printed to stdout and stderr. */
    private String jcman(String... args) {
        return run(false, withDatabase(args));
    }

    /** Runs jcman on the test database, expecting it to end with a non-zero exit. */
    private String refused(String... args) {
        return run(true, withDatabase(args));
    }

    /**
     * The connection options come after the caller's arguments, so a call like ("t", "tbl")
     * becomes t tbl --driver … --dburl ….
     */
    private String[] withDatabase(String... args) {
        List<String> all = new ArrayList<>();
        Collections.addAll(all, args);
        Collections.addAll(all, "--driver", DRIVER, "--dburl", url);
        return all.toArray(new String[0]);
    }

    /**
     * When refused is set, mainWithoutExit must throw instead of ending the JVM, and the thrown
     * message has to end with exit:1; otherwise any exception fails the test.
     */
    private static String run(boolean refused, String... args) {
        return ConsoleOutput.capture(() -> {
            if (refused) {
                String exit = assertThrows(RuntimeException.class, () -> Command.mainWithoutExit(args)).getMessage();
                assertTrue(exit.endsWith("exit:1"), exit);
            } else {
                Command.mainWithoutExit(args);
            }
        });
    }

    /**
     * Three SMILES lines, each a structure and a name, are added in this order. showsRow relies on
     * the order, as row 2 is benzene.
     */
    private void importRows(String table) throws Exception {
        Path smi = Files.write(dir.resolve("in.smi"), List.of("CCO ethanol", "c1ccccc1 benzene", "CC(=O)O acetic"));
        jcman("a", table, smi.toString());
    }

    /**
     * Reads the first column of the first row, which suits the single-row COUNT queries the tests
     * pass.
     */
    private long count(String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Gives null when no property of that name is stored; addsAndDeletesChemicalTermsColumn relies
     * on this after a delete.
     */
    private String property(String name) throws SQLException {
        try (Connection con = DriverManager.getConnection(url);
                PreparedStatement st = con.prepareStatement("SELECT prop_value FROM JChemProperties WHERE prop_name = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void createMakesPropertyTableAndStructureTable() throws Exception {
        // The extra column definitions start with a comma and come after the columns jcman makes
        // itself.
        String out = jcman("c", "tbl", "--coldefs", ", name VARCHAR(200), logp NUMERIC(18,9)");
        assertTrue(out.contains("Table JChemProperties has been created."), out);
        // On the empty table both counts are 0; the query fails if either column was not made.
        assertEquals(0, count("SELECT COUNT(name) + COUNT(logp) FROM tbl"));
        // The second create finds JChemProperties already present and does not report making it
        // again.
        assertFalse(jcman("c", "tbl2").contains("has been created"));
    }

    @Test
    void createGivesTableTypes() throws Exception {
        // Each pair is the --t: suffix and the table type text that the t job prints for it.
        String[][] types = {{"any", "any structures"}, {"molecules", "molecules"}, {"reactions", "reactions"},
            {"query", "query structures"}, {"markush", "Markush libraries"}};
        for (String[] type : types) {
            jcman("c", "t_" + type[0], "--t:" + type[0]);
            assertTrue(jcman("t", "t_" + type[0]).contains("Table type: " + type[1] + "\n"), type[0]);
        }
        // These queries fail unless the Markush and query tables carry their own structure
        // columns.
        assertEquals(0, count("SELECT COUNT(cd_markush) FROM t_markush"));
        assertEquals(0, count("SELECT COUNT(cd_smarts) FROM t_query"));
    }

    @Test
    void createTakesFingerprintOptions() {
        jcman("c", "fp", "--fplength", "1024", "--bits", "3", "--bonds", "5");
        // --fplength, --bonds and --bits show up as length, pattern length and bits per pattern.
        assertTrue(jcman("t", "fp").contains("Length (bits): 1024\n\tPattern length: 5\n\tBits per pattern: 3"));
    }

    @Test
    void createRefusesUnknownTypeAndFingerprintLength() {
        assertTrue(refused("c", "x", "--t:bogus").startsWith("Unknown table type: \"bogus\""));
        // A length of 100 (100 / 32 = 3.125) is rejected by an IllegalArgumentException that
        // reaches the caller, not by an exit code.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> jcman("c", "x", "--fplength", "100"));
        assertEquals("Error: fingerprint length must be dividable by 32.", e.getMessage());
    }

    @Test
    void listsTablesWithAndWithoutRowCount() throws Exception {
        assertTrue(jcman("t").contains("There are no structure tables in the database."));
        jcman("c", "tbl");
        importRows("tbl");
        // Tables are listed by number with schema and upper-case name, APP.TBL.
        assertTrue(jcman("t").contains("  1 APP.TBL "));
        String counted = jcman("t", "--rowcount");
        assertTrue(counted.contains("Rows"), counted);
        // With --rowcount, the name must be followed by 10000 and then 3, the row count of the
        // three imported rows.
        assertTrue(counted.matches("(?s).*APP\\.TBL +10000 +3 .*"), counted);
    }

    @Test
    void showsTable() {
        jcman("c", "tbl", "--coldefs", ", name VARCHAR(200)");
        String out = jcman("t", "tbl");
        assertTrue(out.contains("Table type: molecules"), out);
        // Without --fplength the fingerprint length is 512.
        assertTrue(out.contains("Length (bits): 512"), out);
        assertTrue(out.contains("  1 CD_ID "), out);
        assertTrue(out.contains(" NAME "), out);
    }

    @Test
    void showsRow() throws Exception {
        jcman("c", "tbl", "--coldefs", ", name VARCHAR(200)");
        importRows("tbl");
        String out = jcman("t", "tbl", "2");
        // Each column prints as number, name and a dashed rule, with its value on the next line;
        // row 2 is benzene.
        assertTrue(out.contains("  2 CD_STRUCTURE    --------------------\nc1ccccc1\n"), out);
        assertTrue(out.contains("  3 CD_SMILES       --------------------\nc1ccccc1\n"), out);
        assertTrue(out.contains("NAME            --------------------\nbenzene\n"), out);
        // Only three rows exist, so row 9 is refused.
        assertTrue(refused("t", "tbl", "9").contains("No such row: 9"));
    }

    @Test
    void printsVersion() {
        String out = jcman("v");
        // The last line is the version from VersionInfo followed by the platform line separator.
        assertTrue(out.endsWith("\n" + com.beldetia.version.VersionInfo.getVersion() + System.lineSeparator()), out);
    }

    @Test
    void deletesRowsByCondition() throws Exception {
        jcman("c", "tbl");
        importRows("tbl");
        // cd_id > 1 removes rows 2 and 3, leaving the single row counted below.
        assertTrue(jcman("d", "tbl", "-where", "cd_id > 1").contains("Selected table entries were deleted."));
        assertEquals(1, count("SELECT COUNT(*) FROM tbl"));
    }

    @Test
    void dropsTable() throws Exception {
        jcman("c", "tbl");
        // Without -where, the d job drops the whole table.
        assertTrue(jcman("d", "tbl").contains("Table tbl dropped."));
        assertTrue(jcman("t").contains("There are no structure tables in the database."));
        // Derby stores unquoted names in upper case, hence TBL%; the pattern also catches any
        // other table whose name starts with TBL.
        assertEquals(0, count("SELECT COUNT(*) FROM sys.systables WHERE tablename LIKE 'TBL%'"));
    }

    @Test
    void setsAndGetsCommitInterval() {
        // The g job needs no table, as the commit interval is a database-wide setting.
        assertTrue(jcman("g", "--set-commit-interval", "100").contains("Commit interval has been successfully set"));
        assertEquals("Commit interval: 100", jcman("g", "--get-commit-interval").trim());
        // The lowest accepted interval is 1, so 0 is refused.
        assertTrue(refused("g", "--set-commit-interval", "0").contains("The commit interval must be at least 1: 0"));
    }

    @Test
    void setsTableOptions() throws Exception {
        jcman("c", "tbl");
        jcman("m", "tbl", "--set-abs-stereo", "false");
        jcman("m", "tbl", "--set-dupl-filtering", "true");
        // Table options are stored in JChemProperties under keys of the form
        // table.<schema>.<TABLE>.<option>.
        assertEquals("false", property("table.APP.TBL.absoluteStereo"));
        assertTrue(jcman("t", "tbl").contains("Filters out the duplicate structures: Yes"));
        assertTrue(refused("m", "nosuch", "--set-abs-stereo", "true").contains("JChem table NOSUCH cannot be found"));
    }

    @Test
    void addsAndDeletesChemicalTermsColumn() throws Exception {
        jcman("c", "tbl", "--coldefs", ", logp NUMERIC(18,9)");
        importRows("tbl");
        // Adding the Chemical Terms column fills it for the existing rows, so all three have a
        // logp value.
        assertTrue(jcman("m", "tbl", "--add-ctcolcfg", "logp=logp()").contains("Done."));
        assertEquals("logp()", property("table.APP.TBL.chemTermColumn.LOGP"));
        assertEquals(3, count("SELECT COUNT(logp) FROM tbl"));
        // Configuring the same column a second time is refused, as is deleting a configuration
        // that is already gone.
        assertTrue(refused("m", "tbl", "--add-ctcolcfg", "logp=logp()").contains("Column LOGP is already configured to use logp()"));
        jcman("m", "tbl", "--del-ctcolcfg", "logp");
        assertEquals(null, property("table.APP.TBL.chemTermColumn.LOGP"));
        assertTrue(refused("m", "tbl", "--del-ctcolcfg", "logp").contains("Column LOGP has no Chemical Terms expression"));
    }

    @Test
    void printsStatistics() throws Exception {
        jcman("c", "tbl");
        importRows("tbl");
        String out = jcman("s", "tbl");
        assertTrue(out.contains("Statistics for table: APP.TBL"), out);
        assertTrue(out.contains("Row count: 3"), out);
    }

    @Test
    void wrongUrlCannotConnect() {
        // Without create=true Derby does not make the database, so the connection fails.
        url = "jdbc:derby:memory:jcman_missing";
        String out = refused("t");
        assertTrue(out.contains("Cannot connect:\n"), out);
    }

    @Test
    void savedSettingsAreReused() throws Exception {
        // user.home points at the temporary directory, so -s writes .beldetia/.jchem there; the
        // finally block puts it back.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            jcman("t", "-s");
            assertTrue(Files.readString(dir.resolve(".beldetia/.jchem")).contains("connection.jdbcDriver=" + DRIVER));
            // run is called without withDatabase, so the connection can only come from the saved
            // settings.
            run(false, "c", "saved", "--coldefs", ", logp NUMERIC(18,9)");
            assertTrue(run(false, "t").contains("APP.SAVED"));
            // a map option given with -s is not a setting: the connection stays saved
            run(false, "m", "saved", "--add-ctcolcfg", "logp=logp()", "-s");
            assertTrue(Files.readString(dir.resolve(".beldetia/.jchem")).contains("connection.jdbcDriver=" + DRIVER));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
