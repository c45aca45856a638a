/*
 * Stand-in for the chemistry toolkit's reaction mapping action (not part of this program): the
 * molecule stand-in keeps no reactions, so there is nothing to map.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.StandardizerAction;
import beldetia.struc.Molecule;

/**
 * Maps the atoms of a reaction; molecules that are not reactions stay as they are.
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
        // only reactions are mapped, and no molecule is a reaction here
    }
}
