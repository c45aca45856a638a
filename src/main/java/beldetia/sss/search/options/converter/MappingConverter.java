package beldetia.sss.search.options.converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converter backed by a name to value mapping that subclasses set up in
 * {@link #establishMapping()}. Names are matched case-insensitively.
 *
 * @param <T> the type of the option value
 */
public abstract class MappingConverter<T> implements ValueConverter<T> {

    private final Map<String, Object> mapping = new LinkedHashMap<>();

    protected MappingConverter() {
        // Called from the superclass constructor, before subclass fields are initialized.
        // establishMapping must not rely on them.
        establishMapping();
    }

    /**
     * Adds the name to value pairs with {@link #map(String, Object)}.
     */
    protected abstract void establishMapping();

    /**
     * @param name the string form
     * @param value the value it stands for
     */
    protected void map(String name, Object value) {
        // Names are stored uppercase, so a later name differing only in case replaces the earlier
        // value.
        mapping.put(name.toUpperCase(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fromString(T currentValue, String stringForm) {
        // A null string or an unknown name both throw, with the value as given.
        Object value = stringForm == null ? null : mapping.get(stringForm.trim().toUpperCase());
        if (value == null) {
            throw new UnknownValueException(stringForm);
        }
        return (T) value;
    }

    @Override
    public String toString(T value) {
        // Iteration follows insertion order, so a value mapped under several names returns the
        // first name, in uppercase.
        for (Map.Entry<String, Object> e : mapping.entrySet()) {
            if (e.getValue().equals(value)) {
                return e.getKey();
            }
        }
        throw new UnknownValueException(String.valueOf(value));
    }
}
