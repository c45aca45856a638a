/*
 * Plain stand-in for the chemistry toolkit's Markush supergraph (not part of this program): the
 * supergraph is a copy of the Markush structure itself.
 */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.MarkushChecker;
import beldetia.struc.Molecule;

/**
 * The supergraph form of a Markush structure.
 */
public class Supergraph extends Molecule {

    /** An empty supergraph, to be filled by {@link #loadStructure(Molecule)}. */
    public Supergraph() {
    }

    /**
     * @param markush the Markush structure (copied)
     */
    public Supergraph(Molecule markush) {
        super(markush.clone().getContainer());
    }

    /**
     * @param mol a molecule
     * @return whether it is a Markush structure
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return MarkushChecker.isMarkushMolecule(mol);
    }

    /**
     * Loads a structure saved by {@link #saveStructure()}, replacing the content.
     *
     * @param saved the saved structure (copied)
     * @throws SupergraphException if nothing is given
     */
    public void loadStructure(Molecule saved) throws SupergraphException {
        if (saved == null) {
            throw new SupergraphException("No structure to load");
        }
        getContainer().removeAllElements();
        getContainer().add(saved.clone().getContainer());
        setName(saved.getName());
    }

    /**
     * @return the structure to store, from which {@link #loadStructure(Molecule)} rebuilds the
     *         supergraph
     */
    public Molecule saveStructure() {
        return new Molecule(clone().getContainer());
    }

    /**
     * @return the supergraph as a plain molecule, for matching
     */
    public Molecule getConvertedMarkush() {
        return new Molecule(clone().getContainer());
    }
}
