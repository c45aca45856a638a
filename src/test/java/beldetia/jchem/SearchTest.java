/*
 * Checks jcsearch (Search.mainWithoutExit) on structure files and standard input. Targets are
 * SMILES, SDF, molfile, MRV and CML inputs, and each run writes its hits to the file out in a
 * temporary directory, whose text is returned. The tests cover search types, matching options,
 * R-atoms, hit counting, format round trips, alignment, colouring and the handling of broken
 * input. names reduces output to the second field of each line, which is the structure's name.
 * Tests that swap System.out, System.err or System.in put them back in finally blocks.
 */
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * jcsearch on structure files.
 */
class SearchTest {

    /**
     * Each line is a SMILES and a name with no spaces in it, which is what names needs.
     * chlorobenzene_k is the Kekulé form of chlorobenzene, and the tests expect both to hit alike.
     */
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
        // in.smi is written anew with the twelve structures on each call.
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
        // Takes the second space-separated field of each line, e.g. "Clc1ccccc1 chlorobenzene"
        // gives chlorobenzene. Empty output gives "", which the rows marked '' expect.
        return output.lines().map(l -> l.split(" ")[1]).collect(Collectors.joining(" "));
    }

    @Test
    void printsTheStructuresHoldingTheQuery() throws IOException {
        // Seven of the twelve hold the chlorophenyl ring, and they appear in input order.
        assertEquals("Clc1ccccc1 chlorobenzene\nClC1=CC=CC=C1 chlorobenzene_k\nClc1ccc(Cl)cc1 dichlorobenzene\n"
                + "Cc1ccc(Cl)cc1 chlorotoluene\nClc1ccc2ccccc2c1 chloronaphthalene\n"
                + "[Na+].[O-]C(=O)c1ccc(Cl)cc1 sodium_chlorobenzoate\nOC(=O)c1ccc(Cl)cc1 chlorobenzoic_acid\n",
                search(List.of("-q", "c1ccccc1Cl")));
    }

    /**
     * Each row is options | expected names. The options are split on single spaces, so no option
     * can hold a space, and '' stands for an empty string, meaning no hits.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-q Clc1ccccc1 -t:f | chlorobenzene chlorobenzene_k",
        "-q [O-]C(=O)c1ccc(Cl)cc1 -t:f | ''",
        "-q [O-]C(=O)c1ccc(Cl)cc1 -t:ff | sodium_chlorobenzoate",
        "-q [Na+].[O-]C(=O)c1ccc(Cl)cc1 -t:ff | sodium_chlorobenzoate",
        "-q [Na+].[Na+].[O-]C(=O)c1ccc(Cl)cc1 -t:ff | ''",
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
        "-q c1ccccc1Cl --expression mass()>150 | chloronaphthalene sodium_chlorobenzoate chlorobenzoic_acid",
        "-q c1ccccc1Cl --maxResults:2 | chlorobenzene chlorobenzene_k",
    })
    void eachSearchGivesItsOwnHits(String options, String expected) throws IOException {
        // The two -n rows are complements within the twelve. With two queries and no operator, -n
        // gives the four structures missing from the eight --or hits. With --or -n, it gives the
        // nine missing from the three --and hits.
        assertEquals(expected, names(search(List.of(options.split(" ")))));
    }

    /**
     * Each row has options, comma-separated target SMILES with names, and the expected names.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-q C[C@H](N)C(=O)O | C[C@H](N)C(=O)O L, C[C@@H](N)C(=O)O D, CC(N)C(=O)O rac | L",
        "-t:d --tautomer -q Oc1ccccn1 | O=c1cccc[nH]1 pyridone, Oc1ccccn1 ol, O=C1CCCCN1 piperidone | pyridone ol",
        "--tautomer -q O=c1cccc[nH]1 | O=c1cccc[nH]1 pyridone, Oc1ccccn1 ol, O=C1CCCCN1 piperidone | pyridone ol",
        "--vagueBond:1 -q C1CCCCC1 | C1CCCCC1 cyclohexane, C1=CCCCC1 cyclohexene, c1ccccc1 benzene | cyclohexane benzene",
        "--vagueBond:3 -q C=C | CC ethane, c1ccccc1 benzene | ethane benzene",
        "--implicitHMatching:n -q CC | CC ethane, C1CCCCC1 cyclohexane | ethane",
    })
    void matchingOptionsChangeTheHits(String options, String structures, String expected) throws IOException {
        // The structures are split on ", " into the lines of a fresh file.
        Path in = Files.write(dir.resolve("options.smi"), List.of(structures.split(", ")));
        assertEquals(expected, names(search(List.of(options.split(" ")), in.toString())));
    }

    /**
     * The delimiter is " : " because the queries hold | in their extension. Each row has a query,
     * one option, targets and expected names.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = " : ", value = {
        "*c1ccccc1 |$R$| : --undefinedRAtom:gh : c1ccccc1 benzene, Clc1ccccc1 chlorobenzene : benzene chlorobenzene",
        "*c1ccccc1 |$R$| : --undefinedRAtom:a : CCc1ccccc1 ethylbenzene, Clc1ccccc1 chlorobenzene : chlorobenzene",
        "*c1ccccc1 |$R$| : --undefinedRAtom:u : *c1ccccc1 |$R$| r, Clc1ccccc1 chlorobenzene : r",
        "*c1ccc(*)cc1 |$R1;;;;;R1;;$| : -t:s : Clc1ccc(Cl)cc1 dichloro, Clc1ccc(O)cc1 clphenol : dichloro",
        "*c1ccccc1* |$R1;;;;;;;R2$| : -t:s : Cc1ccccc1C oxylene, C1CCc2ccccc2C1 tetralin : oxylene",
    })
    void rAtomsMatchGroupsAsTheOptionsAsk(String query, String options, String structures, String expected)
            throws IOException {
        // The query is written to a file and passed to -q as a path.
        Path q = Files.writeString(dir.resolve("q.smi"), query);
        Path in = Files.write(dir.resolve("r.smi"), List.of(structures.split(", ")));
        // options is passed as one list element, so each row holds exactly one option.
        assertEquals(expected, names(search(List.of(options, "-q", q.toString()), in.toString())));
    }

    @Test
    void countsAndReportsAllHits() throws IOException {
        // --allHits counts each match, so the count is 8. There are seven hit structures, and
        // dichlorobenzene matches twice, as the next assertion shows.
        assertEquals("8\n", search(List.of("-q", "c1ccccc1Cl", "-t:c", "--allHits")));
        Path in = Files.write(dir.resolve("three.smi"), List.of("CCO a", "Clc1ccc(Cl)cc1 b", "Clc1ccccc1 c"));
        // Each target prints a hits line. Each match then prints as a list of 1-based target atoms
        // in query atom order, followed by the structure. In b's second match the query's
        // chlorine, its seventh atom, maps to atom 6, the second Cl. Ethanol with 0 hits is not
        // written.
        assertEquals("hits: 0\nhits: 2\n1: [3, 4, 5, 7, 8, 2, 1]\n2: [4, 3, 2, 8, 7, 5, 6]\nClc1ccc(Cl)cc1 b\n"
                + "hits: 1\n1: [3, 4, 5, 6, 7, 2, 1]\nClc1ccccc1 c\n",
                search(List.of("-q", "c1ccccc1Cl", "--allHits"), in.toString()));
    }

    @Test
    void readsMolfileQueryAndSdfAndWritesSdfWithItsFields() throws IOException {
        // No structure holds uranium, so -n with [U] writes all twelve to SDF, and an ID field x
        // is added before each record end.
        Path sdf = dir.resolve("in.sdf");
        Files.writeString(sdf, search(List.of("-q", "[U]", "-n", "-f", "sdf")).replace("$$$$",
                "> <ID>\nx\n\n$$$$"));
        // -s gives the target SMILES on the command line with no input file, which turns
        // chlorobenzene into a molfile query.
        String query = search(List.of("-q", "[U]", "-n", "-f", "mol", "-s", "Clc1ccccc1"), new String[0]);
        Files.writeString(dir.resolve("q.mol"), query);
        String hits = search(List.of("-q", dir.resolve("q.mol").toString(), "-f", "sdf"), sdf.toString());
        // The seven hits keep their ID field, and the first record's name line is chlorobenzene.
        assertEquals(7, hits.split("\\$\\$\\$\\$").length - 1);
        assertEquals(7, hits.split("<ID>\nx\n").length - 1);
        assertTrue(hits.startsWith("chlorobenzene\n"), hits);
    }

    /** @return a molfile of a ring of six atoms, the first of the symbol, the others C, in bonds of the MDL type */
    private static String ring6(String name, String first, int bondType) {
        // These are the molfile header lines (name, program, blank) and a counts line of 6 atoms
        // and 6 bonds in V2000.
        StringBuilder mol = new StringBuilder(name + "\n  hand\n\n  6  6  0  0  0  0  0  0  0  0999 V2000\n");
        for (int i = 0; i < 6; ++i) {
            // Locale.ROOT keeps the decimal point a dot. The atoms sit on a unit circle at 60°
            // steps; for i = 1 this gives 0.5000 and 0.8660.
            mol.append(String.format(java.util.Locale.ROOT, "%10.4f%10.4f    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    Math.cos(i * Math.PI / 3), Math.sin(i * Math.PI / 3), i == 0 ? first : "C"));
        }
        for (int i = 0; i < 6; ++i) {
            // Bond i joins atom i+1 to (i+1) % 6 + 1; at i = 5 this is atom 6 to atom 1, closing
            // the ring.
            mol.append(String.format("%3d%3d%3d  0  0  0  0\n", i + 1, (i + 1) % 6 + 1, bondType));
        }
        return mol.append("M  END\n").toString();
    }

    @Test
    void queryMolfileAtomIsItsElementAromaticOrNot() throws IOException {
        // N and five C in a ring of single-or-aromatic (type 6) query bonds
        Path query = Files.writeString(dir.resolve("ring6.mol"), ring6("ring6", "N", 6));
        Path in = Files.write(dir.resolve("t.smi"), List.of("c1ccncc1 pyridine", "C1CCNCC1 piperidine", "c1ccccc1 benzene"));
        // Both aromatic pyridine and saturated piperidine hit, but benzene does not, as it lacks
        // the N.
        assertEquals("pyridine piperidine", names(search(List.of("-q", query.toString()), in.toString())));
    }

    @Test
    void aromaticBondsOfSdfAndMrvTargetsAreReadWithTheirHydrogens() throws IOException {
        // benzene and pyridine with aromatic (type 4) bonds; phenol in MRV with aromatic bonds and no H counts
        Path sdf = Files.writeString(dir.resolve("arom.sdf"), ring6("benzene", "C", 4) + "$$$$\n" + ring6("pyridine", "N", 4));
        // a7 is the O bound to a1, and the ring bonds have order A with no hydrogen counts given.
        StringBuilder mrv = new StringBuilder("<cml><MDocument><MChemicalStruct><molecule title=\"phenol\"><atomArray>");
        for (int i = 1; i <= 7; ++i) {
            mrv.append("<atom id=\"a").append(i).append("\" elementType=\"").append(i == 7 ? "O" : "C").append("\"/>");
        }
        mrv.append("</atomArray><bondArray><bond atomRefs2=\"a1 a7\" order=\"1\"/>");
        for (int i = 1; i <= 6; ++i) {
            // i % 6 + 1 makes the last bond a6–a1.
            mrv.append("<bond atomRefs2=\"a").append(i).append(" a").append(i % 6 + 1).append("\" order=\"A\"/>");
        }
        Path in = Files.writeString(dir.resolve("phenol.mrv"), mrv.append("</bondArray></molecule></MChemicalStruct></MDocument></cml>"));
        // Benzene from the SDF and phenol from the MRV both hit, while pyridine's N keeps it out.
        assertEquals("benzene phenol", names(search(List.of("-q", "c1ccccc1"), sdf.toString(), in.toString())));
    }

    @Test
    void mrvOutputColoursTheHitAndAlignsItToTheQuery() throws IOException {
        Path in = Files.write(dir.resolve("one.smi"), List.of("Clc1ccc(Cl)cc1 dichlorobenzene"));
        String colored = search(List.of("-q", "c1ccccc1Cl", "--hitColoring", "--hitColor:blue", "--nonHitColor:#808080",
                "-f", "mrv"), in.toString());
        // Hit atoms and bonds form set 1 in blue, written #0000FF, and the rest form set 0 in the
        // grey given.
        assertTrue(colored.contains("<MDocument atomSetRGB=\"0:#808080,1:#0000FF\" bondSetRGB=\"0:#808080,1:#0000FF\">"),
                colored);
        // The seven atoms and seven bonds of the chlorophenyl part carry set 1; the second Cl does
        // not.
        assertEquals(7 + 7, colored.split("mrvSetSeq=\"1\"").length - 1, colored);
        // chlorobenzene laid out, turned by 40 degrees and moved
        Path query = Files.writeString(dir.resolve("q.mol"), "\n  turned\n\n"
                + "  7  7  0  0  0  0  0  0  0  0999 V2000\n"
                + "    4.0247   -4.8692    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    4.5378   -3.4596    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    6.0159   -3.1995    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    6.5289   -1.7900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    5.5639   -0.6405    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    4.0857   -0.9008    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    3.5727   -2.3103    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0\n  2  3  2  0\n  3  4  1  0\n  4  5  2  0\n  5  6  1  0\n  6  7  2  0\n  2  7  1  0\nM  END\n");
        // These are the x and y of each query atom, taken from atom lines whose z is 0.0000.
        List<double[]> queryPoints = points(Files.readString(query), "(-?\\d+\\.\\d+) +(-?\\d+\\.\\d+) +0\\.0000 ");
        // rotated: each query atom has a hit atom close to it; partial clean: exactly at it
        for (String[] modeAndTolerance : new String[][] {{"r", "0.05"}, {"p", "1e-6"}}) {
            // The hit coordinates come from the x2 and y2 attributes in the MRV.
            List<double[]> hitPoints = points(search(List.of("-q", query.toString(), "--align:" + modeAndTolerance[0],
                    "-f", "mrv"), in.toString()), "x2=\"([^\"]+)\" y2=\"([^\"]+)\"");
            for (double[] q : queryPoints) {
                // Each query atom needs some hit atom within the tolerance. The target's eighth
                // atom, its other Cl, need not match.
                assertTrue(hitPoints.stream().anyMatch(h -> Math.hypot(h[0] - q[0], h[1] - q[1])
                        < Double.parseDouble(modeAndTolerance[1])), modeAndTolerance[0] + " " + q[0] + " " + q[1]);
            }
        }
    }

    @Test
    void mrvSimilarityHitShowsItsScoreAndTheQueryLabelledInBoxes() throws IOException {
        Path in = Files.write(dir.resolve("two.smi"), List.of("c1ccccc1 benzene", "Clc1ccccc1 chlorobenzene"));
        String shown = search(List.of("-t:i:0.9", "-q", "c1ccccc1", "--queryDisplay:y", "--displayLabelsAndBoxes:y",
                "-f", "mrv"), in.toString());
        // The split gives the text before the first document plus one piece per hit, so 3 pieces
        // means two hits. Benzene scores 1.00 and chlorobenzene 0.3 and more digits.
        String[] docs = shown.split("<MDocument");
        assertEquals(3, docs.length, shown);
        assertTrue(docs[1].contains(">similarity: 1.00<") && docs[2].contains(">similarity: 0.3"), shown);
        for (String doc : List.of(docs[1], docs[2])) {
            // Each document holds the target and the query, and carries three rectangles.
            assertEquals(2, doc.split("<molecule ").length - 1, doc);
            assertEquals(3, doc.split("<MRectangle").length - 1, doc);
            assertTrue(doc.contains(">target<") && doc.contains(">query<"), doc);
        }
        Path mrv = Files.writeString(dir.resolve("shown.mrv"), shown);
        // The written MRV can be read back as input, and both structures are found again.
        assertEquals("benzene chlorobenzene", names(search(List.of("-q", "c1ccccc1"), mrv.toString())));
    }

    @Test
    void writesEachOutputFormatOfItsHelp() throws IOException {
        Path in = Files.write(dir.resolve("b.smi"), List.of("c1ccccc1 benzene"));
        // Each regex only has to be found in the output, except the xyz one, whose ^ and $ pin the
        // whole output to 6 atoms, the name and six C lines.
        for (String[] formatAndRegex : new String[][] {{"csrgf", "V2000\n(.*\n){12}M  END\n"},
                {"sybyl", "@<TRIPOS>MOLECULE"}, {"pdb", "(ATOM .*\n){6}"}, {"xyz", "^6\nbenzene\n(C\t.*\n){6}$"},
                {"pov", "\n(sphere .*\n){6}(cylinder .*\n){6}$"}}) {
            String out = search(List.of("-q", "c1ccccc1", "-f", formatAndRegex[0]), in.toString());
            assertTrue(java.util.regex.Pattern.compile(formatAndRegex[1]).matcher(out).find(), out);
        }
    }

    @Test
    void exportOptionsDropStereoScaleBondsAndWriteAtomArrays() throws IOException {
        Path in = Files.write(dir.resolve("two.smi"), List.of("c1ccccc1 benzene", "C[C@H](N)C(=O)O L-ala"));
        // smiles:0 drops the stereo mark from L-alanine; benzene's aromatic carbons do not hit the
        // aliphatic C query.
        assertEquals("CC(N)C(=O)O L-ala\n", search(List.of("-q", "C", "-f", "smiles:0"), in.toString()));
        // With mol:b3.0, the bonded first two benzene atoms lie 3.0 apart, within 0.01.
        List<double[]> p = points(search(List.of("-q", "c1ccccc1", "-f", "mol:b3.0"), in.toString()),
                "(-?\\d+\\.\\d+) +(-?\\d+\\.\\d+) +0\\.0000 ");
        assertEquals(3.0, Math.hypot(p.get(0)[0] - p.get(1)[0], p.get(0)[1] - p.get(1)[1]), 0.01);
        // cml:A writes atom ids in the array form, and the file is read back as a target below.
        Path cml = Files.writeString(dir.resolve("hits.cml"), search(List.of("-q", "*", "-f", "cml:A"), in.toString()));
        assertTrue(Files.readString(cml).contains("<atomArray atomID=\"a1 a2 a3 a4 a5 a6\""));
        assertEquals("c1ccccc1 benzene\n", search(List.of("-q", "c1ccccc1"), cml.toString()));
    }

    @Test
    void mrvKeepsStereoWithAndWithoutCoordinates() throws IOException {
        // Two tetrahedral forms, two double-bond forms, a compound with two centres and one with a
        // copper atom.
        List<String> stereo = List.of("C[C@H](N)C(=O)O L-ala", "C[C@@H](N)C(=O)O D-ala", "C/C=C/C trans", "C/C=C\\C cis",
                "C[C@H](N)[C@@H](C)O thr", "C[C@H](N)C(=O)O[Cu] cu");
        Path in = Files.write(dir.resolve("st.smi"), stereo);
        PrintStream stdout = System.out;
        // Anything written to stdout during the search lands here and must stay empty.
        ByteArrayOutputStream stray = new ByteArrayOutputStream();
        for (String options : new String[] {"-q C -f mrv", "-q C -f mrv -0", "-q C -f mrv -3", "-q C -f sdf -3"}) {
            System.setOut(new PrintStream(stray, true));
            String out;
            try {
                out = search(List.of(options.split(" ")), in.toString());
            } finally {
                System.setOut(stdout);
            }
            assertEquals("", stray.toString(), options);
            // The fourth option word is the format, so it names the file st.mrv or st.sdf.
            Path file = Files.writeString(dir.resolve("st." + options.split(" ")[3]), out);
            // With -3 the output must hold z coordinates, z3 in MRV or the 3D mark in SDF.
            assertTrue(!options.endsWith("-3") || out.contains(" z3=\"") || out.contains("3D\n"), options);
            // Reading the file back and writing SMILES must give the original lines, so no stereo
            // is lost in any of the four forms.
            assertEquals(String.join("\n", stereo) + "\n", search(List.of("-q", "C"), file.toString()), options);
        }
    }

    /**
     * The first two groups of each match become an x,y pair.
     */
    private static List<double[]> points(String text, String regex) {
        List<double[]> points = new ArrayList<>();
        Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
        while (m.find()) {
            points.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        }
        return points;
    }

    @Test
    void readsSmilesArgumentAndStandardInput() throws IOException {
        // The output's line separators are turned into \n before comparing.
        assertEquals("Clc1ccc(Br)cc1\n", search(List.of("-q", "c1ccccc1Cl", "-s", "Clc1ccc(Br)cc1"), new String[0])
                .replace(System.lineSeparator(), "\n"));
        InputStream in = System.in;
        // The input name - makes jcsearch read targets from System.in.
        System.setIn(new ByteArrayInputStream("CCO a\nClc1ccccc1 b\n".getBytes()));
        try {
            assertEquals("Clc1ccccc1 b\n", search(List.of("-q", "c1ccccc1Cl"), "-"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void brokenRecordEndsTheSearchUnlessSkippedWithG() throws IOException {
        // The second record's SMILES never closes its ring or branch, so it cannot be read.
        Path in = Files.write(dir.resolve("broken.smi"), List.of("Clc1ccccc1 a", "c1cc(Cl b", "Clc1ccc(Br)cc1 c"));
        PrintStream err = System.err;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        System.setErr(new PrintStream(messages, true));
        try {
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1ccccc1Cl"), in.toString()));
            assertEquals("a c", names(search(List.of("-q", "c1ccccc1Cl", "-g"), in.toString())));
            assertTrue(messages.toString().startsWith(in + ":2: error in molecule 2:"), messages.toString());
            // An unreadable query SMILES and an unknown search type both end in an exception.
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1cc(")));
            assertThrows(RuntimeException.class, () -> search(List.of("-q", "c1ccccc1", "-t:x")));
        } finally {
            System.setErr(err);
        }
    }
}
