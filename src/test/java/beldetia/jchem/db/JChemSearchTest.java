/*
 * Creates two Derby tables with a name column through jcman, and searches them with the
 * JChemSearch API over one shared ConnectionHandler. Each searcher gets a table, a query and
 * options, is run in a chosen mode, and is read back through getResults, the hit iterator or a
 * result table. Searchers are reused across runs, and each step changes one setting (query, order,
 * ID filters, filter query or maximum count) before running again. Any setting not reset carries
 * into the next run. The mols rows get IDs 1 to 5 in insertion order, while cached starts with a
 * single row to show its cache being reused and updated.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.jchem.Command;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * The JChemSearch API on tables made and filled by jcman.
 */
class JChemSearchTest {

    /**
     * Kept without create=true. The jcman helper appends that flag itself, and the direct
     * connection is opened only after the database exists.
     */
    private static final String URL = "jdbc:derby:memory:jchemsearch";

    @TempDir
    static Path dir;

    private static Connection con;
    private static ConnectionHandler conh;

    /**
     * Appends the Derby driver and the creating URL to every command, so each call works on the
     * same in-memory database.
     */
    private static void jcman(String... args) {
        String[] all = new String[args.length + 4];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--driver", "org.apache.derby.jdbc.EmbeddedDriver", "--dburl", URL + ";create=true"},
                0, all, args.length, 4);
        Command.mainWithoutExit(all);
    }

    private static void fill(String table, String coldefs, String... smiles) throws Exception {
        jcman("c", table, "--coldefs", coldefs);
        // The column definitions are appended to the table's own columns, hence the leading comma.
        // With --nametofield, the text after each SMILES lands in the name column.
        jcman("a", table, Files.write(dir.resolve(table + ".smi"), List.of(smiles)).toString(), "--nametofield", "name");
    }

    @BeforeAll
    static void fillTables() throws Exception {
        // IDs: 1 chlorobenzene, 2 ethanol, 3 phenol, 4 acetic_acid and 5 pyridine.
        fill("mols", ", name VARCHAR(100)", "c1ccccc1Cl chlorobenzene", "CCO ethanol", "c1ccccc1O phenol",
                "CC(=O)O acetic_acid", "c1ccncc1 pyridine");
        fill("cached", ", name VARCHAR(100)", "CCO ethanol");
        con = DriverManager.getConnection(URL);
        conh = new ConnectionHandler(con, "JChemProperties");
    }

    @AfterAll
    static void close() throws Exception {
        con.close();
    }

    /**
     * Returns a new searcher each time, with run mode, order and ID filters left at their
     * defaults.
     */
    private static JChemSearch searcher(String table, String query, JChemSearchOptions options) {
        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(table);
        searcher.setQueryStructure(query);
        searcher.setSearchOptions(options);
        return searcher;
    }

    @Test
    void readmeExampleFindsTheDuplicateAndAnEmptyQueryReturnsEveryRow() throws Exception {
        JChemSearch searcher = searcher("mols", "Oc1ccccc1", new JChemSearchOptions(SearchConstants.DUPLICATE));
        searcher.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
        searcher.run();
        // Oc1ccccc1 is phenol written another way, so the duplicate search finds only row 3.
        assertArrayEquals(new int[] {3}, searcher.getResults());

        searcher.setQueryStructure("");
        searcher.setSearchOptions(new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
        searcher.run();
        // An empty substructure query matches every row, returned in ID order.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, searcher.getResults());
    }

    @Test
    void asynchronousRunModesDeliverTheHits() throws Exception {
        JChemSearch searcher = searcher("mols", "", new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
        searcher.setRunMode(JChemSearch.RUN_MODE_ASYNCH_COMPLETE);
        searcher.run();
        // The asynchronous run is awaited before the count is read.
        searcher.waitUntilSearchComplete();
        assertEquals(5, searcher.getResultCount());

        // progressive delivery needs NO_ORDERING; with the default ordering the run fails
        searcher.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
        searcher.run();
        searcher.waitUntilSearchComplete();
        // The failed run does not throw from run(). Its exception is kept and read back through
        // getException.
        assertTrue(searcher.getException().getMessage().contains("NO_ORDERING"));

        searcher.setOrder(JChemSearch.NO_ORDERING);
        // The ID list limits the search to rows 2 and 5. Hits arrive one at a time in no set
        // order, so they are sorted before comparing.
        searcher.setFilterIDList(new int[] {2, 5});
        searcher.run();
        List<Integer> hits = new ArrayList<>();
        while (searcher.hasMoreHits()) {
            hits.add(searcher.getNextHit());
        }
        hits.sort(null);
        assertEquals(List.of(2, 5), hits);
    }

    @Test
    void filtersRestrictAndOrderTheResults() throws Exception {
        JChemSearch searcher = searcher("mols", "", new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
        searcher.setFilterIDList(new int[] {4, 2, 9});
        searcher.run();
        // ID 9 matches no row and drops out, and the default ordering returns the rest by ID: 2,
        // 4.
        assertArrayEquals(new int[] {2, 4}, searcher.getResults());
        searcher.setOrder(JChemSearch.ORDERING_BY_FILTER_ID_LIST);
        searcher.run();
        // ORDERING_BY_FILTER_ID_LIST keeps the order in which the IDs were given.
        assertArrayEquals(new int[] {4, 2}, searcher.getResults());

        searcher.setOrder(JChemSearch.ORDERING_BY_ID_OR_SIMILARITY);
        searcher.setFilterIDList(null);
        searcher.setFilterIDNotList(new int[] {1, 3});
        searcher.run();
        // The NOT list removes 1 and 3, and the order returns to ID order: 2, 4, 5.
        assertArrayEquals(new int[] {2, 4, 5}, searcher.getResults());

        searcher.setFilterIDNotList(null);
        JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        options.setFilterQuery("SELECT cd_id FROM mols WHERE cd_formula LIKE 'C6%'");
        searcher.setSearchOptions(options);
        searcher.run();
        // Only chlorobenzene and phenol have six carbons; pyridine is C5 and acetic acid is C2.
        assertArrayEquals(new int[] {1, 3}, searcher.getResults());
        // a filter query with ORDER BY gives the order of the results
        options.setFilterQuery("SELECT cd_id FROM mols ORDER BY name");
        searcher.setSearchOptions(options);
        searcher.run();
        // Sorted by name, acetic_acid, chlorobenzene, ethanol, phenol and pyridine give 4, 1, 2,
        // 3, 5.
        assertArrayEquals(new int[] {4, 1, 2, 3, 5}, searcher.getResults());

        options.setFilterQuery(null);
        options.setMaxResultCount(2);
        searcher.setSearchOptions(options);
        searcher.run();
        // With no filter query and a cap of 2, the first two IDs come back and the reached flag is
        // set.
        assertArrayEquals(new int[] {1, 2}, searcher.getResults());
        assertTrue(searcher.isMaxResultCountReached());
    }

    @Test
    void hitsGoToTheResultTableAndComeBackAsMolecules() throws Exception {
        JChemSearch searcher = searcher("mols", "OCC", new JChemSearchOptions(SearchConstants.DUPLICATE));
        searcher.setResultTable("hits");
        // The hits are written into a table named hits, created or replaced. OCC is ethanol, so
        // only row 2 is written.
        searcher.setResultTableMode(JChemSearch.CREATE_OR_REPLACE_RESULT_TABLE);
        searcher.run();
        try (ResultSet rs = con.createStatement().executeQuery("SELECT cd_id FROM hits")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertTrue(!rs.next());
        }
        List<Object[]> values = new ArrayList<>();
        // The third argument names the columns to fetch. Each hit's values are added to values as
        // one array, in the order of those names.
        Molecule[] mols = searcher.getHitsAsMolecules(searcher.getResults(), null, List.of("name", "cd_formula"), values);
        assertEquals(1, mols.length);
        assertEquals(3, mols[0].getAtomCount());
        assertArrayEquals(new Object[] {"ethanol", "C2H6O"}, values.get(0));
    }

    @Test
    void loadedCacheIsReusedAndSeesRowsAddedLater() throws Exception {
        // every row is a hit of an empty query: the search runs on the cache
        JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        JChemSearch first = searcher("cached", "", options);
        first.run();
        assertArrayEquals(new int[] {1}, first.getResults());
        assertTrue(first.getCacheSize() > 0);
        // Kept so the second searcher's load time can be compared with it.
        long firstLoadTime = first.getCacheLoadTime();

        JChemSearch second = searcher("cached", "", options);
        second.run();
        assertArrayEquals(new int[] {1}, second.getResults());
        // the cache of the pool is only brought up to date, not loaded again
        assertTrue(second.getCacheLoadTime() < firstLoadTime);

        // A row added after the cache was loaded gets ID 2, and the next run of the same searcher
        // includes it.
        jcman("a", "cached", Files.write(dir.resolve("more.smi"), List.of("C(O)C ethanol2")).toString());
        second.run();
        assertArrayEquals(new int[] {1, 2}, second.getResults());
    }
}
