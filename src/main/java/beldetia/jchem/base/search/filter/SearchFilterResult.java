package beldetia.jchem.base.search.filter;

/**
 * The decision of a search filter about a target: hit or not, and the dissimilarity of the target
 * when a similarity filter computed one (0 otherwise). {@link #HIT} and {@link #NOT_HIT} are the
 * plain results without dissimilarity; filters compare them by identity.
 */
public class SearchFilterResult {

    /**
     * Shared instances: and and fromBoolean return them so that filters can test results by
     * identity.
     */
    public static final SearchFilterResult HIT = new SearchFilterResult(true, 0f);
    public static final SearchFilterResult NOT_HIT = new SearchFilterResult(false, 0f);

    private final boolean hit;
    private final float dissimilarity;

    public SearchFilterResult(boolean hit, float dissimilarity) {
        this.hit = hit;
        this.dissimilarity = dissimilarity;
    }

    /**
     * @return {@link #HIT} for true, {@link #NOT_HIT} for false
     */
    public static SearchFilterResult fromBoolean(boolean hit) {
        return hit ? HIT : NOT_HIT;
    }

    /**
     * Combines two results: a hit only if both are hits. The dissimilarity of the other result is
     * kept if it carries one, else this one's. Results without dissimilarity give the plain
     * constants.
     */
    public SearchFilterResult and(SearchFilterResult other) {
        boolean bothHit = hit && other.hit;
        // The other result's dissimilarity takes precedence. Example: (hit, 0.2).and(hit, 0.4)
        // gives 0.4, and (hit, 0.2).and(hit, 0) gives 0.2.
        float combinedDissimilarity = other.dissimilarity != 0f ? other.dissimilarity : dissimilarity;
        // A computed dissimilarity of exactly 0 cannot be told from none, so it also yields a
        // shared constant.
        if (combinedDissimilarity == 0f) {
            return fromBoolean(bothHit);
        }
        return new SearchFilterResult(bothHit, combinedDissimilarity);
    }

    public boolean isHit() {
        return hit;
    }

    /**
     * @return the dissimilarity of the target, 0 if none was computed
     */
    public float getDissimilarity() {
        return dissimilarity;
    }

    @Override
    public String toString() {
        return "hit=" + hit + ", dissimilarity=" + dissimilarity;
    }
}
