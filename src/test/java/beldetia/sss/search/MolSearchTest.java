package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;

/**
 * The in-memory search compares with the query and the options in use, also when they change
 * between comparisons of the same target.
 */
class MolSearchTest {

    @Test
    void optionsAndQuerySetAfterAMatchAreUsed() throws Exception {
        MolSearch search = new MolSearch();
        search.setQuery(MolImporter.importMol("C=C"));
        search.setTarget(MolImporter.importMol("CC"));
        assertFalse(search.isMatching());
        search.getSearchOptions().setVagueBondLevel(2);
        assertTrue(search.isMatching());

        search.getSearchOptions().setVagueBondLevel(0);
        search.getSearchOptions().set(SearchOptions.UNDEFINED_R_ATOM, "gh");
        search.setQuery(MolImporter.importMol("c1ccccc1"));
        search.setTarget(MolImporter.importMol("c1ccccc1"));
        assertTrue(search.isMatching());
        search.setQuery(MolImporter.importMol("*c1ccccc1 |$R$|"));
        assertTrue(search.isMatching());
    }
}
