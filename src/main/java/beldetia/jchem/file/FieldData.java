package beldetia.jchem.file;

/**
 * A named field value of a structure record.
 */
public class FieldData {

    private final String name;
    private final String value;

    /**
     * @param name the field name
     * @param value the value, may be null
     */
    public FieldData(String name, String value) {
        // Neither argument is checked; a null name or value is stored as given.
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
