/*
 * Builds index entries whose molecular descriptor data comes from a different source than the rest
 * of the entry. MixedMolIndexEntry pairs a cached index entry with a database StructureRecord. The
 * cd_id, descriptor bytes and row id come from the record, while fingerprint, hashes, flags and
 * structures are delegated to the cached entry. The static factory instead wraps a cached entry
 * and swaps in a given descriptor byte array, leaving everything else to that entry.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;

public class MixedMolIndexEntry implements MolIndexEntry {
    /**
     * Cached entry that supplies the structural data; it may be null, in which case getCacheIndex
     * reports -1.
     */
    private final MolIndexEntry cacheIndexEntry;
    /**
     * Database record that supplies the cd_id, the descriptor value and the row id.
     */
    private final StructureRecord sr;
    /**
     * Column name in the record whose value getMdData returns.
     */
    private final String molecularDescriptorName;

    public MixedMolIndexEntry(MolIndexEntry cacheIndexEntry, StructureRecord sr, String molecularDescriptorName) {
        this.cacheIndexEntry = cacheIndexEntry;
        this.sr = sr;
        this.molecularDescriptorName = molecularDescriptorName;
    }

    @Override
    public int getCacheIndex() {
        return cacheIndexEntry == null ? -1 : cacheIndexEntry.getCacheIndex();
    }

    @Override
    public int getCdId() {
        // The cd_id comes from the record's numeric id, narrowed to int through intValue.
        return sr.getId().intValue();
    }

    @Override
    public byte[] getOriginalStructure() {
        return cacheIndexEntry.getOriginalStructure();
    }

    @Override
    public StructureFlagSet getFlags() {
        return cacheIndexEntry.getFlags();
    }

    @Override
    public final boolean isNoRingInfoInFp() {
        // Derived from getFlags rather than stored, so it reflects the flag set of the cached
        // entry.
        return getFlags().isNoRingInfoInFp();
    }

    @Override
    public byte[] getSearchStructure() {
        return cacheIndexEntry.getSearchStructure();
    }

    @Override
    public Fingerprint getFingerprint() {
        return cacheIndexEntry.getFingerprint();
    }

    @Override
    public int getHash() {
        return cacheIndexEntry.getHash();
    }

    @Override
    public int getTautomerHash() {
        return cacheIndexEntry.getTautomerHash();
    }

    @Override
    public int[] getTautomerFragmentHash() {
        return cacheIndexEntry.getTautomerFragmentHash();
    }

    @Override
    public byte[] getScreenDescriptor() {
        return cacheIndexEntry.getScreenDescriptor();
    }

    @Override
    public byte[] getMdData() {
        // The record value under the descriptor column is taken to be a byte array; a value of any
        // other type fails the cast with ClassCastException.
        return (byte[]) sr.getValue(molecularDescriptorName);
    }

    @Override
    public byte[] getExtraInformation() {
        // The row id travels as extra information: its string form is converted to bytes, and a
        // record without a row id yields null.
        String rowid = sr.getRowid();
        if (rowid == null) {
            return null;
        }
        return ByteArrayConverterUtil.convertToByteArray(rowid);
    }

    /**
     * Returns an entry that answers exactly as cachedIndexEntry does, except that getMdData
     * returns descriptorData. Both arguments are captured by reference, and the array is returned
     * as given rather than copied.
     */
    public static MolIndexEntry fromEntryAndDescriptorData(byte[] descriptorData, MolIndexEntry cachedIndexEntry) {

        return new MolIndexEntry() {
            @Override
            public boolean isNoRingInfoInFp() {
                return cachedIndexEntry.isNoRingInfoInFp();
            }

            @Override
            public byte[] getExtraInformation() {
                return cachedIndexEntry.getExtraInformation();
            }

            @Override
            public int getCdId() {
                return cachedIndexEntry.getCdId();
            }

            @Override
            public int getTautomerHash() {
                return cachedIndexEntry.getTautomerHash();
            }

            @Override
            public int[] getTautomerFragmentHash() {
                return cachedIndexEntry.getTautomerFragmentHash();
            }

            @Override
            public byte[] getSearchStructure() {
                return cachedIndexEntry.getSearchStructure();
            }

            @Override
            public byte[] getScreenDescriptor() {
                return cachedIndexEntry.getScreenDescriptor();
            }

            @Override
            public byte[] getOriginalStructure() {
                return cachedIndexEntry.getOriginalStructure();
            }

            @Override
            public byte[] getMdData() {
                return descriptorData;
            }

            @Override
            public int getHash() {
                return cachedIndexEntry.getHash();
            }

            @Override
            public StructureFlagSet getFlags() {
                return cachedIndexEntry.getFlags();
            }

            @Override
            public Fingerprint getFingerprint() {
                return cachedIndexEntry.getFingerprint();
            }

            @Override
            public int getCacheIndex() {
                return cachedIndexEntry.getCacheIndex();
            }
        };
    }
}
