/*
 * Plain stand-in for the chemistry toolkit's homology group conversion (not part of this
 * program): the CDK structure keeps no converted homology groups, so there is nothing to undo.
 */
package beldetia.enumeration.homology;

import beldetia.struc.Molecule;

/**
 * Conversion of homology groups.
 */
public final class HomologyConversionUtil {

    private HomologyConversionUtil() {
    }

    /**
     * Turns converted homology groups back into pseudo atoms; none are converted here, so the
     * molecule stays as it is.
     *
     * @param mol the molecule
     * @param all whether every group is deconverted
     */
    public static void deconvertHomologies(Molecule mol, boolean all) {
    }
}
