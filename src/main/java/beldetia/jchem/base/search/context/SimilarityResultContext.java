package beldetia.jchem.base.search.context;

/**
 * A result of a similarity search: the plain values together with the dissimilarity.
 */
public class SimilarityResultContext extends DefaultResultContext {

    private static final long serialVersionUID = 1L;

    /**
     * Kept besides the plain values that the parent class sends along.
     */
    private final float dissimilarity;

    /**
     * The dissimilarity comes second here, while the parent constructor takes cdId and
     * extraInformation only.
     */
    public SimilarityResultContext(int cdId, float dissimilarity, byte[] extraInformation) {
        super(cdId, extraInformation);
        this.dissimilarity = dissimilarity;
    }

    @Override
    public float getDissimiliraty() {
        return dissimilarity;
    }
}
