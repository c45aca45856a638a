package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * jcsearch on structure files.
 */
class SearchTest {

    private static final String[] SMILES = {
        "c1ccccc1 benzene", "Clc1ccccc1 chlorobenzene", "ClC1=CC=CC=C1 chlorobenzene_k",
        "Clc1ccc(Cl)cc1 dichlorobenzene", "Cc1ccccc1 toluene", "Cc1ccc(Cl)cc1 chlorotoluene",
        "c1ccc2ccccc2c1 naphthalene", "Clc1ccc2ccccc2c1 chloronaphthalene", "CCO ethanol", "CCCl chloroethane",
        "[Na+].[O-]C(=O)c1ccc(Cl)cc1 sodium_chlorobenzoate", "OC(=O)c1ccc(Cl)cc1 chlorobenzoic_acid"
    };

    @TempDir
    Path dir;

    /** Runs jcsearch with the options on the dozen structures. */
    private String search(List<String> options) throws IOException {
        return search(options, Files.write(dir.resolve("in.smi"), List.of(SMILES)).toString());
    }

    /** Runs jcsearch with the options and inputs; returns what it wrote. */
    private String search(List<String> options, String... inputs) throws IOException {
        Path out = dir.resolve("out");
        List<String> args = new ArrayList<>(options);
        Collections.addAll(args, "-o", out.toString());
        Collections.addAll(args, inputs);
        Search.mainWithoutExit(args.toArray(new String[0]));
        return Files.readString(out);
    }

    private static String names(String output) {
        return output.lines().map(l -> l.split(" ")[1]).collect(Collectors.joining(" "));
    }

    @Test
    void printsTheStructuresHoldingTheQuery() throws IOException {
        assertEquals("Clc1ccccc1 chlorobenzene\nClC1=CC=CC=C1 chlorobenzene_k\nClc1ccc(Cl)cc1 dichlorobenzene\n"
                + "Cc1ccc(Cl)cc1 chlorotoluene\nClc1ccc2ccccc2c1 chloronaphthalene\n"
                + "[Na+].[O-]C(=O)c1ccc(Cl)cc1 sodium_chlorobenzoate\nOC(=O)c1ccc(Cl)cc1 chlorobenzoic_acid\n",
                search(List.of("-q", "c1ccccc1Cl")));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-q Clc1ccccc1 -t:f | chlorobenzene chlorobenzene_k",
        "-q [O-]C(=O)c1ccc(Cl)cc1 -t:f | ''",
        "-q [O-]C(=O)c1ccc(Cl)cc1 -t:ff | sodium_chlorobenzoate",
        "-q Clc1ccccc1 -t:d | chlorobenzene chlorobenzene_k",
        "-q OC(=O)c1ccc(Cl)cc1 -t:d | chlorobenzoic_acid",
        "-q OC(=O)c1ccc(Cl)cc1 -t:d -S stripsalts..neutralize | sodium_chlorobenzoate chlorobenzoic_acid",
        "-q Cc1ccc(Cl)cc1 -t:u | benzene chlorobenzene chlorobenzene_k toluene chlorotoluene",
        "-q Clc1ccccc1 -t:i:0.3 | chlorobenzene chlorobenzene_k dichlorobenzene chloronaphthalene",
        "-q Clc1ccccc1 -t:i:0 | chlorobenzene chlorobenzene_k",
        "-q c1ccccc1Cl -q Cc1ccccc1 --and | chlorotoluene sodium_chlorobenzoate chlorobenzoic_acid",
        "-q c1ccccc1Cl -q Cc1ccccc1 --or | chlorobenzene chlorobenzene_k dichlorobenzene toluene chlorotoluene"
            + " chloronaphthalene sodium_chlorobenzoate chlorobenzoic_acid",
        "-q c1ccccc1Cl -q Cc1ccccc1 -n | benzene naphthalene ethanol chloroethane",
        "-q c1ccccc1Cl -q Cc1ccccc1 --or -n | benzene chlorobenzene chlorobenzene_k dichlorobenzene toluene"
            + " naphthalene chloronaphthalene ethanol chloroethane",
        "-q c1ccccc1Cl -e mass()>120 | dichlorobenzene chlorotoluene chloronaphthalene sodium_chlorobenzoate"
            + " chlorobenzoic_acid",
        "-q c1ccccc1Cl --maxResults:2 | chlorobenzene chlorobenzene_k",
    })
    void eachSearchGivesItsOwnHits(String options, String expected) throws IOException {
        assertEquals(expected, names(search(List.of(options.split(" ")))));
    }

    @Test
    void countsAndReportsAllHits() throws IOException {
        assertEquals("8\n", search(List.of("-q", "c1ccccc1Cl", "-t:c", "--allHits")));
        Path in = Files.write(dir.resolve("three.smi"), List.of("CCO a", "Clc1ccc(Cl)cc1 b", "Clc1ccccc1 c"));
        assertEquals("hits: 0\nhits: 2\n1: [3, 4, 5, 7, 8, 2, 1]\n2: [4, 3, 2, 8, 7, 5, 6]\nClc1ccc(Cl)cc1 b\n"
                + "hits: 1\n1: [3, 4, 5, 6, 7, 2, 1]\nClc1ccccc1 c\n",
                search(List.of("-q", "c1ccccc1Cl", "--allHits"), in.toString()));
    }

    @Test
    void readsMolfileQueryAndSdfAndWritesSdfWithItsFields() throws IOException {
        Path sdf = dir.resolve("in.sdf");
        Files.writeString(sdf, search(List.of("-q", "[U]", "-n", "-f", "sdf")).replace("$$$$",
                "> <ID>\nx\n\n$$$$"));
        String query = search(List.of("-q", "[U]", "-n", "-f", "mol", "-s", "Clc1ccccc1"), new String[0]);
        Files.writeString(dir.resolve("q.mol"), query);
        String hits = search(List.of("-q", dir.resolve("q.mol").toString(), "-f", "sdf"), sdf.toString());
        assertEquals(7, hits.split("\\$\\$\\$\\$").length - 1);
        assertEquals(7, hits.split("<ID>\nx\n").length - 1);
        assertTrue(hits.startsWith("chlorobenzene\n"), hits);
    }

    @Test
    void readsSmilesArgumentAndStandardInput() throws IOException {
        assertEquals("Clc1ccc(Br)cc1\n", search(List.of("-q", "c1ccccc1Cl", "-s", "Clc1ccc(Br)cc1"), new String[0])
                .replace(System.lineSeparator(), "\n"));
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("CCO a\nClc1ccccc1 b\n".getBytes()));
        try {
            assertEquals("Clc1ccccc1 b\n", search(List.of("-q", "c1ccccc1Cl"), "-"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void brokenRecordEndsTheSearchUnlessSkippedWithG() throws IOException {
        Path in = Files.write(dir.resolve("broken.smi"), List.of("Clc1ccccc1 a", "c1cc(Cl b", "Clc1ccc(Br)cc1 c"));
        PrintStream err = System.err;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        System.setErr(new PrintStream(messages, true));
        try {
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1ccccc1Cl"), in.toString()));
            assertEquals("a c", names(search(List.of("-q", "c1ccccc1Cl", "-g"), in.toString())));
            assertTrue(messages.toString().startsWith(in + ":2: error in molecule 2:"), messages.toString());
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1cc(")));
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1ccccc1", "-t:x")));
        } finally {
            System.setErr(err);
        }
    }
}
