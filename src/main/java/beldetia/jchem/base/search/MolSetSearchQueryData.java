/*
 * Holds one search query in one of three forms: a molecule, a string parsed into a molecule, or a
 * raw fingerprint. The two molecule constructors keep the given or parsed molecule as
 * originalQuery and hand out a clone as queryMol, so later changes to queryMol leave the original
 * intact. Emptiness, the CXSMARTS text, the Markush flag and hash-code screening are computed on
 * first request and cached in nullable fields. The fingerprint constructor fixes emptiness and
 * leaves the molecule fields null, so its derived flags short-circuit on queryAsFingerPrint.
 */
package beldetia.jchem.base.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

public class MolSetSearchQueryData {

    private enum QUERY_MODE { QM_DEFAULT, QM_ALWAYS_SMILES, QM_ALWAYS_SMARTS};
    /**
     * With the mode fixed at QM_DEFAULT, SearchUtil.isSmartsQuery always decides whether a query
     * string is read as SMARTS.
     */
    private static final QUERY_MODE queryMode = QUERY_MODE.QM_DEFAULT;

    private final Molecule queryMol;
    private final Molecule originalQuery;
    private final String inputQueryString;
    private final boolean queryModeBoolean;
    private final boolean queryAsFingerPrint;
    private final int[] queryFp;
    private final StructureCollectionType collectionType;
    private final int searchType;


    /**
     * The boxed and String fields stay null until their first request, then hold the cached
     * result.
     */
    private Boolean emptyQuery;
    private String queryCxsmarts;
    private Boolean isMarkushQuery;
    private Boolean hashCodeScreeningForFull;

    public MolSetSearchQueryData(
            final Molecule originalQuery,
            final SearchOptions searchOptions,
            final StructureCollectionType collectionType) {

        this.originalQuery = originalQuery;
        // Cloning keeps originalQuery unchanged however queryMol is later altered during the
        // search.
        this.queryMol = originalQuery.clone();
        this.inputQueryString = null;
        this.queryModeBoolean = getQueryModeBoolean(
                queryMode,
                searchOptions,
                collectionType);
        this.queryAsFingerPrint = false;
        this.queryFp = null;
        this.collectionType = collectionType;
        this.searchType = searchOptions.getSearchType();
    }


    public MolSetSearchQueryData(
            final String inputQueryString,
            final SearchOptions searchOptions,
            final StructureCollectionType collectionType) throws MolFormatException {

        this.inputQueryString = inputQueryString;
        // The SMARTS flag must exist before parsing, because MolHandler uses it to choose how to
        // read the string.
        this.queryModeBoolean = getQueryModeBoolean(
                queryMode,
                searchOptions,
                collectionType);
        this.originalQuery = new MolHandler(inputQueryString, queryModeBoolean).getMolecule();
        this.queryMol = originalQuery.clone();
        this.queryAsFingerPrint = false;
        this.queryFp = null;
        this.collectionType = collectionType;
        this.searchType = searchOptions.getSearchType();
    }


    public MolSetSearchQueryData(final int[] queryFp)  {

        // Emptiness is set to false up front, so isEmptyQuery never calls calcEmptyQuery on the
        // null molecule. The collection type is null and the search type is -1 for this form.
        this.emptyQuery = false;
        this.originalQuery = null;
        this.queryMol = null;
        this.inputQueryString = null;
        this.queryModeBoolean = false;
        this.queryAsFingerPrint = true;
        this.queryFp = queryFp;
        this.collectionType = null;
        this.searchType = -1;
    }


    public Molecule getQueryMol() {
        return queryMol;
    }


    public boolean isEmptyQuery() {
        if (emptyQuery == null) {
            emptyQuery = calcEmptyQuery();
        }
        return emptyQuery;
    }

    private boolean calcEmptyQuery() {
        return SearchUtil.isEmptyQuery(queryMol);
    }


    public String getQueryCxsmarts() {
        if (queryCxsmarts == null) {
            queryCxsmarts = calcQueryCxSmarts();
        }
        return queryCxsmarts;
    }

    /**
     * Both placeholder texts are cached like a real export, so a failed export is never retried.
     */
    private String calcQueryCxSmarts() {
        try {
            if (isEmptyQuery()) {
                return "<Empty query>";
            }
            return MolExporter.exportToFormat(queryMol, "cxsmarts");
        } catch (final Exception e) {
            return "<Cannot display query in CXSMARTS format>";
        }
    }

    /**
     * Getter of the original query structure.
     * The structure is unchanged since the creation of the query.
     *
     * @return Molecule The search query molecule without any modifications
     */
    public Molecule getOriginalQuery() {
        return originalQuery;
    }


    private boolean getQueryModeBoolean(final QUERY_MODE queryMode,
            final SearchOptions searchOptions,
            final StructureCollectionType collectionType) {
        if (queryMode == QUERY_MODE.QM_DEFAULT) {
            // Dereferences collectionType, so this path depends on the molecule constructors
            // having received a collection type.
            return SearchUtil.isSmartsQuery(searchOptions, collectionType.isQuery());
        } else if (queryMode == QUERY_MODE.QM_ALWAYS_SMILES) {
            return false;
        } else if (queryMode == QUERY_MODE.QM_ALWAYS_SMARTS) {
            return true;
        }
        return false;
    }


    public boolean isMarkushQuery() {
        if (isMarkushQuery == null) {
            isMarkushQuery = calcMarkushQuery();
        }
        return isMarkushQuery;
    }

    /**
     * A fingerprint query is never Markush, and neither is an empty query; only a non-empty
     * molecule is passed to Supergraph.isMarkushMolecule.
     */
    private boolean calcMarkushQuery() {
        if (queryAsFingerPrint) {
            return false;
        }
        return !isEmptyQuery() &&
                Supergraph.isMarkushMolecule(queryMol);
    }

    public boolean isQueryAsFingerPrint() {
        return queryAsFingerPrint;
    }

    public String getInputQueryString() {
        return inputQueryString;
    }

    public boolean isQueryModeBoolean() {
        return queryModeBoolean;
    }

    public int[] getQueryFp() {
        return queryFp;
    }

    public boolean isHashCodeScreeningForFull() {
        if (hashCodeScreeningForFull == null) {
            hashCodeScreeningForFull = calcHashCodeScreeningForFull();
        }
        return hashCodeScreeningForFull;
    }

    private boolean calcHashCodeScreeningForFull() {
        if (queryAsFingerPrint) {
            return false;
        }
        // Hash-code screening applies only to full searches on non-Markush-library collections,
        // and only when MolSetSearch.hashCodeApplicable accepts the cloned query molecule.
        return (collectionType != StructureCollectionType.MARKUSH_LIBRARIES &&
                searchType == SearchConstants.FULL &&
                MolSetSearch.hashCodeApplicable(getQueryMol()));
    }

}
