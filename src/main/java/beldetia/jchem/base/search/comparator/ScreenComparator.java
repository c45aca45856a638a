package beldetia.jchem.base.search.comparator;

/**
 * Screening test of one target: decides from the target's screening data whether the target can
 * be a hit at all.
 *
 * @param <T> the screening data of the target the test reads
 */
public interface ScreenComparator<T> {

    /**
     * @return false if the target surely is not a hit; true if it may be one
     */
    boolean check(T target);
}
