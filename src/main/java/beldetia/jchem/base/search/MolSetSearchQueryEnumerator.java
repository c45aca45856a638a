/*
 * Expands one query molecule into a list of enumerated query molecules and caches that list on
 * first use. The first call to isEnumeratedSearch, getQueryEnumerates or getEnumerationCount runs
 * the calculation. It skips enumeration for empty queries, for similarity and superstructure
 * searches, and for exact matching or generic tautomer search. Otherwise it builds a feature
 * bitmask, tags the query with an aromatization-method property, runs a SearchEnumerator, and
 * standardizes each enumerate and rewrites its NONAROMATIC bonds. It clears the property again in
 * every case. An empty list means the query itself is searched.
 */
package beldetia.jchem.base.search;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.AromatizationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * The purpose of this class is to enumerate search queries for the structure search.
 * The search query is a single molecule which can give a number of enumerates.
 * The enumeration can produce many enumerates, so it is calculated only once.
 */
public class MolSetSearchQueryEnumerator {

    private static final Log LOG = LogFactory.getLog(MolSetSearchQueryEnumerator.class);

    private final JChemSearchOptions searchOptions;
    private final boolean emptyQuery;
    private final Molecule queryMol;
    private final boolean isGenericTautomerSearch;
    private final boolean isMarkushTable;
    private final QueryTargetStandardizer qtStandardizer;

    /**
     * Null until the first calculation. An empty result is cached like any other, so the
     * calculation runs at most once per instance.
     */
    private List<Molecule> queryEnumerates;


    public MolSetSearchQueryEnumerator(final JChemSearchOptions searchOptions,
            final boolean emptyQuery,
            final Molecule queryMol,
            final boolean isGenericTautomerSearch,
            final boolean isMarkushTable,
            final QueryTargetStandardizer qtStandardizer) {
        this.searchOptions = searchOptions;
        this.emptyQuery = emptyQuery;
        this.queryMol = queryMol;
        this.isGenericTautomerSearch = isGenericTautomerSearch;
        this.isMarkushTable = isMarkushTable;
        this.qtStandardizer = qtStandardizer;
    }


    /**
     * Returns all enumerates of the search query.
     * (if isEnumeratedSearch returns true).
     * In other cases it is better not to use this method and use the query itself.
     *
     * @param timeRelated
     * @return List<Molecule> Enumerates of the query
     * @throws DatabaseSearchException
     * @throws PersistenceException
     */
    public List<Molecule> getQueryEnumerates(final MolSetSearchTimeRelated timeRelated) throws DatabaseSearchException, PersistenceException  {
        // The assertion runs only with assertions enabled; initEnumerates below computes the list
        // in either case.
        assert isEnumeratedSearch(timeRelated);
        initEnumerates(timeRelated);
        return queryEnumerates;
    }


    /**
     * Query structure is enumerated if this method returns true.
     *
     * @param timeRelated
     * @return boolean
     * @throws DatabaseSearchException
     * @throws PersistenceException
     */
    public boolean isEnumeratedSearch(final MolSetSearchTimeRelated timeRelated) throws DatabaseSearchException, PersistenceException {
        initEnumerates(timeRelated);
        // Counts as enumerated when there are two or more enumerates, or exactly one that is a
        // different object from queryMol; a single-element list holding queryMol itself does not
        // count.
        return (queryEnumerates.size() > 1 || (queryEnumerates.size() == 1 && queryMol != queryEnumerates.get(0)));
    }

    /**
     * Calculates the query enumeration.
     *
     * @param timeRelated
     * @return List<Molecule> The list of enumerates or an empty list when it is not enumerated
     */
    private List<Molecule> calculateEnumerates(final MolSetSearchTimeRelated timeRelated) throws DatabaseSearchException, PersistenceException {

        if (emptyQuery) {
            return Collections.emptyList();
        }
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY || searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            // No enumeration for search types 3 and 6
            return Collections.emptyList();
        }

        // Each of these settings switches enumeration off, so the method returns before the query
        // molecule is touched.
        if (isGenericTautomerSearch || searchOptions.isExactQueryAtomMatching() || searchOptions.isExactBondMatching()) {
            return Collections.emptyList();
        }

        final int enumeratedFeatures = initEnumeratedSearch();

