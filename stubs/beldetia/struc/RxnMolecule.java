/*
 * Stand-in for the chemistry toolkit's reaction (not part of this program): wraps a CDK
 * IReaction. As a Molecule it shows the atoms and bonds of all its components together.
 */
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A reaction: reactants, agents and products.
 */
public class RxnMolecule extends Molecule {

    private IReaction reaction;

    /**
     * @param reaction the reaction; its title becomes the name
     */
    public RxnMolecule(IReaction reaction) {
        super(union(reaction));
        this.reaction = reaction;
        Object title = reaction.getProperty(CDKConstants.TITLE);
        if (title != null) {
            setName(title.toString());
        }
    }

    /** @return the CDK reaction behind this reaction */
    public IReaction getReaction() {
        return reaction;
    }

    private static IAtomContainer union(IReaction reaction) {
        IAtomContainer all = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (IAtomContainer c : reaction.getReactants().atomContainers()) {
            all.add(c);
        }
        for (IAtomContainer c : reaction.getAgents().atomContainers()) {
            all.add(c);
        }
        for (IAtomContainer c : reaction.getProducts().atomContainers()) {
            all.add(c);
        }
        return all;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (reaction != null) {
            reaction.setProperty(CDKConstants.TITLE, name);
        }
    }

    /** @return true */
    @Override
    public boolean isReaction() {
        return true;
    }

    @Override
    public RxnMolecule clone() {
        RxnMolecule copy = (RxnMolecule) super.clone();
        try {
            copy.reaction = (IReaction) reaction.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.setContainer(union(copy.reaction));
        copy.setName(getName());
        return copy;
    }
}
