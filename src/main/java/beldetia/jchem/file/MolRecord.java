package beldetia.jchem.file;

import beldetia.jchem.base.persist.impl.InputData;

import java.util.Collections;
import java.util.Map;

/**
 * One record read from a structure file: the structure and the values of its data fields.
 */
public class MolRecord {

    private final InputData structure;
    private final Map<String, String> fields;

    /**
     * @param structure the structure
     * @param fields the data field values by field name, or <code>null</code> for none
     */
    public MolRecord(InputData structure, Map<String, String> fields) {
        this.structure = structure;
        this.fields = fields == null ? Collections.<String, String>emptyMap() : fields;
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
        return fields.get(name);
    }
}
