/*
 * Prepares, once, the data a structure search derives from its options, the target metadata and
 * the query, so it can serve several searches. The constructor copies the query molecule and its
 * emptiness, and decides whether the target is a Markush library. It then builds the fingerprint,
 * tautomer, standardizer, behaviour, enumerator and options containers in a fixed order, because
 * the enumerator reads values from the tautomer and standardizer containers through this object's
 * getters. Callers reuse an instance until isObsolete reports that the options, metadata or query
 * have changed. Every other public method only delegates to one of the containers.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

/**
 *
 * The purpose of the object is to hold information for the structure search
 * so that it has to be set up only once.
 * Therefore, it can be used for searching multiple times.
 * However the validity of data is limited to the parameters under which
 * the instance was constructed. If the instance is not valid for a new structure search
 * then its {@link #isObsolete(JChemSearchOptions, TargetCollectionMetaData, MolSetSearchQueryData)}
 * method returns true and a new instance can be created. Otherwise there is no need for a new instance.
 */
public class MolSetSearchInitializedData {

    private final JChemSearchOptions searchOptions;
    private final TargetCollectionMetaData targetCollectionMetaData;

    private final Molecule queryMol;
    private final boolean emptyQuery;
    private final boolean markushTable;


    private final FingerprintDataContainer fingerprintData;
    private final TautomerDataContainer tautomerSearchData;
    private final QueryTargetStandardizerDataContainer queryTargetStandardizerData;
    private final SearchBehaviourDataContainer searchBehaviourData;
    private final MolSetSearchQueryEnumerator queryEnumerator;
    private final SearchOptionsDataContainer searchOptionsData;


    public MolSetSearchInitializedData(
            final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData targetCollectionMetaData,
            final MolSetSearchQueryData queryData) {

        this.searchOptions = searchOptions;
        this.targetCollectionMetaData = targetCollectionMetaData;

        this.queryMol = queryData.getQueryMol();
        this.emptyQuery = queryData.isEmptyQuery();
        // True only for collections of type MARKUSH_LIBRARIES; the behaviour, enumerator and
        // options containers all receive this flag.
        this.markushTable = (targetCollectionMetaData.getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES);

        this.fingerprintData = new FingerprintDataContainer(targetCollectionMetaData);
        this.tautomerSearchData = new TautomerDataContainer(
                targetCollectionMetaData,
                searchOptions,
                queryMol);
        this.queryTargetStandardizerData = new QueryTargetStandardizerDataContainer(
                targetCollectionMetaData,
                searchOptions);
        this.searchBehaviourData = new SearchBehaviourDataContainer(
                searchOptions,
                targetCollectionMetaData,
                markushTable,
                emptyQuery);
        // isTautomerSearch() and getQueryTargetStandardizer() read tautomerSearchData and
        // queryTargetStandardizerData, so those two fields must be assigned before this line or
        // the calls would dereference null.
        this.queryEnumerator = new MolSetSearchQueryEnumerator(
                searchOptions,
                emptyQuery,
                queryMol,
                isTautomerSearch(),
                markushTable,
                getQueryTargetStandardizer());
        this.searchOptionsData = new SearchOptionsDataContainer(
                targetCollectionMetaData,
                searchOptions,
                markushTable,
                queryEnumerator);
    }

    /**
     * Checks whether the validity of the data of the instance is expired
     * compared to the parameters. Returns true if it is expired.
     */
    public boolean isObsolete(final JChemSearchOptions newSearchOptions,
            final TargetCollectionMetaData newTargetCollectionMetaData,
            final MolSetSearchQueryData newQueryData) {
        // The checks run from cheapest to most expensive; the emptiness test may trigger the lazy
        // emptiness calculation on the new query data.
        if (newQueryData.isEmptyQuery() != emptyQuery) {
            return true;
        }

        // Reference comparison: a different Molecule object makes the data obsolete even if it
        // describes the same structure.
        if (newQueryData.getQueryMol() != queryMol) {
            return true;
        }

        // The metadata is compared by identity too, so an equal but separately built metadata
        // object also forces a rebuild.
        if (newTargetCollectionMetaData != targetCollectionMetaData) {
            return true;
        }

        // Options are stored by reference, so when the same options object is passed back,
        // toList() trivially equals itself and only the dirty flag can reveal that it changed
        // since construction.
        if (!newSearchOptions.isDirty() &&
                newSearchOptions.toList().equals(searchOptions.toList())) {
            return false;
        } else {
            return true;
        }
    }

    public JChemSearchOptions getJchemSearchOptions() {
        return searchOptions;
    }

    public TargetCollectionMetaData getTargetCollectionMetaData() {
        return targetCollectionMetaData;
    }

    public boolean isMarkushTable() {
        return markushTable;
    }


    public CombinedFingerprintGenerator getCombinedFp() {

        // The fingerprint container receives the query-side standardizer and the stored options on
        // every call.
        return fingerprintData.getCombinedFp(getQueryTargetStandardizer().getQueryStandardizer(), searchOptions);
    }

    public int getFpCount() {
        return fingerprintData.getFpCount();
    }

    public int getCfpCount() {
        return fingerprintData.getCfpCount();
    }

    public int getStructuralFPCount() {
        return fingerprintData.getStructuralFPCount();
    }

    public ReactionFingerprint getReactionFingerprint() {
        return fingerprintData.getReactionFingerprint();
    }

    public boolean isTautomerSearch() {
        return tautomerSearchData.isTautomerSearch();
    }


    public QueryTargetStandardizer getQueryTargetStandardizer() {
        return queryTargetStandardizerData.getQueryTargetStandardizer();
    }

    public boolean isHaltOnError() {
        return searchBehaviourData.isHaltOnError();
    }

    public boolean isEveryTargetHit() {
        return searchBehaviourData.isEveryTargetHit();
    }

    public boolean isNoScreenReturnAll() {
        return searchBehaviourData.isNoScreenReturnAll();
    }

    public MolSetSearchQueryEnumerator getQueryEnumerator() {
        return queryEnumerator;
    }

    public boolean isFormulaSearchEnabled() {
        return searchOptionsData.isFormulaSearchEnabled();
    }

    public String getFormulaSearchQuery() {
        return searchOptionsData.getFormulaSearchQuery();
    }

    public int getFormulaSearchType() {
        return searchOptionsData.getFormulaSearchType();
    }

    public boolean getAbsStereoMode() {
        return searchOptionsData.getAbsStereoMode();
    }

    public MolSearchOptions getMolSearchOptions() {
        return searchOptionsData.getMolSearchOptions();
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerSearchData.getTautomerEqualityMode();
    }

}
