/*
 * Compares results by cd_id alone; dissimilarity plays no part.
 */
package beldetia.jchem.base.search.context.comparator;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.Comparator;

/**
 * Orders results by ascending cd_id.
 */
public class ContextIdComparator implements Comparator<ResultContext> {

    @Override
    public int compare(ResultContext c1, ResultContext c2) {
        // Integer.compare avoids the overflow that subtracting ids could give.
        return Integer.compare(c1.getCdId(), c2.getCdId());
    }
}
