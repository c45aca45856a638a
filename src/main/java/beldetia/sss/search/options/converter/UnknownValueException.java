package beldetia.sss.search.options.converter;

/**
 * Signals an option value that a converter does not recognise.
 */
public class UnknownValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownValueException(String value) {
        // The message carries the value as given; a null value reads as "null".
        super("Unknown option value: " + value);
    }
}
