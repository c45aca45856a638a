package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntryID;

/**
 * One result of a search: the id of the target, its extra information and, for similarity
 * search, its dissimilarity from the query.
 */
public abstract class ResultContext extends MolIndexEntryID {

    /**
     * @return the cd_id of the target
     */
    @Override
    public abstract int getCdId();

    /**
     * @return the dissimilarity of the target from the query; 0 when no similarity was computed
     */
    public abstract float getDissimiliraty();

    /**
     * @return the extra information stored with the target, may be null
     */
    @Override
    public abstract byte[] getExtraInformation();

    @Override
    public String toString() {
        // For search contexts each getter reads the target's index entry, so printing one reads
        // the entry twice.
        return "cd id: " + getCdId() + ", dissimilarity: " + getDissimiliraty();
    }
}
