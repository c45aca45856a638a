/*
 * Wraps another TargetCollection and forwards most calls to it unchanged, but applies a
 * TargetCollectionFilter wherever records or ids are handed back: the all-data iterator, the id
 * iterator, search contexts, lookup by cd_id, and validity checks. Each filtered path first asks
 * the filter's rejectsAny(); when that is false, the delegate's results pass through untouched.
 * The iterators filter lazily, pulling from the delegate's iterator only as the caller steps, and
 * closing a wrapper closes the source it wraps.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Filters search results for a subclass of TargetCollection based on the
 * TargetCollectionFilter parameter passed in the constructor.
 * 
 * Calls methods in the TargetCollection subclass 
 * and filters according to the TargetCollectionFilter.
 * 
 */
public class FilteredTargetCollection implements TargetCollection {
  
  /**
   * Shared by every filtered method and by the inner iterators, which read it through the
   * enclosing instance.
   */
  private final TargetCollectionFilter targetCollectionFilter;
  /**
   * This delegate does the actual work.
   */
  private final TargetCollection delegate;

  public FilteredTargetCollection(TargetCollectionFilter targetCollectionFilter, TargetCollection delegate) {
    this.targetCollectionFilter = targetCollectionFilter;
    this.delegate = delegate;
  }
  
