/*
 * Stand-in for the chemistry toolkit's reaction mapping action (not part of this program): this
 * stand-in maps no atoms (CDK has no atom mapper), so a reaction keeps the atom maps it was read
 * with.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.StandardizerAction;
import beldetia.struc.Molecule;

/**
 * Maps the atoms of a reaction; here every molecule stays as it is.
 */
public class MapReactionAction extends StandardizerAction {

    /**
     * @param id the ID of the action in its configuration
     */
    public MapReactionAction(String id) {
        super(id);
    }

    @Override
    protected void standardize(Molecule mol) {
        // no atom mapping: see the note at the top of the file
    }
}
