/*
 * Runs RandomMoleculeSubset on files in a temporary directory, once on plain SMILES with a count
 * and once on gzipped SDF with a percentage. Each time it checks that the selected and rest files
 * split the input with every record kept whole. A third test checks the message printed for
 * missing output names.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomMoleculeSubsetTest {

    /**
     * Each line is a SMILES and a name without spaces, so every record is one line and the outputs
     * can be compared line by line.
     */
    private static final String[] SMILES = {
        "c1ccccc1 benzene", "Clc1ccccc1 chlorobenzene", "CCO ethanol", "CC(=O)O acetic_acid", "CCN ethylamine",
        "c1ccncc1 pyridine", "C1CCCCC1 cyclohexane", "OC(=O)c1ccccc1 benzoic_acid", "[Na+].[Cl-] salt", "CC(C)O isopropanol"
    };

    @TempDir
    Path dir;

    private List<String> run(String input, String... options) throws IOException {
        // Input, selected and rest files are positional and come before the options.
        List<String> args = new ArrayList<>(List.of(input, dir.resolve("sel").toString(), dir.resolve("rest").toString()));
        Collections.addAll(args, options);
        RandomMoleculeSubset.main(args.toArray(new String[0]));
        return List.of(Files.readString(dir.resolve("sel")), Files.readString(dir.resolve("rest")));
    }

    @Test
    void splitsSmilesIntoSelectedAndRest() throws IOException {
        Path in = Files.write(dir.resolve("in.smi"), List.of(SMILES));
        List<String> out = run(in.toString(), "-n", "3");
        List<String> selected = out.get(0).lines().toList();
        List<String> rest = out.get(1).lines().toList();
        assertEquals(3, selected.size());
        assertEquals(7, rest.size());
        // Sorting both the union of the outputs and the input shows that the split lost, doubled
        // and altered no line.
        List<String> all = new ArrayList<>(selected);
        all.addAll(rest);
        Collections.sort(all);
        List<String> expected = new ArrayList<>(List.of(SMILES));
        Collections.sort(expected);
        assertEquals(expected, all);
    }

    @Test
    void percentageOfGzippedSdfKeepsProperties() throws IOException {
        StringBuilder sdf = new StringBuilder();
        for (int i = 0; i < 10; ++i) {
            sdf.append("mol").append(i).append("\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n")
               .append("    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n")
               .append("> <id>\n").append(i).append("\n\n$$$$\n");
        }
        Path in = dir.resolve("in.sdf.gz");
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(Files.newOutputStream(in))) {
            gz.write(sdf.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // 30 percent of the 10 records gives 3 selected and 7 in the rest.
        List<String> out = run(in.toString(), "-p", "30");
        // Limit -1 keeps the trailing empty piece, so pieces minus one counts the $$$$ separators:
        // three records each ending in $$$$ split into four pieces.
        assertEquals(3, out.get(0).split("\\$\\$\\$\\$", -1).length - 1);
        assertEquals(7, out.get(1).split("\\$\\$\\$\\$", -1).length - 1);
        String both = out.get(0) + out.get(1);
        for (int i = 0; i < 10; ++i) {
            // Both the data field and the name line of each record must survive in one of the two
            // outputs.
            assertTrue(both.contains("> <id>\n" + i + "\n"), "property of record " + i);
            assertTrue(both.contains("mol" + i + "\n"), "name of record " + i);
        }
    }

    @Test
    void missingOutputFileIsReported() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // Only the input is given, so the first missing positional argument is the selected
            // file.
            RandomMoleculeSubset.main(new String[] {"in.smi"});
        } finally {
            // Restored in finally so that a failure in main leaves System.out intact for later
            // tests.
            System.setOut(old);
        }
        assertTrue(buf.toString().contains("Missing 'selected' output file name"));
    }
}
