/*
 * Sets up a post-filtering search task. The class adds nothing but a constructor, so all of its
 * work comes from AbstractFilteringCallable.
 */
package beldetia.jchem.db.filterquery;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.FilteringJChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the post-filtering search (the hits are filtered by the filter query) as a task.
 */
public class PostFilteringCallable extends AbstractFilteringCallable {

    /**
     * The stop flag is a shared AtomicBoolean, so a stop the caller sets after construction is
     * seen through the same object.
     */
    public PostFilteringCallable(IntVector sortedFilterIDList, IntVector sortedFilterIDNotList,
            FilteringJChemSearch filteringJChemSearch, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested, int runMode,
            DistributedSearchParameters searchParameters) {
        // Every argument goes to the superclass unchanged and in the same order.
        super(sortedFilterIDList, sortedFilterIDNotList, filteringJChemSearch, filteringDBParams,
                isStopRequested, runMode, searchParameters);
    }
}
