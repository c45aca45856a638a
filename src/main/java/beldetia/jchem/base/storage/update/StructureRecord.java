package beldetia.jchem.base.storage.update;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlagSet;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * One row of a structure collection: the structure, the values computed from it (fingerprints,
 * hashes, formula, ...) and any further column values, keyed by column name. A field that was
 * never set, or was marked unchanged, is left as it is when the record is written.
 */
public interface StructureRecord extends Serializable, Cloneable {

    /**
     * @return a copy of the record; the field values themselves are shared
     */
    StructureRecord clone();

    /** @return the fingerprint ints (cd_fp1, cd_fp2, ...) */
    int[] getFingerPrints();

    /** @return the structure flags */
    StructureFlagSet getFlags();

    /** @return the molecular formula */
    String getFormula();

    /** @return the structure hash */
    Integer getHash();

    /** @return the record id (cd_id), null if not yet known */
    Long getId();

    /** @return the Markush data */
    byte[] getMarkushData();

    /**
     * @param descriptorId index of the descriptor
     * @return the data of the descriptor
     */
    byte[] getMarkushDescriptor(int descriptorId);

    /** @return number of the descriptors of the record */
    int getMarkushDescriptorCount();

    /** @return the molecular weight */
    Double getMolWeight();

    /** @return the precalculated marker (cd_pre_calculated) */
    Integer getPreCalculated();

    /** @return names of the fields that must be written */
    List<String> getRequiredFieldList();

    /** @return the row id of the database, if it has one */
    String getRowid();

    /** @return the screening descriptor */
    byte[] getScreenDescriptor();

    /** @return the SMARTS of a query structure */
    String getSmarts() throws UnsupportedEncodingException;

    /** @return the SMILES of the structure */
    String getSmiles() throws UnsupportedEncodingException;

    /** @return the formula in sortable form */
    String getSortableFormula();

    /** @return the structure (cd_structure) */
    byte[] getStructureAsByteArray();

    /** @return the structure as text */
    String getStructureAsString() throws PersistenceException;

    /** @return the tautomer fragment hashes */
    int[] getTautomerFragmentHash() throws UnsupportedEncodingException;

    /** @return the tautomer hash */
    Integer getTautomerHash();

    /**
     * @param fieldName name of a field
     * @return the type given for the field, may be null
     */
    Object getType(String fieldName);

    /**
     * @param fieldName name of a field
     * @return the value of the field
     */
    Object getValue(String fieldName);

    /** @return all field values by name */
    Map<String, Object> getValues();

    /** @return true if the structure is left as it is */
    boolean isStructureUnchanged();

    /**
     * @param fieldName name of a field
     * @return true if the field is left as it is
     */
    boolean isUnchanged(String fieldName);

    /** @param fieldName name of the field to remove */
    void removeValue(String fieldName);

    /** @param fingerPrints the fingerprint ints */
    void setFingerPrints(int[] fingerPrints);

    /** @param flags the structure flags */
    void setFlags(StructureFlagSet flags);

    /** @param formula the molecular formula */
    void setFormula(String formula);

    /** @param hash the structure hash */
    void setHash(Integer hash);

    /** @param id the record id */
    void setId(Long id);

    /** Leaves the id as it is. */
    void setIdUnchanged();

    /** @param markushData the Markush data */
    void setMarkushData(byte[] markushData);

    /**
     * @param descriptorId index of the descriptor
     * @param descriptorData the data of the descriptor
     */
    void setMarkushDescriptor(int descriptorId, byte[] descriptorData);

    /** @param molWeight the molecular weight */
    void setMolWeight(Double molWeight);

    /** @param preCalculated the precalculated marker */
    void setPreCalculated(Integer preCalculated);

    /** @param rowid the row id of the database */
    void setRowid(String rowid);

    /** @param data the screening descriptor */
    void setScreenDescriptor(byte[] data);

    /** @param smarts the SMARTS of a query structure */
    void setSmarts(String smarts);

    /** @param smiles the SMILES of the structure */
    void setSmiles(String smiles);

    /** @param sortableFormula the formula in sortable form */
    void setSortableFormula(String sortableFormula);

    /**
     * @param structure the structure
     * @throws IllegalArgumentException if it does not fit the structure column
     */
    void setStructureAsByteArray(byte[] structure) throws IllegalArgumentException;

    /** Leaves the structure as it is. */
    void setStructureUnchanged();

    /**
     * @param fragmentHash the tautomer fragment hashes
     * @throws IllegalArgumentException if they do not fit their column
     */
    void setTautomerFragmentHash(int[] fragmentHash) throws IllegalArgumentException;

    /** @param tautomerHash the tautomer hash */
    void setTautomerHash(Integer tautomerHash);

    /** @param fieldName name of the field to leave as it is */
    void setUnchanged(String fieldName);

    /**
     * @param fieldName name of a field
     * @param value the value
     * @param required whether the field must be written
     */
    void setValue(String fieldName, Object value, boolean required);

    /**
     * @param fieldName name of a field
     * @param value the value
     * @param type the type of the value (e.g. a {@link java.sql.Types} code)
     * @param required whether the field must be written
     */
    void setValue(String fieldName, Object value, Object type, boolean required);
}
