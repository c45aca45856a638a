package beldetia.jchem.base.search.util;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.screen.HashCode;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class HashCodeUtil {

    /**
     * Computes the hash code of each fragment of the molecule.
     *
     * @param mol input Molecule to split into fragments.
     * @return the sorted fragment hash codes as int array.
     */
    public static int[] getFragmentWiseHash(final Molecule mol ,final StructureCollectionType structureCollectionType) {

        //convertToFrags modifies the Molecule so clone needed
        final Molecule[] fragments = mol.clone().convertToFrags();

        // One hash per fragment, so a molecule with three disconnected fragments yields three
        // values.
        final int[] hashCodes = new int[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            hashCodes[i] = getHashCode(fragments[i], structureCollectionType);
        }
        // Sorting makes the result independent of fragment order, so equal fragment sets give
        // equal arrays.
        Arrays.sort(hashCodes);
        return hashCodes;
    }

    /**
     * @param mol
     * @param collectionType
     * @return hash code value
     */
    public static int getHashCode(final Molecule mol, final StructureCollectionType collectionType) {
        // For Markush libraries homologies are deconverted on the given molecule in place before
        // hashing.
        if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }

        return new HashCode().getHashCode(mol);
    }

    /**
     * Always true for query structure tables and any structure tables.
     *
     * @param tableType
     * @return true if mustFragment (FRAGMENT_WISE) is the only option for screening setup
     */
    public static boolean hasOnlyMustFragmentForScreen(final int tableType) {
        // The values 4 and 2 are the constants StructureCollectionType gives for QUERY_STRUCTURES
        // and ANY_STRUCTURES.
        return tableType == 4 || tableType == 2;
    }
}
