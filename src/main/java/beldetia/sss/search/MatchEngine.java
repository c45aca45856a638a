package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.ScreenMol;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.DfPattern;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The matching core of the in-memory search, handed to CDK.
 * <p>
 * Structures are compared as prepared copies: atom types and implicit hydrogen counts are
 * configured, aromaticity is perceived (Daylight model), and the explicit hydrogens of the query
 * are folded into implicit ones. A query read from SMARTS keeps its query atoms and bonds; a plain
 * query is turned into a CDK query that compares element, aromaticity, bond order, charge, isotope
 * and the stereo the query defines. With a vague bond level the aromaticity of atoms is not compared,
 * at level 1 a single and an aromatic bond match each other, at 2 and 3 any bond matches; with
 * implicit H matching 2 the hydrogen counts must be equal. For these options a SMARTS query in SMILES
 * syntax stands for its structure. In tautomer search query and target are compared as their
 * representative tautomers ({@link TautomerUtil#createTautomer}), a carbon with as many connections,
 * hydrogens included, as its query carbon. An R-atom of a plain query matches
 * an atom of the target, and its group, the target atoms reached from that atom without passing the
 * other matched atoms, must be as the undefined R-atom option asks (g a group with a heavy atom, gh and
 * ghe also a hydrogen, a a single atom, u an R-atom); R-atoms of one id match groups of the same
 * structure and different R-atoms share no atom, unless the options allow it.
 * <ul>
 * <li>substructure (and screening, count): the query is a substructure of the target
 * ({@link DfPattern});</li>
 * <li>full: a substructure match that covers every heavy atom and bond of the target;</li>
 * <li>full fragment: each fragment of the query fully matches a fragment of the target of its own;</li>
 * <li>duplicate: equal canonical (absolute) SMILES; for query structures a full match;</li>
 * <li>superstructure: the target is a substructure of the query;</li>
 * <li>similarity: the Tanimoto dissimilarity of the path fingerprints is at most the
 * dissimilarity threshold of the options.</li>
 * </ul>
 */
final class MatchEngine {

    private static final Logger LOG = Logger.getLogger(MatchEngine.class.getName());

    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    /** Fingerprint parameters of the similarity comparison: bytes, path length, bits per path. */
    private static final int FP_BYTES = 64;
    private static final int FP_PATH = 6;
    private static final int FP_BITS = 2;

    private MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    private Molecule query;
    private Molecule target;
    private IAtomContainer preparedQuery;
    private IAtomContainer preparedTarget;
    private Pattern queryPattern;
    private List<IAtomContainer> queryFragments;
    private List<Pattern> queryFragmentPatterns;
    private String filterExpression;
    private DefaultChemTermExpression filter;
    /** The values of the options the prepared structures and patterns were made under. */
    private List<Object> preparedUnder;

    MolSearchOptions getOptions() {
        return options;
    }

    void setOptions(MolSearchOptions options) {
        this.options = options;
    }

    Molecule getQuery() {
        return query;
    }

    Molecule getTarget() {
        return target;
    }

    void setQuery(Molecule query) {
        this.query = query;
        this.preparedQuery = null;
        this.preparedTarget = null;
        this.queryPattern = null;
        this.queryFragments = null;
    }

    void setTarget(Molecule target) {
        this.target = target;
        this.preparedTarget = null;
    }

    /**
     * @return true if the query matches the target in the search type of the options
     * @throws SearchException if no query or target is set, or the structures cannot be compared
     */
    boolean isMatching() throws SearchException {
        return isStructureMatching() && passesFilter();
    }

    private boolean passesFilter() throws SearchException {
        String expression = (String) options.get(SearchOptions.CHEM_TERMS_FILTER);
        if (expression == null || expression.trim().isEmpty()) {
            return true;
        }
        if (filter == null || !expression.equals(filterExpression)) {
            try {
                filter = new DefaultChemTermExpression(expression, options.get(SearchOptions.CHEM_TERMS_FILTER_CONFIG));
            } catch (IllegalArgumentException e) {
                throw new SearchException(e.getMessage(), e);
            }
            filterExpression = expression;
        }
        try {
            return filter.evaluate(target);
        } catch (ChemTermEvaluationException e) {
            if (options.getBoolean(SearchOptions.IGNORE_CT_EXCEPTIONS)) {
                return false;
            }
            throw new SearchException(e.getMessage(), e);
        }
    }

    private boolean isStructureMatching() throws SearchException {
        check();
        try {
            switch (options.getSearchType()) {
                case SearchConstants.SIMILARITY:
                    return dissimilarity() <= threshold();
                case SearchConstants.FULL:
                    return isFullMatch(target());
                case SearchConstants.FULL_FRAGMENT:
                    return isFullFragmentMatch();
                case SearchConstants.DUPLICATE:
                    return isDuplicate();
                case SearchConstants.SUPERSTRUCTURE:
                    return isEmpty(target()) || DfPattern.findSubstructure(target()).matches(query());
                default:
                    return isEmpty(query()) || pattern().matches(target());
            }
        } catch (RuntimeException e) {
            throw new SearchException("Structure comparison failed: " + e.getMessage(), e);
        }
    }

    /**
     * All hits of the query in the target: for each hit the target atom index of each query atom.
     * Hits on the same target atoms are given once. For superstructure search the hits of the
     * target in the query are given.
     *
     * @return the hits, empty if the query does not match
     * @throws SearchException if no query or target is set
     */
    List<int[]> findAllHits() throws SearchException {
        check();
        if (!isMatching()) {
            return Collections.emptyList();
        }
        int type = options.getSearchType();
        if (type == SearchConstants.SIMILARITY || isEmpty(query())) {
            return Collections.emptyList();
        }
        List<int[]> hits = new ArrayList<>();
        try {
            Pattern p = type == SearchConstants.SUPERSTRUCTURE ? DfPattern.findSubstructure(target()) : pattern();
            IAtomContainer in = type == SearchConstants.SUPERSTRUCTURE ? query() : target();
            for (int[] hit : p.matchAll(in).uniqueAtoms()) {
                hits.add(hit.clone());
            }
        } catch (RuntimeException e) {
            throw new SearchException("Structure comparison failed: " + e.getMessage(), e);
        }
        return hits;
    }

    /**
     * @return the Tanimoto dissimilarity of the query and the target
     */
    double dissimilarity() {
        byte[] fq = ScreenMol.fingerprint(query, FP_BYTES, FP_PATH, FP_BITS, true);
        byte[] ft = ScreenMol.fingerprint(target, FP_BYTES, FP_PATH, FP_BITS, true);
        return 1.0 - Similarity.getTanimoto(fq, ft);
    }

    private double threshold() {
        Object t = options.get(JChemSearchOptions.DISSIMILARITY_THRESHOLD);
        return t instanceof Number ? ((Number) t).doubleValue()
                : JChemSearchOptions.DEFAULT_DISSIMILARITY_THRESHOLD;
    }

    private void check() throws SearchException {
        if (query == null) {
            throw new SearchException("No query structure is set.");
        }
        if (target == null) {
            throw new SearchException("No target structure is set.");
        }
        List<Object> current = List.of(options.get(SearchOptions.VAGUE_BOND_LEVEL), options.get(SearchOptions.IMPLICIT_H_MATCHING),
                options.get(SearchOptions.TAUTOMER_SEARCH), options.get(SearchOptions.TAUTOMER_EQUALITY_MODE),
                options.get(SearchOptions.UNDEFINED_R_ATOM));
        if (!current.equals(preparedUnder)) {
            // options changed since the last comparison: prepare the structures again
            setQuery(query);
            setTarget(target);
            preparedUnder = current;
        }
    }

    private boolean isFullMatch(IAtomContainer t) {
        return isEmpty(query()) ? heavyAtomCount(t) == 0 : isFullMatch(query(), pattern(), t);
    }

    private static boolean isFullMatch(IAtomContainer q, Pattern p, IAtomContainer t) {
        return heavyAtomCount(q) == heavyAtomCount(t) && heavyBondCount(q) == heavyBondCount(t) && p.matches(t);
    }

    private boolean isFullFragmentMatch() {
        IAtomContainer t = target();
        if (isEmpty(t) || isEmpty(query())) {
            return isEmpty(t) && isEmpty(query());
        }
        if (queryFragments == null) {
            queryFragments = new ArrayList<>();
            queryFragmentPatterns = new ArrayList<>();
            for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(query()).atomContainers()) {
                queryFragments.add(frag);
                queryFragmentPatterns.add(pattern(frag));
            }
        }
        List<IAtomContainer> targetFragments = new ArrayList<>();
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(t).atomContainers()) {
            targetFragments.add(frag);
        }
        return assignFragments(0, targetFragments, new boolean[targetFragments.size()]);
    }

    /**
     * @return true if the query fragments from index i on each fully match an unused target
     *         fragment of their own
     */
    private boolean assignFragments(int i, List<IAtomContainer> targetFragments, boolean[] used) {
        if (i == queryFragments.size()) {
            return true;
        }
        for (int j = 0; j < targetFragments.size(); j++) {
            if (!used[j] && isFullMatch(queryFragments.get(i), queryFragmentPatterns.get(i), targetFragments.get(j))) {
                used[j] = true;
                if (assignFragments(i + 1, targetFragments, used)) {
                    return true;
                }
                used[j] = false;
            }
        }
        return false;
    }

    private boolean isDuplicate() {
        if (target.isQuery()) {
            // a query table's structure: the same SMARTS, or the structure its SMARTS stands for
            if (query.isQuery()) {
                return Smarts.generate(query.getContainer()).equals(Smarts.generate(target.getContainer()));
            }
            IAtomContainer plain = HashCode.plainForm(target.getContainer());
            return plain != null && new HashCode().getHashCode(query) == new HashCode().getHashCode(new Molecule(plain))
                    && isFullMatch(prepare(plain));
        }
        if (query.isQuery()) {
            return isFullMatch(target());
        }
        try {
            SmilesGenerator sg = new SmilesGenerator(SmiFlavor.Absolute | SmiFlavor.UseAromaticSymbols);
            return sg.create(AtomContainerManipulator.suppressHydrogens(query()))
                    .equals(sg.create(AtomContainerManipulator.suppressHydrogens(target())));
        } catch (CDKException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "No canonical SMILES, full match used", e);
            }
            return isFullMatch(target());
        }
    }

    private Pattern pattern() {
        if (queryPattern == null) {
            queryPattern = pattern(query());
        }
        return queryPattern;
    }

    private Pattern pattern(IAtomContainer q) {
        if (Molecule.isQuery(q)) {
            return DfPattern.findSubstructure(q);
        }
        int vague = options.getInt(SearchOptions.VAGUE_BOND_LEVEL);
        List<Expr.Type> types = new ArrayList<>(List.of(Expr.Type.ELEMENT, Expr.Type.FORMAL_CHARGE,
                Expr.Type.ISOTOPE, Expr.Type.STEREOCHEMISTRY));
        if (vague == 0) {
            types.add(Expr.Type.IS_AROMATIC);
        }
        if (vague < 2) {
            types.add(Expr.Type.ALIPHATIC_ORDER);
        }
        if (options.getInt(SearchOptions.IMPLICIT_H_MATCHING) == 2) {
            types.add(Expr.Type.TOTAL_H_COUNT);
        }
        QueryAtomContainer qc = QueryAtomContainer.create(q, types.toArray(new Expr.Type[0]));
        for (int i = 0; options.getTautomerSearch() != 0 && i < q.getAtomCount(); i++) {
            // in the representative tautomer, whose bonds are single, the connections of a carbon,
            // hydrogens included, mark its saturation
            IAtom a = q.getAtom(i);
            if (a.getAtomicNumber() != null && a.getAtomicNumber() == 6 && a.getImplicitHydrogenCount() != null) {
                ((QueryAtom) qc.getAtom(i)).getExpression().and(
                        new Expr(Expr.Type.TOTAL_DEGREE, a.getBondCount() + a.getImplicitHydrogenCount()));
            }
        }
        for (int i = 0; vague == 1 && i < q.getBondCount(); i++) {
            if (q.getBond(i).isAromatic() || q.getBond(i).getOrder() == IBond.Order.SINGLE) {
                ((QueryBond) qc.getBond(i)).setExpression(new Expr(Expr.Type.SINGLE_OR_AROMATIC));
            }
        }
        Pattern p = DfPattern.findSubstructure(qc);
        if (!hasRAtom(q)) {
            return p;
        }
        return new Pattern() {
            @Override
            public int[] match(IAtomContainer t) {
                return matchAll(t).first();
            }

            @Override
            public Mappings matchAll(IAtomContainer t) {
                return p.matchAll(t).filter(m -> rGroupsMatch(q, t, m));
            }
        };
    }

    /**
     * @return true if each R-atom of the query matches a group of the target as the options ask; the
     *         group is the target atoms reached from its matched atom without passing the other matched atoms
     */
    private boolean rGroupsMatch(IAtomContainer q, IAtomContainer t, int[] m) {
        BitSet matched = new BitSet();
        BitSet used = new BitSet();
        Map<String, String> ligands = new HashMap<>();
        for (int k : m) {
            matched.set(k);
        }
        for (int i = 0; i < m.length; i++) {
            if (!isRAtom(q.getAtom(i))) {
                continue;
            }
            BitSet group = new BitSet();
            group.set(m[i]);
            Deque<IAtom> todo = new ArrayDeque<>(List.of(t.getAtom(m[i])));
            while (!todo.isEmpty()) {
                for (IAtom n : todo.pop().neighbors()) {
                    if (!matched.get(n.getIndex()) && !group.get(n.getIndex())) {
                        group.set(n.getIndex());
                        todo.push(n);
                    }
                }
            }
            // g a group with a heavy atom, gh and ghe any group or a single hydrogen, a a single atom, u an R-atom
            String undefined = (String) options.get(SearchOptions.UNDEFINED_R_ATOM);
            boolean fits = undefined.startsWith("gh") || (undefined.equals("a") ? group.cardinality() == 1
                    : undefined.equals("u") ? isRAtom(t.getAtom(m[i]))
                    : !group.stream().allMatch(k -> isHydrogen(t.getAtom(k))));
            if (!fits || !options.getBoolean(SearchOptions.BRIDGING_R_ALLOWED) && group.intersects(used)) {
                return false;
            }
            used.or(group);
            String id = ((IPseudoAtom) q.getAtom(i)).getLabel();
            if (options.getBoolean(SearchOptions.R_LIGAND_EQUALITY_CHECK) && id.length() > 1) {
                String ligand = ligand(t, group, m[i]);
                if (!ligand.equals(ligands.computeIfAbsent(id, x -> ligand))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return the canonical SMILES of a group of the target, its atom at the R-atom marked
     */
    private static String ligand(IAtomContainer t, BitSet group, int root) {
        try {
            IAtomContainer c = AtomContainerManipulator.extractSubstructure(t, group.stream().toArray());
            c.getAtom(group.get(0, root).cardinality()).setMapIdx(1);
            return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.AtomAtomMap).create(c);
        } catch (CDKException | CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true for an R-atom: R, or R with its R-group id
     */
    private static boolean isRAtom(IAtom a) {
        return a instanceof IPseudoAtom && String.valueOf(((IPseudoAtom) a).getLabel()).matches("R\\d*");
    }

    private static boolean hasRAtom(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            if (isRAtom(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the query as it is matched: atom i is query atom i of the hits of {@link #findAllHits()}
     */
    IAtomContainer query() {
        if (preparedQuery == null) {
            IAtomContainer c = query.getContainer();
            IAtomContainer plain = options.getInt(SearchOptions.VAGUE_BOND_LEVEL) > 0
                    || options.getInt(SearchOptions.IMPLICIT_H_MATCHING) == 2 ? HashCode.plainForm(c) : null;
            c = plain != null ? plain : c;
            preparedQuery = Molecule.isQuery(c) ? c : AtomContainerManipulator.suppressHydrogens(prepare(tautomer(c)));
        }
        return preparedQuery;
    }

    private IAtomContainer target() {
        if (preparedTarget == null) {
            preparedTarget = prepare(tautomer(target.getContainer()));
            if (((String) options.get(SearchOptions.UNDEFINED_R_ATOM)).startsWith("gh") && hasRAtom(query())) {
                // an R-atom may match a single hydrogen
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(preparedTarget);
            }
        }
        return preparedTarget;
    }

    /**
     * @return in tautomer search the representative tautomer of the structure, else the structure
     */
    private IAtomContainer tautomer(IAtomContainer c) {
        return options.getTautomerSearch() == 0 ? c : TautomerUtil.createTautomer(new Molecule(c), 4,
                options.getTautomerEqualityMode().getTautomerTransformationMode()).getContainer();
    }

    /**
     * @return a copy with atom types, implicit hydrogen counts and aromaticity perceived
     */
    static IAtomContainer prepare(IAtomContainer original) {
        IAtomContainer c;
        try {
            c = original.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        try {
            ScreenMol.kekulizeAromaticBonds(c);
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(c);
            boolean missingH = false;
            for (IAtom a : c.atoms()) {
                missingH |= a.getImplicitHydrogenCount() == null;
            }
            if (missingH) {
                CDKHydrogenAdder.getInstance(c.getBuilder()).addImplicitHydrogens(c);
            }
            AROMATICITY.apply(c);
        } catch (CDKException | RuntimeException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Structure used without full perception", e);
            }
        }
        return c;
    }

    private static boolean isEmpty(IAtomContainer c) {
        return c.getAtomCount() == 0;
    }

    private static boolean isHydrogen(IAtom a) {
        return a.getAtomicNumber() != null && a.getAtomicNumber() == 1;
    }

    private static int heavyAtomCount(IAtomContainer c) {
        int n = 0;
        for (IAtom a : c.atoms()) {
            if (!isHydrogen(a)) {
                n++;
            }
        }
        return n;
    }

    private static int heavyBondCount(IAtomContainer c) {
        int n = 0;
        for (IBond b : c.bonds()) {
            if (!isHydrogen(b.getBegin()) && !isHydrogen(b.getEnd())) {
                n++;
            }
        }
        return n;
    }
}
