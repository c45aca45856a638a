package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.Iterator;

/**
 * The in-memory storage of a {@link JChemCache}: it converts the loaded structure records into
 * index entries and keeps them. Entries are only ever appended; an entry whose record is deleted
 * or updated is marked invalid and left in place until the store is reset.
 */
public abstract class CacheStore {

    /**
     * @return the estimated memory use of the stored data in bytes
     */
    public abstract long getEstimatedSize();

    /**
     * @return the number of entries marked invalid since the last reset
     */
    public abstract int getInvalidItemCount();

    /**
     * @return the number of entries stored since the last reset, invalid ones included
     */
    public abstract int getItemCount();

    /**
     * @return the cd_id values of the valid entries
     */
    public abstract IntVector getStoredCdIds();

    /**
     * @return the valid entries, in the order they were stored
     */
    public abstract Iterator<MolIndexEntry> iterator();

    /**
     * Marks the entry of a structure invalid. Unknown ids are ignored.
     *
     * @param cdId the cd_id of the structure
     */
    public abstract void markAsInvalid(int cdId);

    /**
     * Converts a loaded record and stores it as a new entry. An earlier entry with the same
     * cd_id is marked invalid.
     *
     * @param structureRecord the record
     * @throws Exception if the record can not be converted; nothing is stored then
     */
    public abstract void processStructureRecord(StructureRecord structureRecord) throws Exception;

    /**
     * Drops every entry.
     */
    public abstract void resetCacheStore();
}
