/*
 * Stand-in for the chemistry toolkit's standardizer action (not part of this program): one step
 * of a standardizer configuration, done on the CDK structure behind a molecule.
 */
package beldetia.standardizer;

import beldetia.struc.Molecule;

/**
 * One standardization action.
 */
public abstract class StandardizerAction {

    private final String id;

    /**
     * @param id the ID of the action in its configuration
     */
    protected StandardizerAction(String id) {
        this.id = id;
    }

    /**
     * Applies the action.
     *
     * @param mol the molecule, changed in place
     */
    protected abstract void standardize(Molecule mol);

    /** @return the ID of the action in its configuration */
    @Override
    public String toString() {
        return id;
    }
}