        try {
            // The property is set only if absent, but the finally block removes it in every case,
            // including when it was already present before this call.
            cacheAromatizationMethod(queryMol);
            final boolean isOrigNeeded = isOrigNeeded();
            final SearchEnumerator searchEnumerator = new SearchEnumerator(enumeratedFeatures, queryMol, true, isOrigNeeded,
                    isMarkushTable);
            return generateEnumerates(searchEnumerator, timeRelated);
        } finally {
            removeAromatizationMethod(queryMol);
        }

    }



    /**
     * True only when the vague bond level is at least 2 and sp hybridization is checked; the
     * enumerator then supplies an original molecule for each enumerate, which standardizeNonEnum
     * also standardizes.
     */
    private boolean isOrigNeeded() {
        return searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb();
    }

    public static void removeAromatizationMethod(final Molecule mol) {
        mol.setPropertyObject("AROMATIZATION_METHOD", null);
    }

    private void cacheAromatizationMethod(final Molecule mol) {
        if (mol == null || mol.getPropertyObject("AROMATIZATION_METHOD") != null) {
            return;
        }
        setAromatizationMethod(mol, searchOptions, qtStandardizer.getAromatizationMethod());
    }

    /**
     * Stores GENERAL's code unless options are given, the molecule is not Markush, tautomer search
     * is neither 1 nor 3, and the method is not NONE. For example, with tautomer search 1 the
     * GENERAL code is stored whatever method was passed.
     */
    public static void setAromatizationMethod(final Molecule mol,
            final SearchOptions searchOptions,
            final AromatizationMethod aromatizationMethod) {
        int aromMethCode = AromatizationMethod.GENERAL.getCode();
        if (searchOptions != null && !Supergraph.isMarkushMolecule(mol) &&
                searchOptions.getTautomerSearch() != 1 &&
                searchOptions.getTautomerSearch() != 3 &&
                aromatizationMethod != AromatizationMethod.NONE) {
            aromMethCode = aromatizationMethod.getCode();
        }
        mol.setPropertyObject("AROMATIZATION_METHOD", aromMethCode);
    }


    private int initEnumeratedSearch() throws DatabaseSearchException, PersistenceException {
        int enumeratedFeatures;
        final boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        final boolean exactBondMatching = searchOptions.isExactBondMatching();
        // The mask combines the exact-matching flags, tautomer enumeration, vague bond level and
        // query optimization as SearchUtil encodes them.
        enumeratedFeatures = SearchUtil.getEnumerationOption(exactQueryAtomMatching, exactBondMatching,
                areTautomersEnumerated(),
                searchOptions.getVagueBondLevel(),
                searchOptions.isOptimizeQueries());


        if (searchOptions.getSearchType() != SearchConstants.SUBSTRUCTURE) {
            // the 0x4000 enumeration option is kept only for search type 2
            enumeratedFeatures &= ~0x4000;
        }
        return enumeratedFeatures;
    }



    private List<Molecule> generateEnumerates(SearchEnumerator searchEnumerator, final MolSetSearchTimeRelated timeRelated)
            throws PersistenceException, DatabaseSearchException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("After prep. of enumerator: " + timeRelated.getElapsedSearchTime());
        }
        final List<Molecule> enumerates = new ArrayList<>();
        try {
            // Each enumerate is standardized before its bonds are rewritten and its cached info
            // cleared, and only then added to the list.
            while (searchEnumerator.hasMoreElements()) {
                final EnumeratedMol enumerate = searchEnumerator.nextResult();
                try {
                    standardizeQuery(enumerate);
                } catch (final SearchException e) {
                    // Standardization failures surface as DatabaseSearchException.
                    throw new DatabaseSearchException(e);
                }
                final Molecule enumMol = enumerate.getMol();
                removeQueryBonds(enumMol);
                enumMol.clearCachedInfo(0);
                enumerates.add(enumMol);
            }
        } catch (final IllegalArgumentException e) {
            // An IllegalArgumentException raised anywhere in the loop, including inside the
            // enumerator, ends the enumeration as an unsupported query.
            throw new UnsupportedQueryException("Error during enumeration of the query structure", e);
        }
        searchEnumerator = null;
        return enumerates;
    }

    /**
     * True for tautomer search modes 1 and 3 unless generic tautomer search is on; inside
     * calculateEnumerates that case has already returned, so there only the mode decides.
     */
    public boolean areTautomersEnumerated() {
        return (searchOptions.getTautomerSearch() == 1 ||
                searchOptions.getTautomerSearch() == 3) &&
                !isGenericTautomerSearch;
    }


    // Replaces bonds having the "NONAROMATIC" query string with plain bonds
    private void removeQueryBonds (final Molecule query) {
        // Walking backwards means removing bond i does not shift any bond still to be visited, and
        // re-added bonds are appended at the end, beyond the part of the list still to be scanned.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond mb = query.getBond(i);
            final String qs = mb.getQuerystr();
            if ("NONAROMATIC".equals(qs)) {
                // The replacement keeps the same atoms and flags but carries no query string.
                mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                query.removeBond(i);
                query.add(mb);
            }
        }
    }


    private void standardizeQuery(final EnumeratedMol enumResult) throws SearchException, PersistenceException {
        qtStandardizer.standardizeQuery(enumResult.getMol());
        standardizeNonEnum(enumResult);
    }



    private void standardizeNonEnum(final EnumeratedMol enumResult) throws SearchException {
        // The original molecule is present only when the enumerator was asked for it, which
        // isOrigNeeded controls.
        if (enumResult.getOrigMol() != null) {
            final Molecule nonEnum = enumResult.getOrigMol();
            qtStandardizer.standardizeQuery(nonEnum);
        }
    }


    /**
     * Returns the number of enumerates of the query structure.
     *
     * @param timeRelated
     * @return int Number of enumerates, or 1 if the query is not enumerated.
     * @throws DatabaseSearchException
     * @throws PersistenceException
     */
    public int getEnumerationCount(final MolSetSearchTimeRelated timeRelated) throws DatabaseSearchException, PersistenceException {
        initEnumerates(timeRelated);
        final int enumCount = queryEnumerates.size();
        // An empty list yields 1, because the unenumerated query is then searched as a single
        // structure; for example, a similarity search reports 1.
        return enumCount > 0 ? enumCount : 1;
    }


    // Calculates the enumerates on first use only
    private void initEnumerates(final MolSetSearchTimeRelated timeRelated) throws DatabaseSearchException, PersistenceException {
        if (queryEnumerates == null) {
            queryEnumerates = calculateEnumerates(timeRelated);
        }
    }

}
