package beldetia.jchem.base.search.comparator;

/**
 * Checks if the given descriptor (an integer array) contains the query integer array as a subsequence.
 */
class IntArrayFFHashCodeComparator {
    /**
     * Hashes the query must find in order within the target; null disables the check.
     */
    private final int[] queryDescriptor;

    IntArrayFFHashCodeComparator(int[] queryDescriptor) {
        this.queryDescriptor = queryDescriptor;
    }

    /**
     * Returns true when either array is null, so missing data never filters a target out. Example:
     * query {3,7} against target {1,3,5,7} passes, against {7,3} fails.
     */
    protected boolean check(int[] targetDescriptor) {
        if (queryDescriptor == null || targetDescriptor == null) {
            return true;
        }
        final int targetLength = targetDescriptor.length;
        final int queryLength = queryDescriptor.length;
        // no match is possible
        if (queryLength > targetLength) {
            return false;
        }
        // Only moves forward, so query values must appear in the same order in the target.
        int targetStep = 0;

        for (int queryStep = 0; queryStep < queryLength; queryStep++) {
            // we try to find queryDescriptor[queryStep] in targetDescriptor's remaining suffix
            for (; targetStep < targetLength; targetStep++) {
                if (targetDescriptor[targetStep] == queryDescriptor[queryStep]) {
                    break;
                }
            }
            // no match is possible, because the query segment [queryStep, queryLength)
            // can not be found in the remaining suffix
            if ((queryLength - queryStep) > (targetLength - targetStep)) {
                return false;
            }
            // Steps past the matched element so the next query value cannot reuse it.
            targetStep++;
        }
        return true;
    }
}
