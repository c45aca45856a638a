/*
 * Checks jcsearch against a Derby table named names, searched as DB:names with no connection
 * options. The table is made and filled once in @BeforeAll by jcman, whose -s saves the connection
 * for the later calls to read. Each search writes to out.txt, whose lines are returned. The tests
 * cover two cases: a substructure search that ends in a licence refusal, and duplicate searches
 * (-t:d) that read the stored rows and their columns.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jcsearch on a table: the table is made and filled by jcman, whose saved settings jcsearch reads.
 */
class SearchTableTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void fillTable() throws IOException {
        // Rows are added in this order, so ethanol gets cd_id 2 and phenol cd_id 3, as the
        // duplicate search tests expect; --nametofield fills the name column from each name.
        Path smi = Files.write(dir.resolve("in.smi"),
                List.of("c1ccccc1Cl chlorobenzene", "CCO ethanol", "c1ccccc1O phenol", "c1ccncc1 pyridine"));
        Command.mainWithoutExit(new String[] {"c", "names", "--coldefs", ", name VARCHAR(100)",
            "--driver", "org.apache.derby.jdbc.EmbeddedDriver", "--dburl", "jdbc:derby:memory:searchtable;create=true", "-s"});
        Command.mainWithoutExit(new String[] {"a", "names", smi.toString(), "--nametofield", "name"});
    }

    private static List<String> search(String... args) throws IOException {
        Path out = dir.resolve("out.txt");
        // Removing the old output makes the lines read belong to this run only.
        Files.deleteIfExists(out);
        // The output option and the table target follow the caller's arguments.
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-o";
        all[args.length + 1] = out.toString();
        all[args.length + 2] = "DB:names";
        Search.mainWithoutExit(all);
        return Files.readAllLines(out);
    }

    @Test
    void substructureSearchEndsAtTheLicenceRefusal() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> search("-q", "c1ccccc1Cl"));
        Throwable cause = e;
        // The licence message is on the innermost cause, so the chain is walked to its end.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("No valid license for JChem Base", cause.getMessage());
    }

    @Test
    void duplicateHitIsColouredInMrv() throws IOException {
        String mrv = String.join("\n", search("-t:d", "-q", "Oc1ccccc1", "--hitColoring", "-f", "mrv"));
        // Phenol's 7 heavy atoms and 7 bonds each carry set 1, giving 14 occurrences of
        // mrvSetSeq="1".
        assertEquals(7 + 7, mrv.split("mrvSetSeq=\"1\"").length - 1, mrv);
    }

    @Test
    void duplicateSearchFindsTheStoredStructureAndWritesItsColumns() throws IOException {
        assertEquals(List.of("c1ccccc1O"), search("-t:d", "-q", "Oc1ccccc1"));
        assertEquals(List.of("phenol"), search("-t:d", "-q", "Oc1ccccc1", "-f", ":Tname"));
        assertEquals(List.of("3"), search("-t:d", "-q", "Oc1ccccc1", "-f", ":Tcd_id"));
        // :M with a column list writes the structure, then cd_id and name, separated by tabs.
        assertEquals(List.of("CCO\t2\tethanol"), search("-t:d", "-q", "OCC", "-f", ":Mcd_id:name"));
        assertTrue(search("-t:d", "-q", "CCN").isEmpty());
    }
}
