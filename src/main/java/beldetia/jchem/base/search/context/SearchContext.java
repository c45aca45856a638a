package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A search candidate: a result that also gives access to the index entry of its target. The id
 * and the extra information are read from that entry.
 */
public abstract class SearchContext extends ResultContext {

    /**
     * @return the index entry of the target
     */
    public abstract MolIndexEntry getTargetIndexEntry();

    @Override
    public int getCdId() {
        // Read from the entry on every call. For columnwise contexts that is a store lookup each
        // time.
        return getTargetIndexEntry().getCdId();
    }

    @Override
    public byte[] getExtraInformation() {
        return getTargetIndexEntry().getExtraInformation();
    }

    @Override
    public float getDissimiliraty() {
        // Subclasses that hold a dissimilarity override this.
        return 0;
    }
}
