package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.ScreenerCache;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the best place in class hierarchy to differentiate storage specific
 * issues. For example:
 *    &bull; a close method would be eligible for closing the table associated
 *      with the screener, regarding case when the sceerner works with a
 *      DB table. This way screener classes have better dedicated clearence.
 *    &bull; adding constructor/data to molInRecord (data connected with record,
 *      like from XKeys) to ScreenerCache.acceptAllScreenCandidates interface
 *      would be more dependable.
 */
public abstract class ScreenerBase<T> implements ScreenerCache<T> {

    private static final Logger logger = Logger.getLogger(ScreenerBase.class.getName());

    private final int initialCapacity;
    private final StructureCollectionType collectionType;
    private final String collectionName;
    private int fpColumnCount;

    /**
     * Base for storage-specific screeners: it holds collection identity and the fingerprint column
     * count, and implements the accept-all path.
     */
    protected ScreenerBase(StructureCollectionType collectionType,
            String collectionName, int initialCapacity) {
        this.collectionType = collectionType;
        this.collectionName = collectionName;
        this.initialCapacity = initialCapacity;
    }

    protected int getInitialCapacity() {
        return initialCapacity;
    }

    @Override
    public void setFpColumnCount(int fpColumnCount) {
        this.fpColumnCount = fpColumnCount;
    }

    protected int getFpColumnCount() {
        return fpColumnCount;
    }

    //not optimal regarding than screening data is always going together with record but note that this is about ScreenedQueueHandler
    @Override
    public void acceptAllScreenCandidates(ScreenedQueueHandler sqh, 
                                          CloseableExIterator<SearchContext, PersistenceException> screenContexts
                                            ) throws InterruptedException, PersistenceException {
        if(logger.isLoggable(Level.FINE)){
            logger.fine("Cache "+ getName()+" screening accepts all candidates ...");
        }
        try {
            // Stops early once the queue handler is aborted or closed. The iterator and queue are
            // closed in every case, and closing the queue poisons the consumer threads.
            while (sqh.isActive() && screenContexts.hasNext()) {
                sqh.put(screenContexts.next());  //screening output
            }
        } finally {
            screenContexts.close();
            sqh.close();  // will poison the threads in the pool
        }
        if(logger.isLoggable(Level.FINE)){
            logger.fine("Cache "+ getName()+" all candidates accepted");
        }
    }

    /**
     * This implementation provides a null return value. Subclasses supporting
     * shb screening may override this method.
     */
    @Override
    public CompositeScreenHandlerBytes getScreenHandler() {
        return null;
    }

    @Override
    public void putScreenedToQueue(Molecule query, JChemSearchOptions searchOptions,
                                   ScreenedQueueHandler queueHandler,
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator) throws DatabaseSearchException, PersistenceException, InterruptedException {
        putScreenedToQueue0(query, searchOptions, queueHandler, contexts, comparator);
    }

    protected abstract void putScreenedToQueue0(Molecule query, JChemSearchOptions searchOptions,
                                                ScreenedQueueHandler queueHandler,
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator) throws DatabaseSearchException, PersistenceException, InterruptedException;

    protected StructureCollectionType getCollectionType() throws PersistenceException {
        return collectionType;
    }

    protected String getName() {
        return collectionName;
    }

    /**
     * Returns whether the Screener can provide resources that can be used in
     * SHB screening. In successive classes the method is over
     * written.
     */
    protected boolean isScreenHandlerUseable(JChemSearchOptions searchOptions) throws PersistenceException {

        // Screen-handler screening is limited to search types 2, 1 and 7, on collection types that
        // carry SHB data.
        List<Integer> allowedSearchTypes = List.of(
                Integer.valueOf(2),
                Integer.valueOf(1),
                Integer.valueOf(7));

        // Type 7 with tautomer search mode 1 or 3 is excluded before the type check.
        if ((searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3)
                && searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT) {
            return false;
        }

        return StructureRecordMaker.TABLE_TYPES_WITH_SHB.contains(getCollectionType())
                && allowedSearchTypes.contains(searchOptions.getSearchType());

    }

    /**
     * Returns whether the Screener must use atomstat MDB search screen for
     * Markush query.
     */
    protected boolean isAtomstatUsedForMarkushScreening(JChemSearchOptions searchOptions) {
        boolean useAtomstat = searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);
        return useAtomstat;
    }

    /**
     * Returns whether the Screener must use fingerprint MDB search screen for
     * Markush query.
     */
    protected boolean isFingerprintUsedForMarkushScreening(JChemSearchOptions searchOptions) {
        // Fingerprint screening for Markush queries needs both the broad and the narrow homology
        // translation to be NONE, and the FINGERPRINT screening type to be enabled.
        boolean useFingerprints = (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE);
        useFingerprints = useFingerprints && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE;
        useFingerprints &= searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        return useFingerprints;
    }
    
    @Override
    public void stop(){}
    
    /**
     * True only when the query has at most one fragment, counted with getFragCount(1).
     */
    public static boolean isEffective(Molecule queryMol){
        return queryMol.getFragCount(1) <= 1;
    }
}
