package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;

/**
 * Static helpers of the structure search.
 */
public final class SearchUtil {

    /** Query enumeration: atom lists of the query are enumerated. */
    public static final int ENUMERATE_ATOM_LISTS = 0x1;

    /** Query enumeration: bond lists (e.g. single or double) of the query are enumerated. */
    public static final int ENUMERATE_BOND_LISTS = 0x2;

    /** Query enumeration: vague bonds are enumerated. */
    public static final int ENUMERATE_VAGUE_BONDS = 0x4;

    /** Query enumeration: tautomers are enumerated. */
    public static final int ENUMERATE_TAUTOMERS = 0x8;

    /** Query enumeration: queries are optimised (substructure search only). */
    public static final int ENUMERATE_OPTIMIZED = 0x4000;

    /** The enumeration used for the query structures stored in tables. */
    public static final int DEFAULT_ENUMERATION = ENUMERATE_ATOM_LISTS | ENUMERATE_BOND_LISTS;

    /**
     * No instances; the class holds only constants and static helpers.
     */
    private SearchUtil() {
    }

    /**
     * Maps the atoms of a reaction. The molecule model keeps the atom maps given with the
     * reaction; structures that are not reactions are left as they are.
     *
     * @param mol the structure
     * @param executor the executor of the mapping
     */
    public static void calculateReactionMapping(Molecule mol, ExecutorService executor) {
        // The atom maps read with the reaction are its mapping.
    }

    /**
     * @param query the query structure
     * @throws IllegalArgumentException if it is null
     */
    public static void checkNotNullQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("The query structure is null.");
        }
    }

    /**
     * The query features to enumerate before searching.
     *
     * @param exactQueryAtomMatching true if query atoms match only the same query atoms
     * @param exactBondMatching true if bonds match only the same bond type
     * @param tautomersEnumerated true if tautomers of the query are enumerated
     * @param vagueBondLevel the vague bond level
     * @param optimizeQueries true if queries are optimised
     * @return the enumeration flags ({@code ENUMERATE_*})
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
            boolean tautomersEnumerated, int vagueBondLevel, boolean optimizeQueries) {
        // Example: no exact atom or bond matching, vague bond level 2, no tautomers, no optimising
        // gives 0x1 | 0x2 | 0x4 = 0x7. That first case with level 0 gives DEFAULT_ENUMERATION,
        // 0x3.
        int flags = 0;
        if (!exactQueryAtomMatching) {
            flags |= ENUMERATE_ATOM_LISTS;
        }
        if (!exactBondMatching) {
            flags |= ENUMERATE_BOND_LISTS;
            // Vague bonds are only enumerated together with bond lists. Exact bond matching drops
            // both flags, whatever the level.
            if (vagueBondLevel > 0) {
                flags |= ENUMERATE_VAGUE_BONDS;
            }
        }
        if (tautomersEnumerated) {
            flags |= ENUMERATE_TAUTOMERS;
        }
        if (optimizeQueries) {
            flags |= ENUMERATE_OPTIMIZED;
        }
        return flags;
    }

    /**
     * @param hitCount the number of hits of a target
     * @param queryIndex the index of the query, or -1 if there is one query only
     * @return the header line of the hits of a target
     */
    public static String getHitReportHeader(int hitCount, int queryIndex) {
        // Query and hit numbers are shown from 1. Example: queryIndex 2 with 5 hits gives "query
        // 3: hits: 5", and queryIndex -1 gives "hits: 5".
        return (queryIndex >= 0 ? "query " + (queryIndex + 1) + ": " : "") + "hits: " + hitCount;
    }

    /**
     * Writes a hit: its number (from 1) and, for each query atom, the matched target atom
     * numbers (from 1): one number, several in parentheses for a group, E for the empty set.
     *
     * @param sb the buffer
     * @param hit the hit
     * @param index the index of the hit
     */
    public static void printSearchHit(StringBuilder sb, SearchHit hit, int index) {
        // Example: index 0 with groups {{4}, {-1}, {2, 7}} writes "1: [5, E, (3,8)]".
        sb.append(index + 1).append(": [");
        int[][] groups = hit.getGroupHit();
        for (int i = 0; i < groups.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            int[] g = groups[i];
            // A null group, an empty group and a single negative index all mean the query atom
            // matched nothing.
            if (g == null || g.length == 0 || (g.length == 1 && g[0] < 0)) {
                sb.append('E');
            } else if (g.length == 1) {
                sb.append(g[0] + 1);
            } else {
                sb.append('(');
                for (int k = 0; k < g.length; k++) {
                    sb.append(k > 0 ? "," : "").append(g[k] + 1);
                }
                sb.append(')');
            }
        }
        sb.append(']');
    }

    /**
     * The part of a query that every hit must contain: the query without its R-atoms and other
     * pseudo atoms, which may stand for nothing.
     *
     * @param query the query
     * @return the query itself if it has no such atoms, otherwise a reduced copy
     */
    public static Molecule getMustFragment(Molecule query) {
        List<IAtom> optional = new ArrayList<>();
        // The original is scanned first, so a query without pseudo atoms is returned without being
        // cloned.
        for (IAtom a : query.getContainer().atoms()) {
            if (a instanceof IPseudoAtom) {
                optional.add(a);
            }
        }
        if (optional.isEmpty()) {
            return query;
        }
        Molecule copy = query.clone();
        IAtomContainer c = copy.getContainer();
        List<IAtom> remove = new ArrayList<>();
        // Atoms are collected first and removed afterwards, so the container is not changed while
        // its atoms are being iterated.
        for (IAtom a : c.atoms()) {
            if (a instanceof IPseudoAtom) {
                remove.add(a);
            }
        }
        for (IAtom a : remove) {
            c.removeAtom(a);
        }
        return new Molecule(c);
    }

    /**
     * @param query the query
     * @return true if it has an undefined R-atom (an R-atom without R-group number)
     */
    public static boolean hasUndefinedRAtom(Molecule query) {
        for (IAtom a : query.getContainer().atoms()) {
            // Pseudo atoms that are also query atoms are not R-atoms here and are skipped.
            if (a instanceof IPseudoAtom && !(a instanceof IQueryAtom)) {
                String label = ((IPseudoAtom) a).getLabel();
                // A missing label counts as undefined, like a bare "R" or "R#".
                if (label == null || label.equals("R") || label.equals("R#")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param query the query
     * @return true if it is null or has no atoms
     */
    public static boolean isEmptyQuery(Molecule query) {
        return query == null || query.getAtomCount() == 0;
    }

    /**
     * Tells whether a query given as text is read as SMARTS (a pattern) rather than SMILES (a
     * structure). Similarity, duplicate, superstructure and tautomer search and the search of
     * query tables compare structures, so their queries are SMILES.
     *
     * @param options the search options
     * @param isQueryCollection true if the targets are query structures
     * @return true for SMARTS
     */
    public static boolean isSmartsQuery(SearchOptions options, boolean isQueryCollection) {
        int type = options.getSearchType();
        // Any nonzero tautomer search setting also makes the text be read as SMILES.
        return !isQueryCollection && type != SearchConstants.SIMILARITY
                && type != SearchConstants.DUPLICATE && type != SearchConstants.SUPERSTRUCTURE
                && options.getTautomerSearch() == 0;
    }
}
