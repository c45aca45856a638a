/*
 * Creates Markush, reaction and query tables in one in-memory Derby database once for the whole
 * class, then checks how each table type is listed, exported, re-imported and searched through the
 * jcman and jcsearch entry points. Only the first setup call names the driver and URL, and every
 * later call, including those in the tests, passes no connection flags and relies on the settings
 * kept from that first call. The jcman helper captures what a command prints, export reads back a
 * written file, search collects hits from a results file, and refusal returns the innermost
 * message of a search that throws.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Markush, reaction and query tables: created, filled, listed and exported by jcman, searched by
 * jcsearch with the saved settings.
 */
class TableTypesTest {

    /**
     * A V2000 molfile of three atoms: a carbon bonded to an oxygen and to an R# atom. Its RGP
     * record gives atom 3 the R-group number 1, and the Markush test looks for both the R# atom
     * and this same RGP line in the export.
     */
    private static final String RGROUP_MOL = "rgroup\n  manual\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2990    0.7500    0.0000 R#  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  1  3  1  0  0  0  0\nM  RGP  1   3   1\nM  END\n";

    @TempDir
    static Path dir;

    @BeforeAll
    static void tables() throws IOException {
        // Only this call gives the driver and a memory URL with create=true. Every later command
        // reaches the same database without them.
        Command.mainWithoutExit(new String[] {"c", "mk", "--t:markush",
            "--driver", "org.apache.derby.jdbc.EmbeddedDriver", "--dburl", "jdbc:derby:memory:tabletypes;create=true", "-s"});
        Command.mainWithoutExit(new String[] {"c", "rx", "--t:reactions"});
        Command.mainWithoutExit(new String[] {"c", "qu", "--t:query"});
        // The same two-line SMILES file feeds both mk and qu. So mk holds ethanol, benzene and
        // then the R-group molecule, and qu holds ethanol, benzene and then the carbonyl SMARTS.
        Path smi = Files.write(dir.resolve("in.smi"), List.of("CCO ethanol", "c1ccccc1 benzene"));
        Command.mainWithoutExit(new String[] {"a", "mk", smi.toString()});
        Command.mainWithoutExit(new String[] {"a", "mk", Files.writeString(dir.resolve("r.mol"), RGROUP_MOL).toString()});
        Command.mainWithoutExit(new String[] {"a", "rx", Files.write(dir.resolve("rx.smi"), List.of("CCO>>CC=O")).toString()});
        Command.mainWithoutExit(new String[] {"a", "qu", smi.toString()});
        Command.mainWithoutExit(new String[] {"a", "qu", Files.write(dir.resolve("q.sma"), List.of("[#6]=[#8] carbonyl")).toString()});
    }

