/*
 * A single shared id filter that passes every id and reports so through isEverythingAccepted, so
 * callers can see that no filtering is needed.
 */
package beldetia.jchem.base.storage.acceptor;

/**
 * Accepts every id.
 */
public final class AllAcceptor extends IdAcceptor {

    private static final long serialVersionUID = -6467711908640478025L;

    /** The only instance. */
    public static final IdAcceptor INSTANCE = new AllAcceptor();

    private AllAcceptor() {
    }

    @Override
    public boolean isAccepted(long id) {
        return true;
    }

    @Override
    public boolean isEverythingAccepted() {
        return true;
    }

    /**
     * Deserialization would otherwise create a second object, so returning INSTANCE keeps one
     * shared acceptor.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
