package beldetia.sss.search.options.converter;

/**
 * Converts a search option value to and from its string form.
 *
 * @param <T> the type of the option value
 */
public interface ValueConverter<T> {

    /**
     * @param currentValue the value held before, which the string form may refine
     * @param stringForm the string form
     * @return the value
     * @throws UnknownValueException if the string form is not recognised
     */
    T fromString(T currentValue, String stringForm);

    /**
     * @param value a value
     * @return its string form
     */
    String toString(T value);
}
