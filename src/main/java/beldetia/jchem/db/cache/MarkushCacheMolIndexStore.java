package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MutableMolIndexEntry;

/**
 * Cache store of Markush library collections. The search structure is the stored Markush data
 * (cd_markush); the molecular descriptor data is that of the first Markush descriptor, which the
 * Markush screening uses.
 */
public class MarkushCacheMolIndexStore extends CacheMolIndexStore {

    private final boolean hasDescriptor;

    /**
     * @param fpIntCount number of ints of the fingerprints
     * @param screenDescriptorLength byte count of the screen descriptors
     * @param secondaryStructureColumnName the column holding the original structure in
     *        cartridge mode, or null
     * @param allDataStoredInCache whether the original structures are kept too
     * @param markushDescriptorTables the descriptor tables of the collection, may be null
     * @param rowidCached whether the row ids are kept
     */
    public MarkushCacheMolIndexStore(int fpIntCount, int screenDescriptorLength,
            String secondaryStructureColumnName, boolean allDataStoredInCache,
            String[] markushDescriptorTables, boolean rowidCached) {
        super(fpIntCount, screenDescriptorLength, secondaryStructureColumnName, allDataStoredInCache,
                rowidCached);
        // This is decided once from the table list. A null or empty array means descriptor data is
        // never set.
        this.hasDescriptor = markushDescriptorTables != null && markushDescriptorTables.length > 0;
    }

    @Override
    void fillTypeSpecificData(StructureRecord structureRecord, MutableMolIndexEntry entry) {
        // The Markush data is passed on as read, null included. Unlike the general store, there is
        // no null check here.
        entry.setSearchStructure(structureRecord.getMarkushData());
        // Both checks are needed, because a collection with descriptor tables may still hold a
        // record without a descriptor. Only index 0 is read, so later descriptors are not cached.
        if (hasDescriptor && structureRecord.getMarkushDescriptorCount() > 0) {
            entry.setMdData(structureRecord.getMarkushDescriptor(0));
        }
    }
}