    /**
     * Swaps System.out for an autoflushing in-memory stream while the command runs, and returns
     * what it printed. The finally block restores the real stream even when the command throws, so
     * a failing call does not leave later output captured.
     */
    private static String jcman(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Command.mainWithoutExit(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /**
     * Deletes any earlier file first, so a file left by a previous test cannot be read back if the
     * export writes nothing. The tests ask for SDF or SMILES by the file name's extension.
     */
    private static String export(String table, String file) throws IOException {
        Path out = dir.resolve(file);
        Files.deleteIfExists(out);
        jcman("x", table, out.toString());
        return Files.readString(out);
    }

    /**
     * The arguments are the given options, then -o with the hits file, then the DB: target last.
     * For example, search("mk", "-t:d", "-q", "OCC") runs with [-t:d, -q, OCC, -o, <dir>/hits.smi,
     * DB:mk]. The lines of the hits file are returned, so an empty list means no hits.
     */
    private static List<String> search(String table, String... args) throws IOException {
        Path out = dir.resolve("hits.smi");
        Files.deleteIfExists(out);
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-o";
        all[args.length + 1] = out.toString();
        all[args.length + 2] = "DB:" + table;
        Search.mainWithoutExit(all);
        return Files.readAllLines(out);
    }

    /**
     * Expects the search to throw a RuntimeException and walks the cause chain to its end. The
     * message checked is therefore that of the innermost exception, whatever wraps it.
     */
    private static String refusal(String table, String... args) {
        Throwable cause = assertThrows(RuntimeException.class, () -> search(table, args));
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    @Test
    void markushTableKeepsItsRGroupStructureAndFindsDuplicates() throws IOException {
        String listing = jcman("t");
        // With no table argument, t lists every table, and the check needs the names in upper
        // case.
        assertTrue(listing.contains("MK") && listing.contains("RX") && listing.contains("QU"), listing);
        assertTrue(jcman("t", "mk").contains("Table type: Markush libraries"));
        String sdf = export("mk", "mk.sdf");
        // The R# atom and the unchanged RGP line in the export show the R-group definition was
        // stored as it was added.
        assertTrue(sdf.contains("R#") && sdf.contains("M  RGP  1   3   1"), sdf);
        // OCC is another SMILES for ethanol, so the duplicate search finds only that row and not
        // benzene or the R-group molecule.
        assertEquals(List.of("CCO"), search("mk", "-t:d", "-q", "OCC"));
    }

    @Test
    void reactionTableExportsAndFindsTheReaction() throws IOException {
        // The reaction comes back in the reaction SMILES it was added with, and a duplicate search
        // with that same text finds it.
        assertEquals("CCO>>CC=O", export("rx", "rx.smi").trim());
        assertEquals(List.of("CCO>>CC=O"), search("rx", "-t:d", "-q", "CCO>>CC=O"));
    }

    @Test
    void queryTableExportsItsQueriesAndFindsDuplicates() throws IOException {
        // Splitting on whitespace yields exactly three items, so the export holds only the
        // structures, in insertion order, with the SMARTS kept in atomic-number notation.
        assertEquals(List.of("CCO", "c1ccccc1", "[#6]=[#8]"), List.of(export("qu", "qu.smi").trim().split("\\s+")));
        assertEquals(List.of("CCO"), search("qu", "-t:d", "-q", "OCC"));
        // The stored query is found as a duplicate of itself, while CCN, which is not in the
        // table, gives no hit.
        assertEquals(List.of("[#6]=[#8]"), search("qu", "-t:d", "-q", "[#6]=[#8]"));
        assertTrue(search("qu", "-t:d", "-q", "CCN").isEmpty());
    }

    @Test
    void queryTableSdfHoldsElementsAndReadsBack() throws IOException {
        String sdf = export("qu", "qu.sdf");
        // In SDF the query atoms [#6] and [#8] are written as plain C and O element symbols, not
        // as atomic-number text.
        assertTrue(sdf.contains(" C   0") && sdf.contains(" O   0") && !sdf.contains("#6"), sdf);
        jcman("c", "qu2", "--t:query");
        jcman("a", "qu2", dir.resolve("qu.sdf").toString());
        // Re-reading that SDF into a fresh query table returns the carbonyl as plain C=O, so its
        // atoms and double bond travel as ordinary ones.
        assertEquals(List.of("CCO", "c1ccccc1", "C=O"), export("qu2", "qu2.smi").lines().toList());
        // query bonds and atom lists are written as MDL query features and read back as queries
        jcman("c", "qf", "--t:query");
        jcman("a", "qf", Files.write(dir.resolve("qf.sma"),
                List.of("[#7]1ccccc1", "[#6]~[#8]", "[#6]-,=[#8]", "[C,N]C", "[#6]=,:[#8]")).toString());
        sdf = export("qf", "qf.sdf");
        // Following the MDL CTfile format, the aromatic [#7] ring atom is written as N, and the
        // atom list [C,N] becomes an L atom whose ALS record lists C and N.
        assertTrue(sdf.contains(" N   0") && sdf.contains(" L   0") && sdf.contains("M  ALS   1  2 F C   N"), sdf);
        // These are the MDL query bond types between atoms 1 and 2: 8 (any) from ~, 5 (single or
        // double) from -,= and 7 (double or aromatic) from =,:.
        assertTrue(sdf.contains("  1  2  8  0") && sdf.contains("  1  2  5  0") && sdf.contains("  1  2  7  0"), sdf);
        jcman("c", "qf2", "--t:query");
        jcman("a", "qf2", dir.resolve("qf.sdf").toString());
        // Read back, each atom comes out as an atomic number with zero charge and the ring bonds
        // as aromatic. Each bond list is kept, and the L atom returns as the list [#6,#7].
        assertEquals(List.of("[#7+0]1[#6+0]:[#6+0]:[#6+0]:[#6+0]:[#6+0]1", "[#6+0]~[#8+0]", "[#6+0]-,=[#8+0]",
                "[#6,#7]-[#6+0]", "[#6+0]=,:[#8+0]"), export("qf2", "qf2.smi").lines().toList());
    }

    @Test
    void incompatibleSearchTypesAreRefused() {
        // Each refusal names the search type, the table type and the quoted table name in the APP
        // schema, and -t:i selects similarity.
        assertEquals("Substructure search is not supported on query table: \"APP.QU\"", refusal("qu", "-t:s", "-q", "C"));
        assertEquals("Similarity search is not supported on markush table: \"APP.MK\"", refusal("mk", "-t:i", "-q", "C"));
        // the default type of query tables (superstructure) lies behind the licence check
        assertEquals("No valid license for JChem Base", refusal("qu", "-q", "CCO"));
    }
}
