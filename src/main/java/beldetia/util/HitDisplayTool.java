package beldetia.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

/**
 * Makes the display versions of hit structures: copies of the targets in which the atoms and
 * bonds matched by the query carry the hit colour (the CDK highlight property of depictions),
 * when colouring is enabled. Without a query or colouring the copies are plain.
 */
public class HitDisplayTool {

    private final HitColoringAndAlignmentOptions options;
    private final StandardizedMolSearch search = new StandardizedMolSearch();
    private final boolean hasQuery;
    private Molecule currentTarget;

    /**
     * @param options the display options
     * @param searchOptions the options of matching the query to the hits
     * @param query the query, or null
     * @param standardizer the standardizer of query and hits before matching, or null
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions,
            Molecule query, Standardizer standardizer) {
        this.options = options;
        this.hasQuery = query != null;
        search.setSearchOptions(searchOptions);
        search.setStandardizer(standardizer);
        if (query != null) {
            search.setQuery(query);
        }
    }

    /**
     * Sets the hit structure of {@link #getHits(int)}.
     *
     * @param mol the hit structure
     * @param markushTarget its Markush supergraph, or null; hits are shown on the structure itself
     */
    public void setMoleculeAndMarkushTarget(Molecule mol, Supergraph markushTarget) {
        this.currentTarget = mol;
    }

    /**
     * @param maxCount the largest number of display versions, negative for all
     * @return the display versions of the current hit structure, one for each hit of the query
     * @throws SearchException if the query cannot be matched
     */
    public Molecule[] getHits(int maxCount) throws SearchException {
        return getHits(currentTarget, null, maxCount);
    }

    /**
     * @param target a hit structure
     * @param markushTarget its Markush supergraph, or null
     * @param maxCount the largest number of display versions, 0 or negative for all
     * @return the display versions of the structure, one for each hit of the query; one plain copy
     *         without query or colouring
     * @throws SearchException if the query cannot be matched
     */
    public Molecule[] getHits(Molecule target, Object markushTarget, int maxCount) throws SearchException {
        if (target == null) {
            return new Molecule[0];
        }
        if (!hasQuery || options == null || !options.isColoringEnabled()) {
            return new Molecule[] {target.clone()};
        }
        search.setTarget(target);
        int[][][] groups = search.findAllGroups();
        if (groups == null || groups.length == 0) {
            return new Molecule[] {target.clone()};
        }
        int n = maxCount > 0 ? Math.min(maxCount, groups.length) : groups.length;
        List<Molecule> result = new ArrayList<>(n);
        for (int h = 0; h < n; h++) {
            result.add(colored(target, groups[h]));
        }
        return result.toArray(new Molecule[0]);
    }

    /**
     * @param target a hit structure
     * @return its display version for the first hit of the query
     * @throws SearchException if the query cannot be matched
     */
    public Molecule getHit(Molecule target) throws SearchException {
        Molecule[] hits = getHits(target, null, 1);
        return hits.length == 0 ? null : hits[0];
    }

    private Molecule colored(Molecule target, int[][] group) {
        Molecule copy = target.clone();
        IAtomContainer c = copy.getContainer();
        boolean[] hit = new boolean[c.getAtomCount()];
        for (int[] g : group) {
            if (g != null) {
                for (int idx : g) {
                    if (idx >= 0 && idx < hit.length) {
                        hit[idx] = true;
                        c.getAtom(idx).setProperty(StandardGenerator.HIGHLIGHT_COLOR, options.getHitColor());
                    }
                }
            }
        }
        for (IBond b : c.bonds()) {
            IAtom a1 = b.getBegin();
            IAtom a2 = b.getEnd();
            if (hit[c.indexOf(a1)] && hit[c.indexOf(a2)]) {
                b.setProperty(StandardGenerator.HIGHLIGHT_COLOR, options.getHitColor());
            }
        }
        return copy;
    }
}
