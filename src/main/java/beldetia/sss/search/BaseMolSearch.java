/*
 * Adapts the match engine to the structure matcher used by the database search. A query is
 * transformed and passed to the engine at once. A target is only stored by setTarget; it is read,
 * transformed and given to the engine on the first isMatching or findFirstHit call after it is
 * set. findFirstHit computes every hit at once, and findNextHit then returns them one by one from
 * that list.
 */
package beldetia.sss.search;

import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.List;

/**
 * The structure matcher of the database search: the in-memory search with the settings of the
 * pipeline, where query and target pass the settings' transformer before matching.
 */
public class BaseMolSearch extends StructureMatcher {

    private final MatchEngine engine = new MatchEngine();
    private final StandardizerTransformer transformer;
    private ChemicalStructure target;
    /**
     * Set by loadTarget and cleared by setTarget, so each target is read and transformed once,
     * however many match calls follow.
     */
    private boolean targetSet;
    /**
     * Null means no hit list for the current target yet, which makes findNextHit start with
     * findFirstHit.
     */
    private List<int[]> hits;
    private int nextHit;

    /**
     * @param settings the search settings
     */
    public BaseMolSearch(SearchSettings settings) {
        engine.setOptions(settings.getSearchOptions());
        this.transformer = settings.getSubTransformer();
    }

    @Override
    public void setQuery(Molecule query, int[] excludedAtoms) {
        engine.setQuery(transformer == null || query == null ? query : transformer.transform(query));
    }

    @Override
    public void setTarget(ChemicalStructure target, int[] excludedAtoms) {
        this.target = target;
        this.targetSet = false;
        this.hits = null;
    }

    @Override
    public void setOrigTargetMayBeMarkush(boolean mayBeMarkush) {
        // Markush targets are matched as they are.
    }

    private void loadTarget() throws SearchException {
        if (targetSet) {
            return;
        }
        Molecule mol;
        try {
            mol = target == null ? null : target.asMolecule();
        } catch (Exception e) {
            // Any failure reading the stored structure becomes a SearchException, keeping the
            // cause.
            throw new SearchException("Cannot read target structure: " + e.getMessage(), e);
        }
        engine.setTarget(transformer == null || mol == null ? mol : transformer.transform(mol));
        targetSet = true;
    }

    @Override
    public boolean isMatching() throws SearchException {
        loadTarget();
        return engine.isMatching();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        loadTarget();
        hits = engine.findAllHits();
        nextHit = 0;
        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (hits == null) {
            return findFirstHit();
        }
        // Each call advances nextHit; once the list is used up, every further call returns null.
        return nextHit < hits.size() ? new SearchHit(hits.get(nextHit++)) : null;
    }
}
