package beldetia.jchem.db.index;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.model.Fingerprint;

/**
 * The indexed data of one stored structure: its id, the structure itself, and the precalculated
 * values (fingerprint, hashes, screen descriptor, molecular descriptor) that searches screen on.
 * The entry itself is the screening data the screen comparators check.
 */
public interface MolIndexEntry extends FullScreenDataDescriptor {

    /**
     * @return the position of the entry in the cache it comes from, or -1 if it is not cached
     */
    int getCacheIndex();

    /**
     * @return the cd_id of the structure
     */
    int getCdId();

    /**
     * @return additional data returned with a hit (e.g. the row id), may be null
     */
    byte[] getExtraInformation();

    /**
     * @return the structural fingerprint
     */
    @Override
    Fingerprint getFingerprint();

    /**
     * @return the structure flags
     */
    StructureFlagSet getFlags();

    /**
     * @return the hash code of the structure
     */
    int getHash();

    /**
     * @return the molecular descriptor data, may be null
     */
    byte[] getMdData();

    /**
     * @return the original structure as stored, may be null
     */
    byte[] getOriginalStructure();

    /**
     * @return the screen descriptor bytes, may be null
     */
    @Override
    byte[] getScreenDescriptor();

    /**
     * @return the persisted search structure (SMILES, SMARTS or Markush data), may be null
     */
    byte[] getSearchStructure();

    /**
     * @return the tautomer hash codes of the fragments, may be null
     */
    @Override
    int[] getTautomerFragmentHash();

    /**
     * @return the tautomer hash code
     */
    int getTautomerHash();

    /**
     * @return true if the fingerprint was made without ring information
     */
    @Override
    boolean isNoRingInfoInFp();
}
