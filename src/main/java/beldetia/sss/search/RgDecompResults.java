package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * R-group decomposition of search hits: the atoms of each hit structure matched by the query
 * (the core). The other atoms of a hit are its R-group ligands.
 */
public class RgDecompResults {

    private static final Logger LOG = Logger.getLogger(RgDecompResults.class.getName());

    private final Molecule query;
    private final Molecule[] targets;
    private final JChemSearchOptions options;
    private final int attachmentType;
    private final int[] ids;
    private int[][] cores;

    /**
     * @param query the query (the scaffold)
     * @param targets the hit structures; null entries are skipped
     * @param options the search options
     * @param attachmentType how ligands are attached
     * @param ids the IDs of the hits
     */
    public RgDecompResults(Molecule query, Molecule[] targets, JChemSearchOptions options,
            int attachmentType, int[] ids) {
        this.query = query;
        this.targets = targets;
        this.options = options;
        this.attachmentType = attachmentType;
        this.ids = ids;
    }

    /**
     * Decomposes the hits: finds the core atoms of each hit (null where the query does not match
     * or the hit is missing).
     */
    public void run() {
        cores = new int[targets.length][];
        MolSearch search = new MolSearch();
        options.copyInto(search.getSearchOptions(), false);
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null || query == null) {
                continue;
            }
            search.setQuery(query);
            search.setTarget(targets[i]);
            try {
                java.util.List<int[]> hits = search.engine.findAllHits();
                cores[i] = hits.isEmpty() ? null : hits.get(0);
            } catch (SearchException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "No decomposition of hit " + (ids != null && i < ids.length ? ids[i] : i), e);
                }
            }
        }
    }
}
