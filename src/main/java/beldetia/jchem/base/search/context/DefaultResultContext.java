package beldetia.jchem.base.search.context;

import java.io.Serializable;

/**
 * A result without dissimilarity. Holds plain values, so it can be sent to other nodes.
 */
public class DefaultResultContext extends ResultContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int cdId;
    private final byte[] extraInformation;

    public DefaultResultContext(int cdId, byte[] extraInformation) {
        this.cdId = cdId;
        this.extraInformation = extraInformation;
    }

    @Override
    public int getCdId() {
        return cdId;
    }

    @Override
    public float getDissimiliraty() {
        // Always 0, so ContextSimilarityComparator orders these results by cd_id alone.
        return 0;
    }

    @Override
    public byte[] getExtraInformation() {
        // Returned as held, not copied.
        return extraInformation;
    }
}