  @Override
  public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName) throws PersistenceException {
    // The wrapping iterator drops null entries and entries the filter rejects, one step at a time
    // as the caller iterates.
    return new FilteredDataWithIdIterator(delegate.getAllDataWithMd(descriptorName));
  }
  
  @Override
  public TargetCollectionMetaData getMetaData() {
    return delegate.getMetaData();
  }

  @Override
  @Deprecated
  public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
    return delegate.getOriginalStructureInBytes(id);
  }

  @Override
  public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush, boolean jmeSmilesOnly) throws PersistenceException {
    return delegate.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, jmeSmilesOnly);
  }

  @Override
  public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitue) throws PersistenceException {
    return delegate.createAutocalcCtValueFilter(indexesToSubstitue);
  }

  @Override
  public IndexLimits getIndexLimits() throws PersistenceException {
    return delegate.getIndexLimits();
  }

  private class FilteredHitIterator implements HitIterator {

    private final HitIterator source;
    /**
     * The stepping is done by this look-ahead iterator; the outer class only adapts it to the
     * int-based HitIterator methods.
     */
    private final LookAheadIterator<Integer> slave = new LookAheadIterator<Integer>(){

      @Override
      protected Integer lookAhead() throws PersistenceException {
        while(source.hasNext()) {
          int id = source.next();
          // The entry comes from the delegate rather than from this class's getIndexEntryOfCdId,
          // so the filter is applied only once, by the condition below.
          MolIndexEntry indexEntryOfCdId = delegate.getIndexEntryOfCdId(id);
          // An id whose entry is missing is kept, not dropped. For example, ids 3, 5, 7 where 5's
          // entry is rejected and 7 has no entry yield 3 and then 7.
          if (
                  ! targetCollectionFilter.rejectsAny() 
                  || indexEntryOfCdId==null 
                  || targetCollectionFilter.isMolIndexEntryAccepted(indexEntryOfCdId)
             ) {
            return id;
          }
        }
        return setExhausted();
      }

      @Override
      public void close() throws PersistenceException {
        source.close();
      }
    };

    FilteredHitIterator(HitIterator source) {
      this.source = source;
    }

    @Override
    public int next() throws PersistenceException {
      return slave.next();
    }

    @Override
    public boolean hasNext() throws PersistenceException {
      return slave.hasNext();
    }
    @Override
    public void close() throws PersistenceException {
      slave.close();
    }
    
  }

  @Override
  public HitIterator getAllIDs() throws PersistenceException {
    return new FilteredHitIterator(delegate.getAllIDs());
  }

  @Override
  public int[] getSimilarityDescriptor(int index) throws PersistenceException {
    return delegate.getSimilarityDescriptor(index);
  }

  private class FilteredDataWithIdIterator extends LookAheadIterator<MolIndexEntry> {

    CloseableExIterator<MolIndexEntry, PersistenceException> source;

    FilteredDataWithIdIterator(CloseableExIterator<MolIndexEntry, PersistenceException> source) {
      this.source = source;
    }

    @Override
    public void close() throws PersistenceException {
      source.close();
    }

    @Override
    protected MolIndexEntry lookAhead() throws Exception {
      while(source.hasNext()) {
        MolIndexEntry item = source.next();
        // Null entries are skipped even when the filter rejects nothing, unlike the id iterator,
        // which keeps ids that have no entry.
        if ( item==null ) {
          continue;
        }
        if (
                    !targetCollectionFilter.rejectsAny() 
                    || targetCollectionFilter.isMolIndexEntryAccepted(item)
        ) {
          return item;
        }
      }
      return setExhausted();
    }

  }

  @Override
  public String toString() {
    return delegate.toString();
  }

  @Override
  public MolIndexEntry getIndexEntry(int idx) throws PersistenceException {
    return delegate.getIndexEntry(idx);
  }

  @Override
  public MolIndexEntry getIndexEntry(int idx, String descriptorName) throws PersistenceException {
    return delegate.getIndexEntry(idx, descriptorName);
  }

  @Override
  public CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(ConfigurationContext inputContext) throws PersistenceException {
    // The extra wrapping layer is added only when the filter can reject something; otherwise the
    // delegate's iterator is returned as is.
    if ( targetCollectionFilter.rejectsAny() ) {
      return new FilteredSearchContextIterator(
              delegate.createSearchContexts(inputContext),
              targetCollectionFilter
      );
    } else {
      return delegate.createSearchContexts(inputContext);
    }
  }

  @Override
  public byte[] getExtraInformation(int id) throws PersistenceException {
    return delegate.getExtraInformation(id);
  }

  @Override
  public MolIndexEntry getIndexEntryOfCdId(int id) throws PersistenceException {
    MolIndexEntry indexEntryOfCdId = delegate.getIndexEntryOfCdId(id);
    // Returns null both when the delegate has no entry and when the filter rejects it, so callers
    // cannot tell the two cases apart.
    if (
            targetCollectionFilter.rejectsAny() 
            && 
            (indexEntryOfCdId == null || !targetCollectionFilter.isMolIndexEntryAccepted(indexEntryOfCdId))
       ) {
      return null;
    } else {
      return indexEntryOfCdId;
    }
  }

  @Override
  public boolean isValid(int idx) throws PersistenceException {
    // The filter is checked before the delegate, so a rejected index is invalid whatever the
    // delegate would say.
    if ( 
            targetCollectionFilter.rejectsAny() 
            && 
            ! targetCollectionFilter.isMolIndexEntryAccepted( delegate.getIndexEntry(idx) )
      )  {
      return false;
    }
    return delegate.isValid(idx);
  }

  @Override
  public Lock getWriteLock() {
    return delegate.getWriteLock();
  }

  @Override
  public Lock getReadLock() {
    return delegate.getReadLock();
  }
  
  /**
   * Static, so it receives the filter explicitly. It buffers at most one accepted context in
   * nextElement between hasNext and next.
   */
  private static class FilteredSearchContextIterator implements CloseableExIterator<SearchContext, PersistenceException>  {
    
    private final CloseableExIterator<SearchContext, PersistenceException> delegate;
    private final TargetCollectionFilter targetCollectionFilter;
    
    private SearchContext nextElement;

    FilteredSearchContextIterator(CloseableExIterator<SearchContext, PersistenceException> delegate, TargetCollectionFilter targetCollectionFilter) {
      this.delegate = delegate;
      this.targetCollectionFilter = targetCollectionFilter;
    }
    
    @Override
    public void close() throws PersistenceException {
      delegate.close();
    }

    @Override
    public boolean hasNext() throws PersistenceException {
      // Makes repeated hasNext calls idempotent, so they consume no further elements once one is
      // buffered.
      if ( nextElement!=null ) { // already found
        return true;
      }
      if ( ! delegate.hasNext() ) { // nothing more
        return false;
      }
      
      /*
      we need this loop to step over on values that are rejected
      we do not use LookAheadIterator and setExhausted()
      */
      SearchContext next = null;
      // Pulls contexts until one is accepted or the delegate runs dry. For example, if the
      // delegate yields A and B (both rejected) and then C (accepted), a single hasNext consumes
      // all three and buffers C. If every remaining context is rejected, nothing is buffered and
      // false is returned.
      do {
        next = delegate.next();
        next = targetCollectionFilter.isMolIndexEntryAccepted(next.getTargetIndexEntry()) ? next : null;
      } while ( next==null && delegate.hasNext() );
      nextElement = next;
      return nextElement!=null;
    }

    @Override
    public SearchContext next() throws PersistenceException {
      // next relies on hasNext to fill the buffer, so it can be called without a prior hasNext.
      if  ( ! hasNext() ) {
        throw new IllegalStateException("No more elements");
      }
      SearchContext result = nextElement;
      // Clearing the buffer makes the following hasNext advance the delegate instead of returning
      // the same element again.
      nextElement = null;
      return result;
    }
    
  }
  
}
