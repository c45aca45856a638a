/*
 * Sets up a pre-filtering search task. Its only member is a constructor, so its behaviour is
 * inherited from AbstractFilteringCallable.
 */
package beldetia.jchem.db.filterquery;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.FilteringJChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the pre-filtering search (the filter query restricts the searched rows) as a task.
 */
public class PreFilteringCallable extends AbstractFilteringCallable {

    /**
     * Takes the same parameters as PostFilteringCallable, so either task can be built from the
     * same values.
     */
    public PreFilteringCallable(IntVector sortedFilterIDList, IntVector sortedFilterIDNotList,
            FilteringJChemSearch filteringJChemSearch, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested, int runMode,
            DistributedSearchParameters searchParameters) {
        // The arguments are forwarded as given; nothing is checked or copied here.
        super(sortedFilterIDList, sortedFilterIDNotList, filteringJChemSearch, filteringDBParams,
                isStopRequested, runMode, searchParameters);
    }
}
