/*
 * Defines the screening stage. Given candidate search contexts, an implementation either filters
 * them with a screen comparator or passes all of them into a ScreenedQueueHandler, and it can be
 * stopped from another thread.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;

public interface Screener {

    /**
     * ScreenerBase returns null here, so callers must handle an absent handler.
     */
    public CompositeScreenHandlerBytes getScreenHandler();

    public List<SearchContext> getIntersectionScreenedContexts(JChemSearchOptions searchOptions,
            List<SearchContext> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator) throws PersistenceException;

    public void putScreenedToQueue(Molecule query, JChemSearchOptions searchOptions,
            ScreenedQueueHandler queueHandler,
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator) throws DatabaseSearchException, PersistenceException, InterruptedException;

    /**
     * In ScreenerBase this forwards contexts while the queue is active, then closes both the
     * iterator and the queue, which poisons the consumers.
     */
    public void acceptAllScreenCandidates(ScreenedQueueHandler queueHandler,
            CloseableExIterator<SearchContext, PersistenceException> contexts)
            throws InterruptedException, PersistenceException;

    void stop();
}
