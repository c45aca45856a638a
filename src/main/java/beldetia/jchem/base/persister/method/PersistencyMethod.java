package beldetia.jchem.base.persister.method;

import java.util.Optional;

/**
 * Converts objects to a persisted form and back.
 *
 * @param <T> type of the objects
 * @param <P> type of the persisted form
 */
public interface PersistencyMethod<T, P> {

    /**
     * @param object the object to persist
     * @return its persisted form, empty if there is none
     */
    Optional<P> write(T object);

    /**
     * @param persisted a persisted form
     * @return the object, empty if there is none
     */
    Optional<T> read(P persisted);
}
