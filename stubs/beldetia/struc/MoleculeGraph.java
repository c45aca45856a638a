/*
 * Stand-in for the chemistry toolkit's molecule graph (not part of this program): the atoms and
 * bonds of a structure, without document data.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph of a structure: its atoms and bonds.
 */
public abstract class MoleculeGraph {

    public abstract int getAtomCount();

    public abstract MolAtom getAtom(int i);

    public abstract int getBondCount();

    public abstract MolBond getBond(int i);

    /** @return the atoms, in order; a copy, so the graph may be changed while it is walked */
    public List<MolAtom> atoms() {
        List<MolAtom> list = new ArrayList<>();
        for (int i = 0; i < getAtomCount(); ++i) {
            list.add(getAtom(i));
        }
        return list;
    }

    /** @return the bonds, in order; a copy, so the graph may be changed while it is walked */
    public List<MolBond> bonds() {
        List<MolBond> list = new ArrayList<>();
        for (int i = 0; i < getBondCount(); ++i) {
            list.add(getBond(i));
        }
        return list;
    }
}
