package beldetia.jchem.version;

/**
 * The version of the layout of a structure table. It is stored in the property table as a
 * number; a dotted form "major.minor.patch" is read as major * 10000 + minor * 100 + patch.
 */
public class TableVersion {

    private final int version;

    /**
     * @param version the version as a number or in dotted form
     * @throws NumberFormatException if the text is neither
     * @throws NullPointerException if the text is null
     */
    public TableVersion(String version) {
        String text = version.trim();
        if (text.indexOf('.') < 0) {
            // A plain number is taken as is, e.g. "10000".
            this.version = Integer.parseInt(text);
        } else {
            // Each part takes two decimal places: "1.2.3" gives 10203 and "1.2" gives 10200. Parts
            // after the third are ignored.
            String[] parts = text.split("\\.");
            int value = 0;
            for (int i = 0; i < 3; i++) {
                value = value * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
            }
            this.version = value;
        }
    }

    public TableVersion(int version) {
        this.version = version;
    }

    /**
     * @param version the version number; it must fit an int
     */
    public TableVersion(long version) {
        // Math.toIntExact throws ArithmeticException when the value does not fit an int.
        this(Math.toIntExact(version));
    }

    /**
     * @return the version number
     */
    public int toInt() {
        return version;
    }

    /**
     * @return the version number as stored in the property table
     */
    @Override
    public String toString() {
        return Integer.toString(version);
    }
}
