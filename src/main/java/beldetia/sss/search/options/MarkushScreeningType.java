package beldetia.sss.search.options;

import beldetia.sss.search.options.converter.UnknownValueException;

/**
 * How Markush targets are screened.
 */
public enum MarkushScreeningType {

    /** Screening on atom statistics. */
    ATOMSTAT("atomstat"),

    /** Screening on fingerprints. */
    FINGERPRINT("fingerprint");

    private final String name;

    MarkushScreeningType(String name) {
        this.name = name;
    }

    /**
     * @param s the name of a type (case-insensitive)
     * @return the type
     * @throws UnknownValueException if no type has that name
     */
    public static MarkushScreeningType fromString(String s) {
        // Null becomes "", which matches no type and throws. Names are trimmed, so " Fingerprint "
        // gives FINGERPRINT.
        String t = s == null ? "" : s.trim();
        for (MarkushScreeningType type : values()) {
            if (type.name.equalsIgnoreCase(t)) {
                return type;
            }
        }
        // The exception carries the value as given, null included.
        throw new UnknownValueException(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
