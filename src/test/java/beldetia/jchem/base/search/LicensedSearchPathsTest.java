/*
 * Loads four SMILES rows into a Derby table through jcman, then builds the search pieces by hand
 * and drives them directly. These pieces are query data, initialized data, combined fingerprints,
 * a ConfigurationContext, and a ThreadData whose filter judges one target at a time. prepare
 * returns them in an Object[] in a fixed order (query data, initialized data, configuration,
 * filter), which the tests cast back by index. The substructure test screens the whole collection
 * with a ScreenWorker before filtering the candidates, while the similarity test filters every row
 * and then sorts the hits. The connection, collection and cache are static and set up once.
 */
package beldetia.jchem.base.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.jchem.Command;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import com.beldetia.search.model.ChemicalStructure;

/**
 * The search steps that lie past the licence check of MolSetSearch (which refuses these search
 * types): the query prepared as initQuery does, the fingerprint screen of the collection, and the
 * filter line each worker applies to a target.
 */
class LicensedSearchPathsTest {

    @TempDir
    static Path dir;

    /**
     * Opened after jcman has created and filled the table, and closed once after all tests. The
     * collection reads through it.
     */
    private static Connection con;
    private static CurrentTargetCollection collection;

    @BeforeAll
    static void loadCollection() throws Exception {
        String url = "jdbc:derby:memory:licensedpaths";
        // Row IDs follow insertion order: 1 chlorobenzene, 2 ethanol, 3 phenol and 4 pyridine. The
        // tests refer to rows by these numbers.
        Path smi = Files.write(dir.resolve("in.smi"), List.of("c1ccccc1Cl", "CCO", "c1ccccc1O", "c1ccncc1"));
        String[] db = {"--driver", "org.apache.derby.jdbc.EmbeddedDriver", "--dburl", url + ";create=true"};
        Command.mainWithoutExit(new String[] {"c", "mols", db[0], db[1], db[2], db[3]});
        Command.mainWithoutExit(new String[] {"a", "mols", smi.toString(), db[0], db[1], db[2], db[3]});
        // No create=true here, because the database made by the jcman calls must already exist in
        // memory.
        con = DriverManager.getConnection(url);
        ConnectionHandler conh = new ConnectionHandler(con, "JChemProperties");
        collection = MolSetSearchFactory.createTargetCollection(conh,
                PersistenceObjectFactory.createStructureCollection(conh, "mols"));
        // The cache is attached before updateBeforeSearchIfNeeded prepares the data a substructure
        // search needs. The similarity test uses this same cache.
        collection.setJChemCache(MolSetSearchFactory.createJChemCache(conh, collection.getMetaData(), null, null, false));
        collection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(new JChemSearchOptions(SearchConstants.SUBSTRUCTURE)));
    }

    @AfterAll
    static void close() throws Exception {
        con.close();
    }

    /** What MolSetSearch prepares after the check: query data, fingerprints, the worker's filter. */
    private static Object[] prepare(JChemSearchOptions options, String query) throws Exception {
        MolSetSearchQueryData queryData = new MolSetSearchQueryData(query, options,
                collection.getMetaData().getCollectionType());
        MolSetSearchInitializedData initialized = new MolSetSearchInitializedData(options, collection.getMetaData(), queryData);
        // Standardization changes the query molecule in place before the fingerprints are taken,
        // so they describe the standardized query.
        initialized.getQueryTargetStandardizer().standardizeQuery(queryData.getQueryMol());
        // getBothFingerPrints returns two arrays: index 1 goes to setFingerprintInInts and index 0
        // to setFingerprintNoRings.
        int[][] fingerprints = initialized.getCombinedFp().getCombinedFingerprints(queryData.getQueryMol(),
                query, queryData.isQueryModeBoolean(), true, true, true).getBothFingerPrints();
        ConfigurationContext config = new ConfigurationContext(options);
        config.setFingerprintInInts(fingerprints[1]);
        config.setFingerprintNoRings(fingerprints[0]);
        // Only this ThreadData's filter is returned. It is the step applied to each single target.
        ThreadData thread = new ThreadData(collection, null, 0, initialized, queryData.getQueryMol(), config, 1);
        return new Object[] {queryData, initialized, config, thread.getTheFilter()};
    }

    /**
     * Fetches the index entry and the structure of one row, then asks the filter whether that row
     * is a hit. The molecule is loaded before the call and passed as a supplier that returns it.
     */
    private static SearchFilterResult accept(SearchFilter filter, int cdId) throws Exception {
        MolIndexEntry entry = collection.getIndexEntryOfCdId(cdId);
        ChemicalStructure target = TargetCollectionHelper.INSTANCE.getMolecule(collection, entry, null);
        return filter.accept(cdId, () -> target, entry, false);
    }

    @Test
    void substructureSearchScreensThenMatches() throws Exception {
        JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        Object[] prepared = prepare(options, "c1ccccc1");
        ConfigurationContext config = (ConfigurationContext) prepared[2];
        // Collects the IDs that pass the fingerprint screen. run() is called directly, so
        // screening finishes on this thread before the IDs are read.
        ScreenedQueueHandler screened = new ScreenedQueueHandler(1, 25);
        new ScreenWorker(collection.createSearchContexts(config), (MolSetSearchQueryData) prepared[0], screened,
                new ScreenedHandler(), new Monitor(), collection, options, config,
                (MolSetSearchInitializedData) prepared[1], null, new MolSetSearch(null)).run();
        // The TreeSet sorts the IDs and drops repeats, so the checks do not depend on the order
        // the screen produced.
        Set<Integer> candidates = new TreeSet<>();
        for (int i = 0; i < screened.getScreenedIDs().size(); i++) {
            candidates.add(screened.getScreenedIDs().get(i));
        }
        assertFalse(candidates.contains(2), "ethanol passes no benzene screen");
        assertTrue(candidates.containsAll(Set.of(1, 3)));
        Set<Integer> hits = new TreeSet<>();
        for (int id : candidates) {
            if (accept((SearchFilter) prepared[3], id).isHit()) {
                hits.add(id);
            }
        }
        // Pyridine may or may not pass the screen, but its ring has a nitrogen in place of a
        // carbon. So only chlorobenzene and phenol hold the benzene ring, and the filter keeps
        // just those two.
        assertEquals(Set.of(1, 3), hits);
    }

    @Test
    void similaritySearchScoresTargetsAndOrdersByDissimilarity() throws Exception {
        JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SIMILARITY);
        // A target is a hit when its dissimilarity to phenol is within 0.9. Phenol itself scores
        // 0, and ethanol falls outside the threshold.
        options.setDissimilarityThreshold(0.9);
        SearchFilter filter = (SearchFilter) prepare(options, "c1ccccc1O")[3];
        List<ResultContext> hits = new ArrayList<>();
        // Every row is scored without a screen, in ID order, so hits starts out ordered by ID with
        // chlorobenzene first.
        for (int id = 1; id <= 4; id++) {
            SearchFilterResult result = accept(filter, id);
            if (result.isHit()) {
                hits.add(ContextFactory.createResultContext(id, result.getDissimilarity(), null));
            }
        }
        assertEquals(0f, accept(filter, 3).getDissimilarity());
        assertFalse(accept(filter, 2).isHit());
        assertTrue(hits.size() > 1 && hits.get(0).getCdId() == 1, "chlorobenzene is within the threshold: " + hits);
        // Sorting by rising dissimilarity moves phenol, at 0, to the front. The loop below checks
        // that no later hit scores lower than the one before it.
        MolSetSearch.sortSimilarityResults(hits);
        assertEquals(3, hits.get(0).getCdId());
        for (int i = 1; i < hits.size(); i++) {
            assertTrue(hits.get(i - 1).getDissimiliraty() <= hits.get(i).getDissimiliraty());
        }
    }
}
