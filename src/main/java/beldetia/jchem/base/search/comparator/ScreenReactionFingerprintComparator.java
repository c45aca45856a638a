package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.db.model.Fingerprint;

/**
 * Fingerprint screen for reaction collections. Their fingerprint columns start with the chemical
 * hashed columns, which hold the reaction fingerprint used for similarity and cannot be screened
 * bitwise; so only the structural columns after them are compared, as in
 * {@link ScreenFingerprintComparator}.
 */
public class ScreenReactionFingerprintComparator implements ScreenComparator<FullScreenDataDescriptor> {

    private final int[] fingerprint;
    private final int[] fingerprintWithoutRings;
    private final boolean superstructure;
    private final boolean fullSearch;
    /**
     * The end index of the compared range, exclusive.
     */
    private final int fpColumnCount;
    /**
     * The start index of the compared range. The chemical hashed ints below it are never compared.
     */
    private final int cfpColumnCount;

    /**
     * @param fpColumnCount the number of fingerprint ints, chemical hashed and structural together
     * @param cfpColumnCount the number of chemical hashed fingerprint ints at the start
     */
    public ScreenReactionFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings,
            boolean superstructure, boolean fullSearch, int fpColumnCount, int cfpColumnCount) {
        this.fingerprint = fingerprint;
        this.fingerprintWithoutRings = fingerprintWithoutRings;
        this.superstructure = superstructure;
        this.fullSearch = fullSearch;
        this.fpColumnCount = fpColumnCount;
        this.cfpColumnCount = cfpColumnCount;
    }

    @Override
    public boolean check(FullScreenDataDescriptor target) {
        Fingerprint targetFingerprint = target.getFingerprint();
        // Without a fingerprint the target cannot be screened out, so it passes.
        if (targetFingerprint == null) {
            return true;
        }
        int[] query = target.isNoRingInfoInFp() && fingerprintWithoutRings != null
                ? fingerprintWithoutRings : fingerprint;
        // Example: with fpColumnCount 16 and cfpColumnCount 4, only ints 4 to 15 are compared. If
        // both arrays are shorter, the range ends at the longer one.
        return ScreenFingerprintComparator.check(query, targetFingerprint.asArray(),
                cfpColumnCount, fpColumnCount, superstructure, fullSearch);
    }
}
