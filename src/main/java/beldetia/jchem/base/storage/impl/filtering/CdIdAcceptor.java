package beldetia.jchem.base.storage.impl.filtering;

import beldetia.common.util.IntVector;

/**
 * Responsible for accepting or rejecting records
 * by checking their cd_id against
 * the provided filters.
 */
public class CdIdAcceptor {
  
  /**
   * Both lists must be sorted ascending, since membership is tested by binary search; null means
   * no constraint from that list.
   */
  private final IntVector sortedFilterIDList;
  private final IntVector sortedFilterIDNotList;

  public CdIdAcceptor(IntVector sortedFilterIDList, IntVector sortedFilterIDNotList) {
    this.sortedFilterIDList = sortedFilterIDList;
    this.sortedFilterIDNotList = sortedFilterIDNotList;
  }
  
  public boolean accept(int id) {
    return checkAgainstFilters(sortedFilterIDList, sortedFilterIDNotList, id);
  }
  
  /**
   * If false then we know that any records are acceptable.
   * If true then whether a record is acceptable or not
   * depends on the filter lists.
   * 
   */
  public boolean rejectsAny() {
    return sortedFilterIDList != null || sortedFilterIDNotList != null;
  }
  
  /**
   * A record passes only if it is in the allow list (when given) and absent from the deny list
   * (when given); with both null every id passes.
   */
  private static boolean checkAgainstFilters(IntVector sortedFilterIDList, IntVector sortedFilterIDNotList, int id) {
    if ( sortedFilterIDList!=null ) {
      if (sortedFilterIDList.indexOfWithBinarySearch(id)<0) {
        return false;
      }
    }
    if ( sortedFilterIDNotList!=null ) {
      if (sortedFilterIDNotList.indexOfWithBinarySearch(id)>=0) {
        return false;
      }
    }
    return true;
  }
}
