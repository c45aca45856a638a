package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.Map;

/**
 * Signals that a structure record could not be made from a structure. It carries the Chemical
 * Terms and descriptor errors collected for the structure and the partly built record.
 */
public class StructureRecordMakerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are transient, so they are not written when the exception is serialized; a copy
     * read back from a stream has both maps and the record set to null.
     */
    private transient Map<String, Exception> ctErrors;
    private transient Map<String, Exception> mdErrors;
    private transient StructureRecord structureRecord;

    public StructureRecordMakerException(String message) {
        super(message);
    }

    public StructureRecordMakerException(Exception cause) {
        super(cause);
    }

    public StructureRecordMakerException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * @param ctErrors the Chemical Terms errors, by column name
     */
    public void setCtErrors(Map<String, Exception> ctErrors) {
        // The map is kept as given, not copied, so later changes the caller makes to it are seen
        // here.
        this.ctErrors = ctErrors;
    }

    /**
     * @param mdErrors the descriptor errors, by descriptor name
     */
    public void setMdErrors(Map<String, Exception> mdErrors) {
        this.mdErrors = mdErrors;
    }

    /**
     * @param structureRecord the record as far as it was built
     */
    public void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
    }
}
