package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * Screening data of a target: the sorted hash codes of its tautomer fragments.
 */
public interface TautomerFragmentHashDescriptor {

    /**
     * @return the fragment hash codes, or null if the target has none
     */
    int[] getTautomerFragmentHash();
}
