package beldetia.jchem.base.storage.acceptor;

import java.io.Serializable;

/**
 * Decides which structure ids (cd_id values) belong to a subset of a collection, e.g. the part of
 * a table that one search node keeps in its cache.
 */
public abstract class IdAcceptor implements Serializable {

    private static final long serialVersionUID = 2207165950286153327L;

    /**
     * @param id a structure id
     * @return true if the id belongs to the subset
     */
    public abstract boolean isAccepted(long id);

    /**
     * @param id a structure id, not null
     * @return true if the id belongs to the subset
     */
    public boolean isAccepted(Long id) {
        // Unboxing a null id throws NullPointerException.
        return isAccepted(id.longValue());
    }

    /**
     * @return true if every id is accepted, so no filtering is needed
     */
    public boolean isEverythingAccepted() {
        // False by default, so ids are tested one by one. Override it only when isAccepted is true
        // for every id.
        return false;
    }
}
