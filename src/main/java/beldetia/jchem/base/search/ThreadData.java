/*
 * Holds the per-worker search state built from the shared initialized data: a standardizer of its
 * own, an optional formula search, a molecule search object, and the assembled filter line that
 * matches against a cloned query. Everything is built once in the constructor and exposed only
 * through getters. Construction fails with DatabaseSearchException when the filter line cannot be
 * assembled.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterLineAssembler;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.StandardizerTransformer;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadData {

    private static final Logger LOG = Logger.getLogger(ThreadData.class.getName());

    private final SearchFilter theFilter;
    private final FormulaSearch formulaSearch;

    private final BaseMolSearch molSearch;
    
    private final int threadId;

    private final TargetCollection targetCollection;

    private final MolSetSearchTimeRelated timeRelated;

    private final MolSetSearchInitializedData initializedData;

    private final QueryTargetStandardizer qtStandardizer;
    
    private final ConfigurationContext configContext;

    private final int threadCount;

    ThreadData(TargetCollection targetCollection, MolSetSearchTimeRelated timeRelated,
    		int threadId, MolSetSearchInitializedData initializedData, 
    		Molecule queryMol, ConfigurationContext configContext, int threadCount) throws DatabaseSearchException {
        this.targetCollection = targetCollection;
        this.threadId = threadId;
        this.timeRelated = timeRelated;
        this.initializedData = initializedData;
        this.threadCount = threadCount;
        // A new standardizer is created from the shared one for this instance; the transformer
        // below and the getter both use it.
        this.qtStandardizer = new QueryTargetStandardizer(initializedData.getQueryTargetStandardizer());
        // Formula search is set up only when it is enabled; otherwise the field stays null, and
        // callers of getFormulaSearch must allow for that.
        if (initializedData.isFormulaSearchEnabled()) {
            formulaSearch = new FormulaSearch();
            formulaSearch.setQuery(initializedData.getFormulaSearchQuery());
            formulaSearch.setSearchType(initializedData.getFormulaSearchType());
        } else {
            formulaSearch = null;
        }
        final SearchSettings searchSettings = new SearchSettings(initializedData.getMolSearchOptions());
        // in normal canonical mode this thread gets its own transformer built from the query standardizer
        if (initializedData.getMolSearchOptions().getTautomerEqualityMode() == TautomerEqualityMode.NORMAL_CANONICAL
                && qtStandardizer.getQueryStandardizer() != null) {
            searchSettings.setSubTransformer(
                new StandardizerTransformer(new Standardizer(qtStandardizer.getQueryStandardizer())));
        }

        // The molecule search takes the settings after the optional sub-transformer has been
        // attached.
        molSearch = new BaseMolSearch(searchSettings);
        
        // A missing query is replaced by an empty molecule, so cloning and filter assembly always
        // receive a molecule.
        if (queryMol == null) {
            queryMol = new Molecule();
        }
        // The clone gives this instance its own copy of the query, and the matcher and the filter
        // both use that copy.
        Molecule queryMolecule = queryMol.clone();
        final CachingStructureMatcher matcher = new CachingStructureMatcher(queryMolecule, 
        		molSearch, initializedData.isTautomerSearch());
        // Any failure during assembly is logged at SEVERE and rethrown as DatabaseSearchException,
        // so a constructed instance always holds an assembled filter.
        try {
            theFilter = FilterLineAssembler.assemble(targetCollection, initializedData.getJchemSearchOptions(),
                            queryMolecule, matcher, configContext, initializedData);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            throw new DatabaseSearchException("Invalid filter configuration", e);
        }
        this.configContext = configContext;
    }

	public TargetCollection getTargetCollection() {
		return targetCollection;
	}

	public BaseMolSearch getMolSearch() {
		return molSearch;
	}

	public int getThreadId() {
		return threadId;
	}

	public MolSetSearchTimeRelated getTimeRelated() {
		return timeRelated;
	}

	public MolSetSearchInitializedData getInitializedData() {
		return initializedData;
	}

	public QueryTargetStandardizer getQtStandardizer() {
		return qtStandardizer;
	}

	public SearchFilter getTheFilter() {
		return theFilter;
	}

	public FormulaSearch getFormulaSearch() {
		return formulaSearch;
	}

	public ConfigurationContext getConfigContext() {
		return configContext;
	}

	public int getThreadCount() {
		return threadCount;
	}    

}
