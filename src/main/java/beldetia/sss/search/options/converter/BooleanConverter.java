/*
 * Parses option strings into Boolean values and writes them back through one shared, stateless
 * instance. The current value plays no part in parsing.
 */
package beldetia.sss.search.options.converter;

/**
 * Converts boolean option values: "y", "yes", "true", "1" and "n", "no", "false", "0"
 * (case-insensitive).
 */
public final class BooleanConverter implements ValueConverter<Boolean> {

    /** The shared instance. */
    public static final BooleanConverter INSTANCE = new BooleanConverter();

    private BooleanConverter() {
    }

    @Override
    public Boolean fromString(Boolean currentValue, String stringForm) {
        // Null becomes the empty string, so it throws like unknown text; trimming and lowercasing
        // let " Yes " parse as true.
        String s = stringForm == null ? "" : stringForm.trim().toLowerCase();
        switch (s) {
            case "y": case "yes": case "true": case "1":
                return Boolean.TRUE;
            case "n": case "no": case "false": case "0":
                return Boolean.FALSE;
            default:
                throw new UnknownValueException(stringForm);
        }
    }

    @Override
    public String toString(Boolean value) {
        // Null writes as "n", so it reads back as FALSE.
        return Boolean.TRUE.equals(value) ? "y" : "n";
    }
}
