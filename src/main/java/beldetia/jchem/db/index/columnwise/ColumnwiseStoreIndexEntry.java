package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;

/**
 * A view of one row of a {@link MolIndexColumnwiseStore}: every getter reads the column of the
 * store at the row's index, so the entry holds no data of its own.
 */
public class ColumnwiseStoreIndexEntry implements MolIndexEntry {

    /**
     * The entry holds only the store and a row number, so each getter reads whatever the store
     * holds at that row now.
     */
    private final MolIndexColumnwiseStore store;
    private final int index;

    /**
     * @param store the store the row belongs to
     * @param index the index of the row in the store
     */
    public ColumnwiseStoreIndexEntry(MolIndexColumnwiseStore store, int index) {
        this.store = store;
        this.index = index;
    }

    /**
     * @return the store this entry reads from
     */
    public MolIndexColumnwiseStore getCorrespondingStore() {
        return store;
    }

    @Override
    public int getCacheIndex() {
        // The row number in the store is the cache index, so the entry can be found in its store
        // again.
        return index;
    }

    @Override
    public int getCdId() {
        return store.cdIdColumn.get(index);
    }

    @Override
    public byte[] getExtraInformation() {
        return store.extraInformationColumn.get(index);
    }

    @Override
    public Fingerprint getFingerprint() {
        return store.fpColumn.get(index);
    }

    @Override
    public StructureFlagSet getFlags() {
        return store.flagsColumn.get(index);
    }

    @Override
    public int getHash() {
        return store.hashColumn.get(index);
    }

    @Override
    public byte[] getMdData() {
        return store.mdColumn.get(index);
    }

    @Override
    public byte[] getOriginalStructure() {
        return store.origStructureColumn.get(index);
    }

    @Override
    public byte[] getScreenDescriptor() {
        return store.screenDescriptorColumn.get(index);
    }

    @Override
    public byte[] getSearchStructure() {
        SearchStructureWithType searchStructure = store.searchStructureColumn.get(index);
        // The column keeps the format next to the bytes. Only the bytes are returned here, and a
        // missing element reads as null.
        return searchStructure == null ? null : searchStructure.getData();
    }

    @Override
    public int[] getTautomerFragmentHash() {
        return store.tautomerFragHashColumn.get(index);
    }

    @Override
    public int getTautomerHash() {
        return store.tautomerHashColumn.get(index);
    }

    @Override
    public boolean isNoRingInfoInFp() {
        return getFlags().isNoRingInfoInFp();
    }

    @Override
    public String toString() {
        return "cd_id: " + getCdId() + ", cache index: " + index;
    }
}
