/*
 * Screens targets by tautomer fragment hash. The query array is wrapped once, and each check
 * passes the target's array to it. A target passes when the query values occur in it in the same
 * order, or when either array is null.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.TautomerFragmentHashDescriptor;

public class ScreenFFTautomerHashCodeComparator implements ScreenComparator<TautomerFragmentHashDescriptor> {

    private final IntArrayFFHashCodeComparator intArrayComp;

    public ScreenFFTautomerHashCodeComparator(int[] queryTautomerFragmentHash) {
        this.intArrayComp = new IntArrayFFHashCodeComparator(queryTautomerFragmentHash);
    }

    @Override
    public boolean check(TautomerFragmentHashDescriptor tautomerFragmentHashDescriptor) {
        return intArrayComp.check(tautomerFragmentHashDescriptor.getTautomerFragmentHash());
    }

}
