package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.vecmath.Point2d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Makes the display versions of hit structures: copies of the targets in which, when colouring is
 * enabled, the atoms and bonds matched by the query form atom and bond set 1 in the hit colour and
 * the others set 0 in the non-hit colour, and which, when alignment is enabled, are laid out in 2D
 * as the query is: rotated so that the matched atoms lie as the query's do, or with the matched
 * atoms at the query's coordinates and the rest laid out around them (partial clean). A query
 * without coordinates is cleaned in 2D first, and partial clean then rotates. A hit in 3D takes the
 * 3D non-hit colour. A similarity hit has no matched atoms: its copy shows its score as text below
 * it (similarity or dissimilarity, or none), with query display the query beside it, and with
 * labels and boxes the labels "target" and "query" above the parts and a rectangle around each part
 * and the score. Without a query, or with neither colouring nor alignment, the copies are plain.
 */
public class HitDisplayTool {

    /** The atom and bond set of the matched atoms and bonds. */
    private static final int HIT_SET = 1;

    /** The space between the parts of a similarity hit's display, and the height of its texts. */
    private static final double GAP = 1.5;

    /** The margin of the rectangles around the parts of a similarity hit's display. */
    private static final double MARGIN = 0.5;

    /**
     * May be null; getHits then returns plain copies.
     */
    private final HitColoringAndAlignmentOptions options;
    /**
     * One search is reused: the query is set once, and the target on each call of getHits.
     */
    private final StandardizedMolSearch search = new StandardizedMolSearch();
    private final boolean hasQuery;
    private final Molecule query;
    /**
     * Built on the first alignment and kept for every later hit, together with
     * queryHasCoordinates.
     */
    private IAtomContainer alignmentQuery;
    private boolean queryHasCoordinates;
    /**
     * Only the structure is kept; the Markush supergraph is not stored.
     */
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
        this.query = query;
        search.setSearchOptions(searchOptions);
        search.setStandardizer(standardizer);
        // Without a query the search gets no query; hasQuery keeps getHits from matching.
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
     *         without query, or without colouring and alignment
     * @throws SearchException if the query cannot be matched
     */
    public Molecule[] getHits(Molecule target, Object markushTarget, int maxCount) throws SearchException {
        // No target gives an empty array, not null, so getHit returns null.
        if (target == null) {
            return new Molecule[0];
        }
        // Similarity is checked before the colouring and alignment switches, so a similarity hit
        // gets its score display even when both are off.
        if (hasQuery && options != null && search.getSearchOptions().getSearchType() == SearchConstants.SIMILARITY) {
            return new Molecule[] {similarityDisplay(target.clone())};
        }
        if (!hasQuery || options == null || (!options.isColoringEnabled()
                && options.getAlignmentMode() == HitColoringAndAlignmentOptions.ALIGNMENT_OFF)) {
            return new Molecule[] {target.clone()};
        }
        search.setTarget(target);
        // Each group is one hit: row i lists the target atoms matched by query atom i.
        int[][][] groups = search.findAllGroups();
        // With no hit, a non-null target still yields one plain copy.
        if (groups == null || groups.length == 0) {
            return new Molecule[] {target.clone()};
        }
        // maxCount 0 or negative means all; e.g. 3 with 10 hits gives 3, and 5 with 2 hits gives
        // 2.
        int n = maxCount > 0 ? Math.min(maxCount, groups.length) : groups.length;
        List<Molecule> result = new ArrayList<>(n);
        for (int h = 0; h < n; h++) {
            result.add(display(target, groups[h]));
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

    private Molecule display(Molecule target, int[][] group) {
        // Each hit gets its own clone, so the set marks and coordinates of one hit do not show in
        // the next.
        Molecule copy = target.clone();
        int atomCount = copy.getAtomCount();
        boolean[] hit = new boolean[atomCount];
        int[] targetAtomOf = new int[group.length];
        // Null rows and indices outside the target are skipped; the first valid index of a row is
        // the atom used for alignment, and -1 means none.
        for (int i = 0; i < group.length; i++) {
            targetAtomOf[i] = -1;
            if (group[i] != null) {
                for (int idx : group[i]) {
                    if (idx >= 0 && idx < atomCount) {
                        hit[idx] = true;
                        targetAtomOf[i] = targetAtomOf[i] < 0 ? idx : targetAtomOf[i];
                    }
                }
            }
        }
        if (options.isColoringEnabled()) {
            colorSets(copy, hit);
        }
        if (options.getAlignmentMode() != HitColoringAndAlignmentOptions.ALIGNMENT_OFF) {
            align(copy, targetAtomOf);
        }
        return copy;
    }

    private void colorSets(Molecule copy, boolean[] hit) {
        MDocument doc = new MDocument(copy);
        // Set 0 holds every unmatched atom and bond; a 3D hit takes the 3D non-hit colour.
        int nonHit = (copy.getDim() == 3 ? options.getNonHitColor3D() : options.getNonHitColor()).getRGB();
        doc.setAtomSetRGB(0, nonHit);
        doc.setBondSetRGB(0, nonHit);
        doc.setAtomSetRGB(HIT_SET, options.getHitColor().getRGB());
        doc.setBondSetRGB(HIT_SET, options.getHitColor().getRGB());
        IAtomContainer c = copy.getContainer();
        for (int i = 0; i < hit.length; i++) {
            copy.getAtom(i).setSetSeq(hit[i] ? HIT_SET : 0);
        }
        for (int i = 0; i < copy.getBondCount(); i++) {
            IBond b = c.getBond(i);
            // A bond counts as hit when both its ends are matched atoms, even if the query has no
            // bond between them.
            boolean hitBond = hit[c.indexOf(b.getBegin())] && hit[c.indexOf(b.getEnd())];
            copy.getBond(i).setSetSeq(hitBond ? HIT_SET : 0);
        }
    }

    /**
     * Adds to a similarity hit its score below it, the query beside it and the labels and boxes, as
     * the options say. A hit without coordinates is cleaned in 2D, the query is shown in 2D.
     */
    private Molecule similarityDisplay(Molecule copy) {
        // Dimension 0 means no coordinates; the hit is cleaned in 2D so that the bounds and the
        // placement below have points to work from.
        if (copy.getDim() == 0) {
            Cleaner.clean(copy, 2, null);
        }
        MDocument doc = new MDocument(copy);
        // Bounds are {minX, minY, maxX, maxY}; they grow to cover the query when it is shown.
        double[] all = bounds(copy.getContainer());
        labelAndBox(doc, all, "target");
        if (options.isQueryDisplayed()) {
            Molecule q = query.clone();
            if (q.getDim() != 2) {
                Cleaner.clean(q, 2, null);
            }
            double[] b = bounds(q.getContainer());
            // Places the query to the right of the hit, two margins plus a gap away, with its
            // middle y on the hit's middle y; e.g. hit x 0..4, y 0..2 and query x 0..2, y 0..4
            // move the query by (6.5, -1).
            GeometryUtil.translate2D(q.getContainer(), all[2] + 2 * MARGIN + GAP - b[0], (all[1] + all[3] - b[1] - b[3]) / 2);
            doc.addStructure(q);
            // Bounds are taken again after the move, so the query's box and label follow it.
            b = bounds(q.getContainer());
            labelAndBox(doc, b, "query");
            // The combined bounds run from the hit's left edge to the query's right edge.
            all = new double[] {all[0], Math.min(all[1], b[1]), b[2], Math.max(all[3], b[3])};
        }
        // Without a "dissimilarity" property, or with display "o", no score text is added.
        String dissimilarity = copy.getProperty("dissimilarity");
        String shown = options.getSimilarityDisplay();
        if (dissimilarity != null && !shown.equals("o")) {
            double d = Double.parseDouble(dissimilarity);
            // The score box is GAP high and sits three margins below the lowest point; e.g. minY 0
            // gives y -3.0 to -1.5.
            double[] b = {all[0], all[1] - 3 * MARGIN - GAP, all[2], all[1] - 3 * MARGIN};
            // Similarity is shown as 1 - dissimilarity, e.g. 0.25 gives "similarity: 0.75";
            // Locale.ROOT keeps the decimal point a dot.
            doc.addRectangle(String.format(Locale.ROOT, shown.equals("s") ? "similarity: %.2f" : "dissimilarity: %.2f",
                    shown.equals("s") ? 1 - d : d), b[0], b[1], b[2], b[3]);
            labelAndBox(doc, b, null);
        }
        return copy;
    }

    /** With labels and boxes, a rectangle around a part and its label, if any, above it. */
    private void labelAndBox(MDocument doc, double[] b, String label) {
        if (options.isLabelsAndBoxesDisplayed()) {
            // The box is the bounds widened by MARGIN on every side; the label box sits on top of
            // it and is GAP high.
            doc.addRectangle(null, b[0] - MARGIN, b[1] - MARGIN, b[2] + MARGIN, b[3] + MARGIN);
            if (label != null) {
                doc.addRectangle(label, b[0] - MARGIN, b[3] + MARGIN, b[2] + MARGIN, b[3] + MARGIN + GAP);
            }
        }
    }

    /** @return the smallest x and y and the largest x and y of the atoms, 3D atoms seen along z */
    private static double[] bounds(IAtomContainer c) {
        // An empty container gives {0, 0, 0, 0}; an atom without any point counts as the origin.
        double[] b = {0, 0, 0, 0};
        for (int i = 0; i < c.getAtomCount(); i++) {
            IAtom a = c.getAtom(i);
            Point2d p = a.getPoint2d() != null ? a.getPoint2d()
                    : a.getPoint3d() != null ? new Point2d(a.getPoint3d().x, a.getPoint3d().y) : new Point2d();
            // The first atom seeds the bounds, so the result need not include the origin.
            b = i == 0 ? new double[] {p.x, p.y, p.x, p.y}
                    : new double[] {Math.min(b[0], p.x), Math.min(b[1], p.y), Math.max(b[2], p.x), Math.max(b[3], p.y)};
        }
        return b;
    }

    /**
     * Lays out a 2D hit as the query is. The matched atoms are paired with the query atoms by the
     * hit's rows; a hit in 3D is left as it is.
     */
    private void align(Molecule copy, int[] targetAtomOf) {
        IAtomContainer q = alignmentQuery();
        if (copy.getDim() == 3) {
            return;
        }
        // A hit without coordinates is cleaned in 2D first, so it has points to rotate or fix.
        if (copy.getDim() == 0) {
            Cleaner.clean(copy, 2, null);
        }
        IAtomContainer c = copy.getContainer();
        List<IAtom> matched = new ArrayList<>();
        List<Point2d> queryPoints = new ArrayList<>();
        // Pairs query atom i with the target atom of row i, leaving out rows beyond the query's
        // atoms, unmatched rows and atoms without 2D points.
        for (int i = 0; i < targetAtomOf.length && i < q.getAtomCount(); i++) {
            Point2d p = q.getAtom(i).getPoint2d();
            if (targetAtomOf[i] >= 0 && p != null && c.getAtom(targetAtomOf[i]).getPoint2d() != null) {
                matched.add(c.getAtom(targetAtomOf[i]));
                queryPoints.add(p);
            }
        }
        // Without pairs there is no reference for the layout, and rotate would divide by zero
        // pairs.
        if (matched.isEmpty()) {
            return;
        }
        // Partial clean needs the query's own coordinates; a query cleaned here falls back to
        // rotation.
        if (options.getAlignmentMode() == HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN
                && queryHasCoordinates) {
            partialClean(c, matched, queryPoints);
        } else {
            rotate(c, matched, queryPoints);
        }
    }

    /**
     * @return the query as it is matched, with 2D coordinates
     */
    private IAtomContainer alignmentQuery() {
        if (alignmentQuery == null) {
            Molecule q = search.getMatchedQuery();
            // Records whether the matched query came with 2D coordinates, before cleaning gives it
            // some.
            queryHasCoordinates = q.getDim() == 2;
            if (!queryHasCoordinates) {
                Cleaner.clean(q, 2, null);
            }
            alignmentQuery = q.getContainer();
        }
        return alignmentQuery;
    }

    /**
     * Rotates and moves the structure so that the matched atoms lie as close to the query points as
     * a rotation allows (least squares).
     */
    private static void rotate(IAtomContainer c, List<IAtom> matched, List<Point2d> queryPoints) {
        Point2d from = new Point2d();
        Point2d to = new Point2d();
        for (int k = 0; k < matched.size(); k++) {
            from.add(matched.get(k).getPoint2d());
            to.add(queryPoints.get(k));
        }
        // Centroids of the matched atoms and of the query points; the structure turns about them.
        from.scale(1.0 / matched.size());
        to.scale(1.0 / matched.size());
        double dot = 0;
        double cross = 0;
        for (int k = 0; k < matched.size(); k++) {
            Point2d a = matched.get(k).getPoint2d();
            Point2d b = queryPoints.get(k);
            // Sums the cosine and sine parts over the paired vectors; atan2 of the sums is the
            // least-squares angle. E.g. hit points (1,0), (-1,0) and query points (0,1), (0,-1)
            // give dot 0, cross 2, a turn of 90 degrees.
            dot += (a.x - from.x) * (b.x - to.x) + (a.y - from.y) * (b.y - to.y);
            cross += (a.x - from.x) * (b.y - to.y) - (a.y - from.y) * (b.x - to.x);
        }
        double angle = Math.atan2(cross, dot);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Every atom with a point moves, not only the matched ones: the hit centroid goes onto the
        // query centroid, with no scaling, so bond lengths stay.
        for (IAtom a : c.atoms()) {
            Point2d p = a.getPoint2d();
            if (p != null) {
                double x = p.x - from.x;
                double y = p.y - from.y;
                a.setPoint2d(new Point2d(to.x + cos * x - sin * y, to.y + sin * x + cos * y));
            }
        }
    }

    /**
     * Puts the matched atoms at the query points and lays out the rest of the structure around
     * them, keeping the bonds between matched atoms.
     */
    private static void partialClean(IAtomContainer c, List<IAtom> matched, List<Point2d> queryPoints) {
        // Identity-based, so atoms are looked up as the same objects, whatever their equals does.
        Set<IAtom> fixedAtoms = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int k = 0; k < matched.size(); k++) {
            // Each matched atom gets its own Point2d, so it shares no point object with the query.
            matched.get(k).setPoint2d(new Point2d(queryPoints.get(k)));
            fixedAtoms.add(matched.get(k));
        }
        Set<IBond> fixedBonds = new HashSet<>();
        for (IBond b : c.bonds()) {
            // Only bonds whose two ends are both fixed keep their place.
            if (fixedAtoms.contains(b.getBegin()) && fixedAtoms.contains(b.getEnd())) {
                fixedBonds.add(b);
            }
        }
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            // false lays out this container rather than a clone of it, so the new coordinates land
            // on the copy.
            sdg.setMolecule(c, false, fixedAtoms, fixedBonds);
            sdg.generateCoordinates();
        } catch (CDKException | RuntimeException e) {
            throw new IllegalStateException("Cannot lay out the hit around the query: " + e.getMessage(), e);
        }
    }
}
