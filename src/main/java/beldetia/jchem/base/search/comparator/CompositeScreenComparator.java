/*
 * Combines screen comparators with logical AND. The check method passes the target to each added
 * comparator in the order they were added and stops at the first rejection. With none added, every
 * target passes.
 */
package beldetia.jchem.base.search.comparator;

import java.util.ArrayList;
import java.util.List;

public class CompositeScreenComparator<T> implements ScreenComparator<T> {
    private final List<ScreenComparator> comparators = new ArrayList<ScreenComparator>(2);

    public void add(ScreenComparator comparator) {
        comparators.add(comparator);
    }

    public void remove(ScreenComparator comparator) {
        comparators.remove(comparator);
    }

    @Override
    public boolean check(T target) {
        for (ScreenComparator sComp : comparators) {
            if (!sComp.check(target)) {
                return false;
            }
        }
        return true;
    }
}
