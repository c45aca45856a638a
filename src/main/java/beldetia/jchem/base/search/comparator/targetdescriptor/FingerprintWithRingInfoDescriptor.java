package beldetia.jchem.base.search.comparator.targetdescriptor;

import beldetia.jchem.db.model.Fingerprint;

/**
 * Screening data of a target: its fingerprint, and whether that fingerprint was made without ring
 * information.
 */
public interface FingerprintWithRingInfoDescriptor {

    /**
     * @return the fingerprint, or null if the target has none
     */
    Fingerprint getFingerprint();

    /**
     * @return true if the fingerprint holds no ring information
     */
    boolean isNoRingInfoInFp();
}
