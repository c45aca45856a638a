/*
 * Stand-in for the chemistry toolkit's molecule prepared for 3D alignment (not part of this
 * program): a molecule with 3D coordinates, an identifier, and a byte form for storage.
 */
package beldetia.marvin.alignment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * A molecule prepared for 3D alignment.
 */
public class AlignmentMolecule {

    private final Molecule mol;
    private final int molID;

    AlignmentMolecule(Molecule mol, int molID) {
        this.mol = mol;
        this.molID = molID;
    }

    /**
     * Rebuilds a molecule from the bytes of {@link #toData()}.
     *
     * @param data    the bytes
     * @param freedom how the molecule may move; the plain overlay only translates, so it changes
     *                nothing
     * @throws AlignmentException if the bytes hold no molecule
     */
    public static AlignmentMolecule create(byte[] data, AlignmentProperties.DegreeOfFreedomType freedom)
            throws AlignmentException {
        String text = new String(data, StandardCharsets.UTF_8);
        int eol = text.indexOf('\n');
        try {
            int id = Integer.parseInt(text.substring(0, eol));
            return new AlignmentMolecule(MolImporter.importMol(text.substring(eol + 1)), id);
        } catch (IOException | RuntimeException e) {
            throw new AlignmentException("Not an alignment molecule: " + e.getMessage(), e);
        }
    }

    /**
     * @return the bytes to store: the identifier on the first line, then the molecule as SDF
     * @throws AlignmentException if the molecule cannot be written
     */
    public byte[] toData() throws AlignmentException {
        try {
            return (molID + "\n" + MolExporter.exportToFormat(mol, "sdf")).getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AlignmentException("Cannot store the molecule: " + e.getMessage(), e);
        }
    }

    public int getMolID() {
        return molID;
    }

    /** @return the molecule as it was prepared */
    public Molecule getMoleculeOrig() {
        return mol;
    }

    /**
     * @return the number of rotatable bonds: single bonds outside rings between two atoms that
     *         each have another heavy-atom neighbour
     */
    public int getRotBondCount() {
        IAtomContainer c = mol.getContainer();
        Cycles.markRingAtomsAndBonds(c);
        int count = 0;
        for (IBond b : c.bonds()) {
            if (b.getOrder() == IBond.Order.SINGLE && !b.isAromatic() && !b.isInRing()
                    && heavyDegree(c, b.getBegin()) > 1 && heavyDegree(c, b.getEnd()) > 1
                    && b.getBegin().getAtomicNumber() != 1 && b.getEnd().getAtomicNumber() != 1) {
                ++count;
            }
        }
        return count;
    }

    private static int heavyDegree(IAtomContainer c, org.openscience.cdk.interfaces.IAtom a) {
        int n = 0;
        for (org.openscience.cdk.interfaces.IAtom nb : c.getConnectedAtomsList(a)) {
            if (nb.getAtomicNumber() != null && nb.getAtomicNumber() != 1) {
                ++n;
            }
        }
        return n;
    }
}
