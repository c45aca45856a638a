package beldetia.jchem.db.index;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.model.Fingerprint;

/**
 * An index entry whose values are set one by one, e.g. for a query or while a stored record is
 * converted before it is put into a store. It is not part of any cache, so its cache index is -1.
 * Values not set read as null or 0; unset flags read as an empty flag set.
 */
public class MutableMolIndexEntry implements MolIndexEntry {

    private final int cdId;
    private byte[] extraInformation;
    private Fingerprint fingerprint;
    /**
     * The flags start as an empty set and setFlags never stores null, so isNoRingInfoInFp can read
     * them without a null check.
     */
    private StructureFlagSet flags = StructureFlagSet.empty();
    private int hash;
    private byte[] mdData;
    private byte[] originalStructure;
    private byte[] screenDescriptor;
    private byte[] searchStructure;
    private int[] tautomerFragmentHash;
    private int tautomerHash;

    /**
     * @param cdId the cd_id of the entry (-1 for a query)
     */
    public MutableMolIndexEntry(int cdId) {
        // The cd_id is fixed at construction; every other value can be set at any time.
        this.cdId = cdId;
    }

    @Override
    public int getCacheIndex() {
        // This entry is never part of a cache, so it always reports -1.
        return -1;
    }

    @Override
    public int getCdId() {
        return cdId;
    }

    @Override
    public byte[] getExtraInformation() {
        return extraInformation;
    }

    /**
     * The setters keep the arrays as given, without copying, so later changes by the caller show
     * through the entry.
     */
    public void setExtraInformation(byte[] extraInformation) {
        this.extraInformation = extraInformation;
    }

    @Override
    public Fingerprint getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public StructureFlagSet getFlags() {
        return flags;
    }

    /**
     * @param flags the flags; null is stored as an empty set
     */
    public void setFlags(StructureFlagSet flags) {
        this.flags = flags == null ? StructureFlagSet.empty() : flags;
    }

    @Override
    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    @Override
    public byte[] getMdData() {
        return mdData;
    }

    public void setMdData(byte[] mdData) {
        this.mdData = mdData;
    }

    @Override
    public byte[] getOriginalStructure() {
        return originalStructure;
    }

    public void setOriginalStructure(byte[] originalStructure) {
        this.originalStructure = originalStructure;
    }

    @Override
    public byte[] getScreenDescriptor() {
        return screenDescriptor;
    }

    public void setScreenDescriptor(byte[] screenDescriptor) {
        this.screenDescriptor = screenDescriptor;
    }

    @Override
    public byte[] getSearchStructure() {
        return searchStructure;
    }

    public void setSearchStructure(byte[] searchStructure) {
        this.searchStructure = searchStructure;
    }

    @Override
    public int[] getTautomerFragmentHash() {
        return tautomerFragmentHash;
    }

    public void setTautomerFragmentHash(int[] tautomerFragmentHash) {
        this.tautomerFragmentHash = tautomerFragmentHash;
    }

    @Override
    public int getTautomerHash() {
        return tautomerHash;
    }

    public void setTautomerHash(int tautomerHash) {
        this.tautomerHash = tautomerHash;
    }

    @Override
    public boolean isNoRingInfoInFp() {
        // This is taken from the flags, not stored separately, so it follows every setFlags call.
        return flags.isNoRingInfoInFp();
    }
}
