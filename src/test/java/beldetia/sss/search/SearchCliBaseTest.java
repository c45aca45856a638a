/*
 * Checks the option parsing that the search command-line tools share, through a minimal subclass
 * that keeps its search options in a field. -t: sets the tool's search type, the type in its
 * options and an optional threshold. -g and -S set error skipping and a target standardizer.
 * setParameters returns the arguments it did not consume, in their order.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.sss.SearchConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The options that the search tools share: the -t: search types, -g and -S.
 */
class SearchCliBaseTest {

    /**
     * This is the smallest concrete subclass. It starts with substructure options, so each test
     * sees what parsing replaces or changes.
     */
    private static class Cli extends SearchCliBase {
        private MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);

        @Override
        protected MolSearchOptions getSearchOptions() {
            return options;
        }

        @Override
        protected void setSearchOptions(MolSearchOptions options) {
            this.options = options;
        }
    }

    /**
     * Each row gives an option, the expected searchType field and the expected type in the
     * options. For -t:c the tool's type is 100, while the options keep type 2, the same as -t:s.
     */
    @ParameterizedTest
    @CsvSource({"-t:s, 2, 2", "-t:f, 4, 4", "-t:ff, 7, 7", "-t:d, 5, 5", "-t:i, 3, 3", "-t:u, 6, 6", "-t:c, 100, 2"})
    void searchTypeOption(String option, int searchType, int optionsType) throws Exception {
        Cli cli = new Cli();
        // Only the -t option is removed; -q, its value and the file name come back in order.
        assertArrayEquals(new String[] {"-q", "CC", "in.smi"}, cli.setParameters(new String[] {"-q", "CC", option, "in.smi"}));
        assertEquals(searchType, cli.searchType);
        assertEquals(optionsType, cli.getSearchOptions().getSearchType());
    }

    @Test
    void longOptionWithoutValueLeavesTheNextOption() throws Exception {
        Cli cli = new Cli();
        // --allHits takes no value, so the -t:f right after it is still read as an option and not
        // taken as its value.
        assertArrayEquals(new String[] {"--allHits", "in.smi"}, cli.setParameters(new String[] {"--allHits", "-t:f", "in.smi"}));
        assertEquals(SearchConstants.FULL, cli.searchType);
    }

    @Test
    void similarityThresholdErrorSkippingAndStandardizer() throws Exception {
        Cli cli = new Cli();
        // The :0.25 suffix sets both the tool's threshold and the float in its options. -S takes
        // the next argument, which here gives a standardizer of one action.
        cli.setParameters(new String[] {"-t:i:0.25", "-g", "-S", "stripsalts"});
        assertEquals(0.25, cli.dissimilarityThreshold);
        assertEquals(0.25f, cli.getSearchOptions().get(JChemSearchOptions.DISSIMILARITY_THRESHOLD));
        assertTrue(cli.ignoreError);
        assertEquals(1, cli.targetStandardizer.getConfiguration().getActions().size());
    }

    @Test
    void unknownSearchTypeIsRefused() {
        // Error output is discarded during the refused call and restored in finally, so later
        // tests keep System.err.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            assertThrows(IllegalArgumentException.class, () -> new Cli().setParameters(new String[] {"-t:x"}));
        } finally {
            System.setErr(err);
        }
    }
}
