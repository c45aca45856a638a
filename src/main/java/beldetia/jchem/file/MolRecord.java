package beldetia.jchem.file;

import beldetia.jchem.base.persist.impl.InputData;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * One record read from a structure file: the structure and the values of its data fields.
 */
public class MolRecord {

    private final InputData structure;
    private final Map<String, String> fields;
    private final String text;

    /**
     * @param structure the structure
     * @param fields the data field values by field name, or <code>null</code> for none
     */
    public MolRecord(InputData structure, Map<String, String> fields) {
        this(structure, fields, null);
    }

    /**
     * @param structure the structure
     * @param fields the data field values by field name, or <code>null</code> for none
     * @param text the record as read from the file, or <code>null</code>
     */
    public MolRecord(InputData structure, Map<String, String> fields, String text) {
        this.structure = structure;
        // Never null after this, so getFieldValue needs no null check. The map given is kept, not
        // copied.
        this.fields = fields == null ? Collections.<String, String>emptyMap() : fields;
        this.text = text;
    }

    /**
     * @return the record as read from the file, or the structure if that is not known
     */
    public String getText() {
        // Without the record text, the structure bytes are decoded as UTF-8, the encoding
        // ImportFileHandler stores them in.
        return text != null ? text : new String(getMolFile(), StandardCharsets.UTF_8);
    }

    /**
     * @return the structure as bytes
     */
    public byte[] getMolFile() {
        return structure.getAsByteArray();
    }

    /**
     * @param name a field name
     * @return the value of the field, or <code>null</code> if the record has none
     */
    public String getFieldValue(String name) {
        // null is also returned for fields dropped when the record was read.
        return fields.get(name);
    }
}
