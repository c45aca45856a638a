package beldetia.jchem.base.storage.impl.filtering;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This is used to accept or reject records by
 * checking their rowid against a list of provided rowid filters.
 * 
 */
public class RowIdAcceptor {

  /**
   * Compares rowids byte by byte as signed Java bytes, so 0x80 sorts before 0x00; the allowed
   * array must be sorted with this same comparator.
   */
  public static final Comparator<byte[]> ROWID_COMPARATOR = (o1, o2) -> {
    if ( o1.length!=o2.length ) {
      // Rowids of different lengths cannot be ordered here and throw instead.
      throw new IllegalArgumentException("different array lengths first op:"+Arrays.toString(o1)+ " second op:"+Arrays.toString(o2));
    }
    for (int pos = 0; pos < o1.length; pos++) {
      if ( o1[pos]<o2[pos] ) {
        return -1;
      } else if ( o1[pos]>o2[pos] ) {
        return 1;
      }
    }
    return 0;
  };
  
  private final byte[][] allowedRowids;
  
  public RowIdAcceptor(byte[][] allowedRowids) {
    this.allowedRowids = allowedRowids;
  }
  
  /**
   * If false then we know that any records are acceptable.
   * If true then whether a record is acceptable or not
   * depends on the allowedRowids list.
   * 
   */
  public boolean rejectsAny() {
    return allowedRowids != null;
  }

  /**
   * This assumes the allowedRowids array is sorted. 
   */
  boolean accept(byte[] rowid) {
    // Must not be called when rejectsAny() is false, as the allowed array is then null.
    return Arrays.binarySearch(allowedRowids, rowid, ROWID_COMPARATOR) >= 0;
  }
}
