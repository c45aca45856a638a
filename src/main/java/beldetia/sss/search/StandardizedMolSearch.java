package beldetia.sss.search;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * {@link MolSearch} that standardizes copies of the query and the target with its standardizer
 * before comparing them. The molecules given are not changed. Query structures with query atoms
 * or bonds (e.g. from SMARTS) are patterns, not structures, and are used as they are.
 */
public class StandardizedMolSearch extends MolSearch {

    private Standardizer standardizer;
    /**
     * Kept as given, unstandardized, so that a later standardizer change starts again from it
     * rather than from an already standardized copy.
     */
    private Molecule originalQuery;

    /**
     * @param standardizer the standardizer of query and target, or null for none
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        // Only the query is redone. The current target stays as it was standardized before, until
        // setTarget is called again.
        if (originalQuery != null) {
            setQuery(originalQuery);
        }
    }

    @Override
    public void setQuery(Molecule query) {
        originalQuery = query;
        super.setQuery(standardized(query));
    }

    @Override
    public void setTarget(Molecule target) {
        super.setTarget(standardized(target));
    }

    private Molecule standardized(Molecule m) {
        // Query structures pass through unchanged. So does everything when no standardizer is set.
        if (standardizer == null || m == null || m.isQuery()) {
            return m;
        }
        // The standardizer works on a clone, so the caller's molecule is never modified.
        Molecule copy = m.clone();
        standardizer.standardize(copy);
        return copy;
    }

    /**
     * @return a copy of the query as it is matched (standardized, prepared): atom {@code i} is query
     *         atom {@code i} of the hits of {@link #findAllGroups()}
     */
    public Molecule getMatchedQuery() {
        try {
            // A clone is returned, so callers cannot alter the query the engine matches. The
            // checked clone failure is rethrown unchecked.
            return new Molecule(engine.query().clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * All hits of the query in the target. Row {@code i} of a hit holds the target atom indexes
     * matched by query atom {@code i}.
     *
     * @return the hits, or null if the query does not match
     * @throws SearchException if no query or target is set, or they cannot be compared
     */
    public int[][][] findAllGroups() throws SearchException {
        List<int[]> hits = engine.findAllHits();
        if (hits.isEmpty()) {
            // Hits are empty in two cases. A match without listed hits gives an empty array, and
            // no match gives null.
            return engine.isMatching() ? new int[0][][] : null;
        }
        int[][][] groups = new int[hits.size()][][];
        for (int h = 0; h < groups.length; h++) {
            int[] hit = hits.get(h);
            groups[h] = new int[hit.length][];
            for (int i = 0; i < hit.length; i++) {
                // Each query atom matches exactly one target atom here. Example: hit {3, 0}
                // becomes {{3}, {0}}.
                groups[h][i] = new int[] {hit[i]};
            }
        }
        return groups;
    }
}
