package beldetia.sss.screen;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

/**
 * Creates and compares the Markush screening data of structures: the element counts of
 * {@link CompositeScreenHandlerBytes}. The counts of a structure with R-atoms or other pseudo
 * atoms are no upper bound of what it stands for, so such targets get no screening data (they
 * always pass).
 */
public class MarkushScreenHandler {

    private final CompositeScreenHandlerBytes counts = new CompositeScreenHandlerBytes();

    /**
     * Package-private: handlers are made by MarkushScreenHandlerFactoryImpl.
     */
    MarkushScreenHandler() {
    }

    /**
     * @param data raw data made by {@link MarkushScreenStorage#toRawData()}
     * @return the screening data
     */
    public MarkushScreenStorage fromRawData(byte[] data) {
        // Copied so that later changes to the caller's array do not alter the stored data.
        return new MarkushScreenStorage(data.clone());
    }

    /**
     * @param target a target structure
     * @return its screening data
     * @throws UnsupportedMarkushException if the target holds pseudo atoms (e.g. R-atoms)
     */
    public MarkushScreenStorage generateTargetDescriptor(Molecule target) throws UnsupportedMarkushException {
        // Any pseudo atom rejects the target, not only R-atoms.
        for (IAtom a : target.getContainer().atoms()) {
            if (a instanceof IPseudoAtom) {
                throw new UnsupportedMarkushException("Markush targets with pseudo atoms are not screened");
            }
        }
        return new MarkushScreenStorage(counts.generateTargetDescriptor(target));
    }

    /**
     * @param query a query structure
     * @param options the screen options
     * @return its screening data
     * @throws UnsupportedMarkushException if the query cannot be screened
     */
    public MarkushScreenStorage generateQueryDescriptor(Molecule query, MarkushScreenOptions options)
            throws UnsupportedMarkushException {
        // Unlike targets, queries with pseudo atoms are not rejected; only atoms that are not
        // query atoms and have an atomic number above 1 are counted.
        return new MarkushScreenStorage(counts.generateQueryDescriptor(query, null));
    }

    /**
     * @param options the options given for the search
     * @param query the query structure
     * @return the options to screen the query with
     */
    public MarkushScreenOptions convertScreenOptions(MarkushScreenOptions options, Molecule query) {
        return options;
    }

    /**
     * @param query the screening data of the query
     * @param target the screening data of a target
     * @param options the screen options
     * @return false if the target cannot hold the query
     */
    public boolean accept(MarkushScreenStorage query, MarkushScreenStorage target, MarkushScreenOptions options) {
        // Rejects when any element count of the query exceeds the target's.
        return counts.accept(query.data(), target.data(), null);
    }
}
