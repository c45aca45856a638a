package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;
import beldetia.jchem.db.model.Fingerprints;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A cache store that keeps its entries in a {@link MolIndexColumnwiseStore}, and maps each cd_id
 * to the index of its valid entry. Subclasses tell how a record becomes an entry.
 */
public abstract class CacheMolIndexStore extends CacheStore {

    private final int fpIntCount;
    private final int screenDescriptorLength;
    private final String secondaryStructureColumnName;
    private final boolean allDataStoredInCache;
    private final boolean rowidCached;

    private MolIndexColumnwiseStore store;
    private IntToIntMap cdIdToIndex;
    /**
     * Counts entries that were invalidated but still take room in the store; getItemCount includes
     * them.
     */
    private int invalidItemCount;

    /**
     * @param fpIntCount number of ints of the fingerprints
     * @param screenDescriptorLength byte count of the screen descriptors
     * @param secondaryStructureColumnName the column holding the original structure when the
     *        record has none (cartridge mode), or null
     * @param allDataStoredInCache whether the original structures are kept too
     * @param rowidCached whether the row ids are kept as the entries' extra information
     */
    CacheMolIndexStore(int fpIntCount, int screenDescriptorLength, String secondaryStructureColumnName,
            boolean allDataStoredInCache, boolean rowidCached) {
        this.fpIntCount = fpIntCount;
        this.screenDescriptorLength = screenDescriptorLength;
        this.secondaryStructureColumnName = secondaryStructureColumnName;
        this.allDataStoredInCache = allDataStoredInCache;
        this.rowidCached = rowidCached;
        resetCacheStore();
    }

    /**
     * Fills the parts of the entry that depend on the collection type (search structure,
     * molecular descriptor data).
     *
     * @param structureRecord the record
     * @param entry the entry with the common parts already filled
     * @throws UnsupportedEncodingException if a text field of the record can not be read
     */
    abstract void fillTypeSpecificData(StructureRecord structureRecord, MutableMolIndexEntry entry)
            throws UnsupportedEncodingException;

    @Override
    public synchronized void resetCacheStore() {
        // Replaces the store and the map whole, so entries from before the reset cannot be
        // reached.
        store = new MolIndexColumnwiseStore(fpIntCount, screenDescriptorLength, false);
        cdIdToIndex = new IntToIntMap();
        invalidItemCount = 0;
    }

    @Override
    public synchronized void processStructureRecord(StructureRecord structureRecord) throws Exception {
        // The entry is fully built before anything changes, so a record that throws leaves the
        // store and the map as they were.
        MutableMolIndexEntry entry = createIndexEntry(structureRecord);
        int cdId = entry.getCdId();
        // The store is only ever appended to. A cd_id that is already stored has its old entry
        // invalidated. For example, if cd_id 7 is at index 3 and the store holds 10 entries, index
        // 3 becomes invalid and cd_id 7 then maps to index 10.
        if (cdIdToIndex.get(cdId) != -1) {
            markAsInvalid(cdId);
        }
        int index = store.getEntryCount();
        store.set(index, entry);
        cdIdToIndex.put(cdId, index);
    }

    /**
     * Every value is read and checked before anything is stored, so that a record that fails
     * leaves no half-written row behind.
     */
    private MutableMolIndexEntry createIndexEntry(StructureRecord sr) throws UnsupportedEncodingException {
        Number id = sr.getId();
        if (id == null) {
            throw new IllegalArgumentException("Structure record without id");
        }
        MutableMolIndexEntry entry = new MutableMolIndexEntry(id.intValue());
        entry.setFlags(sr.getFlags());
        entry.setFingerprint(Fingerprints.fromIntArray(fitLength(sr.getFingerPrints(), fpIntCount)));
        Integer hash = sr.getHash();
        // A missing hash or tautomer hash is stored as 0.
        entry.setHash(hash == null ? 0 : hash);
        Integer tautomerHash = sr.getTautomerHash();
        entry.setTautomerHash(tautomerHash == null ? 0 : tautomerHash);
        entry.setTautomerFragmentHash(sr.getTautomerFragmentHash());
        byte[] screenDescriptor = sr.getScreenDescriptor();
        // A null screen descriptor is passed on as it is. For a length of 16, a 12-byte descriptor
        // gets 4 zero bytes appended, and a 20-byte one throws.
        if (screenDescriptor != null && screenDescriptor.length != screenDescriptorLength) {
            // The column has a fixed width; shorter descriptors are padded with zero bytes.
            if (screenDescriptor.length > screenDescriptorLength) {
                throw new IllegalArgumentException("Screen descriptor is longer than "
                        + screenDescriptorLength + " bytes: " + screenDescriptor.length);
            }
            screenDescriptor = Arrays.copyOf(screenDescriptor, screenDescriptorLength);
        }
        entry.setScreenDescriptor(screenDescriptor);
        if (allDataStoredInCache) {
            entry.setOriginalStructure(getOriginalStructure(sr));
        }
        // The row id is kept only when row ids are cached and the record has one.
        if (rowidCached && sr.getRowid() != null) {
            entry.setExtraInformation(ByteArrayConverterUtil.convertToByteArray(sr.getRowid()));
        }
        // Runs last, after all the common parts have been set.
        fillTypeSpecificData(sr, entry);
        return entry;
    }

