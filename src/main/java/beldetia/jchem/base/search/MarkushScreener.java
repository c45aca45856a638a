/*
 * Screens Markush tables. When Markush screening is enabled and the search is not a similarity
 * search, a query Markush descriptor is built first. Each target then goes through the fingerprint
 * comparator and an atom-statistics descriptor check, as the options allow, and passing targets
 * are queued. Otherwise every candidate is accepted unscreened. The in-memory intersection step
 * passes candidates through untouched.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkushScreener extends ScreenerBase<byte[][]> {

    private static final Logger logger = Logger.getLogger(MarkushScreener.class.getName());

    /**
     * One parameter set per descriptor; only the first is used in the target loop.
     */
    private final MarkushDescriptorParameters[] markushDescriptorParameters;

    public MarkushScreener(StructureCollectionType collectionType, String collectionName, int initialCapacity, MarkushDescriptorParameters[] markushDescriptorParameters) {
        super(collectionType, collectionName, initialCapacity);
        this.markushDescriptorParameters = markushDescriptorParameters;
    }

    /**
     * Screens Markush structures, or accepts all candidates when Markush
     * screening is disabled or the search type is 3.
     *
     * @param query The query structure (actually used for markush searching)
     * @param searchOptions The options with which the search will be performed
     */
    @Override
    protected final void putScreenedToQueue0(Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler sqh,
            CloseableExIterator<SearchContext, PersistenceException> contexts, final ScreenComparator<? super FullScreenDataDescriptor> comparator)
            throws DatabaseSearchException, InterruptedException, PersistenceException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + getName() + " start screening Markush structures");
        }

        // Similarity searches and disabled Markush screening skip all checks.
        if (searchOptions.isMarkushScreeningEnabled() && searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            int count = putMarkushScreenedToQueue(query, searchOptions, sqh, contexts, comparator);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache " + getName() + " finished screening Markush structures");
                logger.finer("Cache " + getName() + " " + count + " structures passed the screening process");
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Markush screening disabled");
            }
            acceptAllScreenCandidates(sqh, contexts);
        }
    }

    @Override
    public List<SearchContext> getIntersectionScreenedContexts(JChemSearchOptions searchOptions, List<SearchContext> candidates, final ScreenComparator<? super FullScreenDataDescriptor> comparator) {
        return candidates;
    }

    /**
     * Does the fingerprint screening for table of markush structures.
     *
     * @param query query parameter to search with. This is used to generate the
     * query descriptor
     * @param searchOptions search options for this search
     */
    protected int putMarkushScreenedToQueue(Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler queueHandler, CloseableExIterator<SearchContext, PersistenceException> contexts, final ScreenComparator<? super FullScreenDataDescriptor> comparator)
            throws DatabaseSearchException, InterruptedException, PersistenceException {

        //generate query descriptors
        int descLength = getMarkushDescriptorParameters().length;
        final MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
        final MarkushDescriptor[] targetDescriptors = new MarkushDescriptor[descLength];

        // The target loop only reads index 0, and this assertion allows at most one parameter set.
        assert descLength < 2;

        // The index advances only after the query and target descriptors are both built; any
        // failure leaves the loop through the exception.
        for (int descIndex = 0; descIndex < descLength;) {
            try {
                queryDesc[descIndex] = createMarkushDescriptor(descIndex);
                MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);

                queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);
                //filter target descriptors
                targetDescriptors[descIndex] = createMarkushDescriptor(descIndex);
                descIndex++;
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in first phase of Markush screening: " + e.getMessage());
                }
                // On failure every candidate is first queued unscreened, and then the error is
                // raised.
                acceptAllScreenCandidates(queueHandler, contexts);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }
                throw new DatabaseSearchException(e);
            }
        }

        boolean useFingerprints = isFingerprintUsedForMarkushScreening(searchOptions);
        boolean useAtomstat = isAtomstatUsedForMarkushScreening(searchOptions);
        try {

            while (queueHandler.isActive()) {
                if (!contexts.hasNext()) {
                    break;
                }
                final SearchContext ctx = contexts.next();
                MolIndexEntry mie = ctx.getTargetIndexEntry();

                // Starts as a match, so when both checks are off every target is queued.
                boolean match = true;

                //check fingerprint match: compare 0/1 values
                if (useFingerprints) {
                    match = comparator.check(mie);
                }

                //apply atomstats screening
                if (match && useAtomstat) {
                    byte[] descriptor = mie.getMdData();

                    // A target without descriptor data keeps its fingerprint result.
                    if (match && descriptor != null) {
                        // A single target descriptor object is reloaded with each target's data
                        // before the comparison.
                        targetDescriptors[0].fromData(descriptor);
                        match = queryDesc[0].acceptTarget(targetDescriptors[0]);
                    }
                }
                if (match) {
                    queueHandler.put(ctx);
                }
            }

            // The count comes from the queue handler, so it reports only queued targets.
            return queueHandler.getScreenedCount();
        } finally {
            // Closes the iterator and handler even if a check throws.
            contexts.close();
            queueHandler.close();
        }
    }

    /**
     * give a ready markush descriptror object for the given descriptorindex
     * @param descIndex the index for descriptor retrival
     */
    protected MarkushDescriptor createMarkushDescriptor(int descIndex) {
        return new MarkushDescriptor(markushDescriptorParameters[descIndex]);
    }

    protected MarkushDescriptorParameters[] getMarkushDescriptorParameters() {
        return markushDescriptorParameters;
    }

}
