package beldetia.jchem.base.search.context.comparator;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.Comparator;

/**
 * Orders results by ascending dissimilarity, so the most similar come first; equal
 * dissimilarities are ordered by ascending cd_id.
 */
public class ContextSimilarityComparator implements Comparator<ResultContext> {

    @Override
    public int compare(ResultContext c1, ResultContext c2) {
        // Float.compare orders -0.0 before 0.0 and puts NaN after every other value.
        int result = Float.compare(c1.getDissimiliraty(), c2.getDissimiliraty());
        if (result == 0) {
            // The tie-break on cd_id makes the order of equally similar results fixed.
            result = Integer.compare(c1.getCdId(), c2.getCdId());
        }
        return result;
    }
}