    /**
     * The fingerprint column has a fixed width, so missing ints are filled with zeros.
     */
    private static int[] fitLength(int[] fingerprint, int length) {
        // A missing fingerprint becomes all zeros of the full width. For a width of 16, a 10-int
        // fingerprint gets 6 zero ints appended.
        if (fingerprint == null) {
            return new int[length];
        }
        if (fingerprint.length > length) {
            throw new IllegalArgumentException("Fingerprint has more than " + length + " ints: "
                    + fingerprint.length);
        }
        // An array that already has the right length is stored as it is, not copied.
        return fingerprint.length == length ? fingerprint : Arrays.copyOf(fingerprint, length);
    }

    /**
     * The structure column of the record, or in cartridge mode the indexed column when the
     * record has no structure.
     */
    private byte[] getOriginalStructure(StructureRecord sr) {
        byte[] originalStructure = sr.getStructureAsByteArray();
        // The secondary column is used only when the record has no structure. A value that is
        // neither byte[] nor String gives null.
        if (originalStructure == null && secondaryStructureColumnName != null) {
            Object value = sr.getValue(secondaryStructureColumnName);
            if (value instanceof byte[]) {
                originalStructure = (byte[]) value;
            } else if (value instanceof String) {
                originalStructure = ByteArrayConverterUtil.convertToByteArray((String) value);
            }
        }
        return originalStructure;
    }

    @Override
    public synchronized void markAsInvalid(int cdId) {
        // The map returns -1 for a cd_id it does not hold, so unknown cd_ids are ignored.
        int index = cdIdToIndex.get(cdId);
        if (index != -1) {
            store.invalidate(index);
            // The entry stays in the store, marked invalid. Only the mapping is removed, so
            // getIndex and getStoredCdIds no longer see it.
            cdIdToIndex.remove(cdId);
            invalidItemCount++;
        }
    }

    @Override
    public long getEstimatedSize() {
        return store.getEstimatedSize() + cdIdToIndex.getEstimatedSize();
    }

    @Override
    public int getInvalidItemCount() {
        return invalidItemCount;
    }

    @Override
    public int getItemCount() {
        // Includes invalidated entries; subtract getInvalidItemCount for the valid ones.
        return store.getEntryCount();
    }

    /**
     * @return the cd_id values of the valid entries, in ascending order
     */
    @Override
    public IntVector getStoredCdIds() {
        IntVector cdIds = cdIdToIndex.keySet();
        cdIds.sort();
        return cdIds;
    }

    /**
     * @return the indexes of the valid entries, in ascending order
     */
    public IntVector getValues() {
        IntVector indexes = cdIdToIndex.values();
        indexes.sort();
        return indexes;
    }

    @Override
    public Iterator<MolIndexEntry> iterator() {
        // Visits only valid entries, in ascending index order, which is the order they were added.
        return store.iterator(getValues());
    }

    /**
     * @param cdId a cd_id
     * @return the index of the valid entry of the structure, or null if it is not stored
     */
    public Integer getIndex(int cdId) {
        int index = cdIdToIndex.get(cdId);
        return index == -1 ? null : index;
    }

    /**
     * @param index an entry index
     * @return whether the entry exists and is valid
     */
    public boolean isValid(int index) {
        // An invalidated entry reports cd_id -1. Indexes outside the store are treated as invalid
        // instead of being looked up.
        return index >= 0 && index < store.getEntryCount() && store.get(index).getCdId() != -1;
    }

    /**
     * @param index an entry index
     * @return the entry
     */
    public MolIndexEntry getIndexEntry(int index) {
        return store.get(index);
    }

    /**
     * @param index an entry index
     * @return the cd_id of the entry, -1 if it is invalid
     */
    public int getCdId(int index) {
        return store.get(index).getCdId();
    }

    /**
     * @param index an entry index
     * @return the hash code of the entry
     */
    public int getHash(int index) {
        return store.get(index).getHash();
    }

    /**
     * @param index an entry index
     * @return the tautomer hash code of the entry
     */
    public int getTautomerHash(int index) {
        return store.get(index).getTautomerHash();
    }

    /**
     * @param index an entry index
     * @return the original structure of the entry, null if it is not kept
     */
    public byte[] getOriginalStructure(int index) {
        return store.get(index).getOriginalStructure();
    }

    /**
     * @param index an entry index
     * @return the extra information of the entry
     */
    public byte[] getExtraInformation(int index) {
        return store.get(index).getExtraInformation();
    }

    /**
     * @return the underlying store
     */
    public MolIndexStore getStore() {
        return store;
    }
}
