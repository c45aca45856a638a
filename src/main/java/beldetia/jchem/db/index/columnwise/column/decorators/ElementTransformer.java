package beldetia.jchem.db.index.columnwise.column.decorators;

/**
 * Converts column elements to the form a backend column stores, and back.
 *
 * @param <O> the original element type
 * @param <T> the transformed (stored) element type
 */
public interface ElementTransformer<O, T> {

    /**
     * @param original the original element
     * @return the form to store
     */
    T transform(O original);

    /**
     * @param transformed the stored form
     * @return the original element
     */
    O transformBack(T transformed);
}
