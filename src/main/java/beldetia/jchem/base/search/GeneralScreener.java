/*
 * Screens candidate structures in molecule and "any" tables before the exact search. Each target
 * must pass the fingerprint comparator and, when a composite screen handler is usable, a
 * descriptor check against the query. Matches go onto a queue handler until the targets run out or
 * the handler becomes inactive. An in-memory variant applies only the comparator to a ready list
 * of candidates. Markush tables are rejected with an exception.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.util.LoggingUtil;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the queueing of pre-screening results.
 *
 */
public class GeneralScreener extends ScreenerBase<GeneralScreener.StructureWithFlags> {

    private static final Logger logger = Logger.getLogger(
            GeneralScreener.class.getName());

    private int cfpColumnCount;

    public GeneralScreener(StructureCollectionType collectionType, String collectionName, int initialCapacity) {
        super(collectionType, collectionName, initialCapacity);
    }

    private CompositeScreenHandlerBytes createScreenHandlerBytes() {
        return new CompositeScreenHandlerBytes();
    }

    @Override
    public List<SearchContext> getIntersectionScreenedContexts(JChemSearchOptions searchOptions, List<SearchContext> candidates, final ScreenComparator<? super FullScreenDataDescriptor> comparator) throws PersistenceException {
        final int searchType = searchOptions.getSearchType();
        // only molecule or any tables with search types 2, 4 or 7 are screened here
        boolean isAllowed = (getCollectionType().isMolecule() || getCollectionType().isAny()) && (searchType == SearchConstants.SUBSTRUCTURE || searchType == SearchConstants.FULL
                || searchType == SearchConstants.FULL_FRAGMENT);
        if (!isAllowed) {
            return candidates;
        }

        final List<SearchContext> screened = new ArrayList<>();
        for (int i = 0, size = candidates.size(); i < size; i++) {
            final SearchContext targetContext = candidates.get(i);
            boolean match = comparator.check(targetContext.getTargetIndexEntry());
            if (match) {
                screened.add(targetContext);
            }
        }

        return screened;
    }

    /**
     * Handles other possible target types: not only binary.
     * @param shb
     * @param queryDescr The query descriptor bytes.
     * @param screenOptions The screen options that contains the parsed query.
     * @param targetDescr
     * @return A screen match if the descriptors doesn't exists, or if it exists and it is a screen match.
     */
    private boolean getHandlerMatch(final CompositeScreenHandlerBytes shb, final byte[] queryDescr, final ScreenOptions screenOptions, byte[] targetDescr) {
        // A target without a screen descriptor counts as a match, so such entries are never
        // dropped by the handler.
        return targetDescr == null || shb.accept(queryDescr, targetDescr, screenOptions);
    }

    @Override
    protected final void putScreenedToQueue0(Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler sqh,
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            final ScreenComparator<? super FullScreenDataDescriptor> comparator) throws DatabaseSearchException,
            PersistenceException, InterruptedException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Start screening structures");
        }
        try {
            // The exception still passes through the finally block, so the iterator and queue
            // handler are closed either way.
            if (getCollectionType().isMarkush()) {
                throw new DatabaseSearchException("Unable to handle markush tables with this cache implementation!");
            }
            int count = putScreenedToQueueStructure(query, searchOptions, sqh, contexts, comparator);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(count + " structures passed the screening process");
                logger.finer("Finished screening structures");
            }

        } finally {
            // Closes the iterator first, then the queue handler, on every exit path.
            contexts.close();
            sqh.close();
        }

    }

    /**
     * Returns the queue handler's screened count, not the number of targets processed; for
     * example, 1000 targets of which 40 pass give 40.
     */
    private int putScreenedToQueueStructure(Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler queueHandler,
            final CloseableExIterator<SearchContext, PersistenceException> contexts,
            final ScreenComparator<? super FullScreenDataDescriptor> comparator)
            throws PersistenceException, InterruptedException {

        boolean useHandler = isScreenHandlerUseable(searchOptions);
        // The handler is created only when the options allow it.
        final CompositeScreenHandlerBytes shb = useHandler ? createScreenHandlerBytes() : null;
        ScreenOptions screenOptions = null;
        byte[] queryDescr = null;

        if (useHandler) {
            try {
                screenOptions = new DefaultScreenOptions(searchOptions);
                // workaround: polymers are not handled, so the general representation is used
                Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(query);
                //build descriptor for query
                queryDescr = shb.generateQueryDescriptor(generalRepresentation, screenOptions);
                useHandler = true;
            } catch (Exception e) {
                // If the query descriptor cannot be built, descriptor checks are turned off and
                // the comparator alone decides.
                useHandler = false;
                if (logger.isLoggable(Level.FINER)) {
                    String screenName = (shb != null) ? shb.getClass().getCanonicalName() : "null";
                    logger.log(Level.FINER, "Descriptor generation failed for query structure (screen method: " + screenName + ")");
                }
            }
        }
        int i = 0;
        // Checked before each target, so screening ends as soon as the consumer deactivates the
        // handler, even with targets left.
        while (queueHandler.isActive()) {
            if (!contexts.hasNext()) {
                break;
            }
            final SearchContext ctx = contexts.next();
            MolIndexEntry tSdm = ctx.getTargetIndexEntry();

            // The fingerprint string is only built when finest logging is on.
            if (logger.isLoggable(Level.FINEST)) {
                String fp = tSdm.getFingerprint().toString();
                logger.finest(String.format("[%d]: fp=%s", i, fp));
            }
            boolean match = comparator.check(tSdm);
            // Only targets that pass the comparator reach the descriptor check.
            if (match && useHandler) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("[%d]: qeryDescr=%s, screenOptions=%s, tSdm.screenDescriptor=%s", i,
                            LoggingUtil.bytesToHex(queryDescr), screenOptions, LoggingUtil.bytesToHex(tSdm.getScreenDescriptor())));
                }

                match = getHandlerMatch(shb, queryDescr, screenOptions, tSdm.getScreenDescriptor());
            }
            if (match) {
                queueHandler.put(ctx);
            }
            // Counts processed targets for the log line only.
            i++;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Processed %d target index entries", i));
        }

        return queueHandler.getScreenedCount();
    }

    /**
     * The element type ScreenerBase is parameterised with for this screener.
     */
    public interface StructureWithFlags {

        String getStructures();

        StructureFlagSet getFlagSet();
    }
}
