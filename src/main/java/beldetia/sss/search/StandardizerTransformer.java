package beldetia.sss.search;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * Standardizes the structures of a search before matching.
 */
public class StandardizerTransformer {

    private final Standardizer standardizer;

    /**
     * @param standardizer the standardizer to apply
     */
    public StandardizerTransformer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * @return a standardized copy of the molecule
     */
    Molecule transform(Molecule mol) {
        // The caller's molecule is never changed.
        Molecule copy = mol.clone();
        // The lock serializes standardization by every transformer sharing this standardizer.
        // Cloning happens outside the lock.
        synchronized (standardizer) {
            standardizer.standardize(copy);
        }
        return copy;
    }
}
