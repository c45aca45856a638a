package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * Restricts a target collection to the entries whose cd_id passes a {@link CdIdAcceptor} and
 * whose row id (the extra information of the entry) passes a {@link RowIdAcceptor}.
 */
public class TargetCollectionFilter {

    private final CdIdAcceptor cdIdAcceptor;

    private final RowIdAcceptor rowIdAcceptor;

    /**
     * @param cdIdAcceptor filter on cd_id, may be null (no restriction)
     * @param rowIdAcceptor filter on row id, may be null (no restriction)
     */
    public TargetCollectionFilter(CdIdAcceptor cdIdAcceptor, RowIdAcceptor rowIdAcceptor) {
        this.cdIdAcceptor = cdIdAcceptor;
        this.rowIdAcceptor = rowIdAcceptor;
    }

    /**
     * @return true if some entries may be rejected; false if every entry is accepted
     */
    public boolean rejectsAny() {
        // A null acceptor, or one that rejects nothing, never counts as a restriction.
        return (cdIdAcceptor != null && cdIdAcceptor.rejectsAny())
                || (rowIdAcceptor != null && rowIdAcceptor.rejectsAny());
    }

    /**
     * @param entry an entry of the collection
     * @return true if the entry passes both filters; an entry without row id fails an active row
     *         id filter
     */
    public boolean isMolIndexEntryAccepted(MolIndexEntry entry) {
        // An acceptor that rejects nothing is skipped without calling accept.
        if (cdIdAcceptor != null && cdIdAcceptor.rejectsAny() && !cdIdAcceptor.accept(entry.getCdId())) {
            return false;
        }
        if (rowIdAcceptor != null && rowIdAcceptor.rejectsAny()) {
            byte[] rowid = entry.getExtraInformation();
            // When the row id filter is active, an entry without extra information is rejected.
            return rowid != null && rowIdAcceptor.accept(rowid);
        }
        return true;
    }
}
