/*
 * Immutable result of a cache change check: three int vectors holding the updated, inserted and
 * deleted entries, plus two load-mode flags passed through unchanged.
 */
package beldetia.jchem.base.storage.cache;

import beldetia.common.util.IntVector;

public class CacheChanges {

    private final IntVector updates;
    private final IntVector inserts;
    private final IntVector deletes;

    private final boolean loadByComparingIDList;

    private final boolean loadAll;


    public CacheChanges(final IntVector updates,
                        final IntVector inserts,
                        final IntVector deletes,
                        final boolean loadByComparingIDList,
                        final boolean loadAll) {

        this.updates = updates;
        this.inserts = inserts;
        this.deletes = deletes;
        this.loadByComparingIDList = loadByComparingIDList;
        this.loadAll = loadAll;
    }

    public IntVector getUpdates() {
        return updates;
    }

    public IntVector getInserts() {
        return inserts;
    }

    public IntVector getDeletes() {
        return deletes;
    }

    public boolean isLoadByComparingIDList() {
        return loadByComparingIDList;
    }

    public boolean isLoadAll() {
        return loadAll;
    }

    /**
     * Looks only at the three vectors, never at the flags, so loadAll true with all vectors empty
     * yields false; all three vectors must be non-null here.
     */
    public boolean hasAnyChange() {
        return !deletes.isEmpty() || !updates.isEmpty() || !inserts.isEmpty();
    }
}
