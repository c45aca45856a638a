package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.version.JChemVersionInfo;

import java.io.Serializable;

/**
 * A helper class to hold an identifier together with the structure record.
 */
class StructureRecordWithIdentifier implements Serializable {

    private static final long serialVersionUID =
            JChemVersionInfo.getJChemTableVersion();

    private final StructureRecord record;
    private final String identifier;

    /**
     * Holds an identifier alongside a record. Neither value is checked, so either may be null.
     */
    StructureRecordWithIdentifier(StructureRecord record, String identifier) {
        this.record = record;
        this.identifier = identifier;
    }

    /**
     * @return the structure record
     */
    public StructureRecord getRecord() {
        return record;
    }

    /**
     * @return the identifier of the structure record
     */
    public String getIdentifier() {
        return identifier;
    }

}
