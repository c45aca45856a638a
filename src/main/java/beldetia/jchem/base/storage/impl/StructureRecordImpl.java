/*
 * Holds one structure-table row as a map from upper-cased column name to value, with a parallel
 * map of per-column types and a list of required column names. Typed getters turn whatever the
 * store put in (BigDecimal, Integer, byte[], String) into the interface's types. Setters for the
 * length-limited columns check against limits read from collection metadata when the record is
 * built. A private marker value stands for a column explicitly left unchanged. Fingerprints and
 * Markush descriptors live under numbered keys and are read back by walking consecutive numbers up
 * to the first gap.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.util.RowIdToStringUtil;
import beldetia.jchem.version.JChemVersionInfo;

import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of
 * {@link beldetia.jchem.base.storage.update.StructureRecord
 * StructureRecord}.
 */
public class StructureRecordImpl implements StructureRecord {

    /**
     * Taken from the table version at class load rather than a fixed literal, so a serialized
     * record is only accepted when both sides report the same value.
     */
    private static final long serialVersionUID =
            JChemVersionInfo.getJChemTableVersion();

    /**
     * Keys are upper-cased once here; every accessor looks values up by these exact strings, so a
     * value stored through setValue under a lower-case name is a separate entry.
     */
    private static final String ID_COLUMN_NAME =
            "cd_id".toUpperCase();
    private static final String STRUCTURE_COLUMN_NAME_STRING =
            "cd_structure".toUpperCase();
    private static final String ROW_ID_COLUMN_NAME =
            "rid".toUpperCase();
    /**
     * Second key that getRowid consults when the RID entry is absent or null.
     */
    private static final String ROW_ID_PSEUDOCOLUMN_NAME =
            "rowid".toUpperCase();
    private static final String MARKUSH_DATA_COLUMN_NAME =
            "cd_markush".toUpperCase();
    private static final String SMARTS_COLUMN_NAME =
            "cd_smarts".toUpperCase();    
    private static final String SMILES_COLUMN_NAME =
            "cd_smiles".toUpperCase();
    private static final String FORMULA_COLUMN_NAME =
            "cd_formula".toUpperCase();
    private static final String SORTABLE_FORMULA_COLUMN_NAME =
            "cd_sortable_formula".toUpperCase();
    private static final String MOL_WEIGHT_COLUMN_NAME =
            "cd_molweight".toUpperCase();
    private static final String HASH_COLUMN_NAME = 
            "cd_hash".toUpperCase();
    private static final String FLAGS_COLUMN_NAME = 
            "cd_flags".toUpperCase();
    private static final String PRECALCULATED_COLUMN_NAME = 
            "cd_pre_calculated".toUpperCase();
    /**
     * A 1-based index is appended to this prefix, giving keys such as CD_FP1 and CD_FP2.
     */
    private static final String FINGERPRINTS_PREFIX =
            "cd_fp".toUpperCase();
    /**
     * Suffix of Markush descriptor keys, built as descriptor id, a dot, then this name, e.g.
     * "0.MD_DATA".
     */
    private static final String DESCRIPTOR_COLUMN_NAME =
            "md_data".toUpperCase();
    
    /**
     * Column name to value; getValues hands out this same map, so changes made through it are seen
     * here.
     */
    private final Map<String, Object> records;
    /**
     * Per-column type objects, filled only by the four-argument setValue and cleared by
     * removeValue.
     */
    private final Map<String, Object> types;
    /**
     * Required column names, kept free of duplicates by setValue.
     */
    private final List<String> requiredFieldList;
    /**
     * Each limit starts at Integer.MAX_VALUE, so a length check can only reject a value once the
     * metadata constructor has found that column.
     */
    private int structureColumnMaxSize = Integer.MAX_VALUE;
    private int smartsColumnMaxSize = Integer.MAX_VALUE;
    private int smilesColumnMaxSize = Integer.MAX_VALUE;
    private int tautomerFragmentHashColumnMaxSize = Integer.MAX_VALUE;
    private int formulaColumnMaxSize = Integer.MAX_VALUE;
    private int sortableFormulaColumnMaxSize = Integer.MAX_VALUE;
    
    /**
     * Marker stored by setUnchanged; its toString returns null, so getters that render values with
     * toString (formula, SMARTS, SMILES, flags) read a marked column as null.
     */
    private static final class UnchangedValue implements Serializable {
        
        private static final long serialVersionUID = 7642853966648190221L;
        
        @Override
        public String toString() {
            return null;
        }
    }
    
    /**
     * Creates an empty <code>StructureRecordImpl</code> instance.
     * 
     * @throws PersistenceException
     */
    public StructureRecordImpl() throws PersistenceException {
        records = new HashMap<String, Object>();
        types = new HashMap<String, Object>();
        requiredFieldList = new ArrayList<String>();        
    }

    /**
     * Used by clone: maps and list are copied into new containers, but stored values such as byte
     * arrays are shared with the source record.
     */
    private StructureRecordImpl(StructureRecordImpl structureRecordImpl) {
        records = new HashMap<String, Object>(structureRecordImpl.records);
        types = new HashMap<String, Object>(structureRecordImpl.types);
        requiredFieldList = new ArrayList<String>(
                structureRecordImpl.requiredFieldList);
        structureColumnMaxSize = structureRecordImpl.structureColumnMaxSize;
        smartsColumnMaxSize = structureRecordImpl.smartsColumnMaxSize;
        smilesColumnMaxSize = structureRecordImpl.smilesColumnMaxSize;
        tautomerFragmentHashColumnMaxSize =
                structureRecordImpl.tautomerFragmentHashColumnMaxSize;
        formulaColumnMaxSize = structureRecordImpl.formulaColumnMaxSize;
        sortableFormulaColumnMaxSize =
                structureRecordImpl.sortableFormulaColumnMaxSize;
    }

    /**
     * Creates a <code>StructureRecordImpl</code> instance from the provided
     * collection column metadata.
     * 
     * @param cmd
     *            collection column metadata
     * @throws PersistenceException
     */
    public StructureRecordImpl(
            CollectionFieldMetaData<? extends CollectionFieldType> cmd)
            throws PersistenceException {
        // Starts from empty containers; each limit below is overwritten only when the metadata has
        // that column, so missing columns stay unlimited.
        this();
        CollectionFieldType cft = cmd.getField(STRUCTURE_COLUMN_NAME_STRING);
        if (cft != null) {
            structureColumnMaxSize = cft.getMaxSize();
        }
        cft = cmd.getField(SMARTS_COLUMN_NAME);
        if (cft != null) {
            smartsColumnMaxSize = cft.getMaxSize();
        }
        cft = cmd.getField(SMILES_COLUMN_NAME);
        if (cft != null) {
            smilesColumnMaxSize = cft.getMaxSize();
        }
        cft = cmd.getField(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName());
        if (null != cft) {
            tautomerFragmentHashColumnMaxSize = cft.getMaxSize();
        }
        cft = cmd.getField(FORMULA_COLUMN_NAME);
        if (null != cft) {
            formulaColumnMaxSize = cft.getMaxSize();
        }
        cft = cmd.getField(SORTABLE_FORMULA_COLUMN_NAME);
        if (null != cft) {
            sortableFormulaColumnMaxSize = cft.getMaxSize();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getId() {
        // Numeric ids may arrive as BigDecimal or Integer depending on how the row was read, and
        // both are widened to Long; the unchanged marker reads as null, and any other type fails
        // the final cast.
        Object value = records.get(ID_COLUMN_NAME);
        if (value instanceof UnchangedValue) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return (Long) value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(Long id) {
        records.put(ID_COLUMN_NAME, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getStructureAsByteArray() {
        // A byte[] is returned as stored, not copied; a String is converted by
        // ByteArrayConverterUtil; null, the marker or any other type yield null.
        Object structure = records.get(STRUCTURE_COLUMN_NAME_STRING);
        if (structure instanceof UnchangedValue) {
            return null;
        }
        if (structure instanceof byte[]) {
            return (byte[]) structure;
        }
        if (structure instanceof String) {
            return ByteArrayConverterUtil.convertToByteArray(
                    (String) structure);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStructureAsByteArray(byte[] structure)
            throws IllegalArgumentException {
        // Compares the byte count with the structure limit; null always passes. With a limit of
        // 100, a 101-byte array throws with the column name as the message and the record keeps
        // its old value.
        if (structure != null && structure.length > structureColumnMaxSize) {
            throw new IllegalArgumentException(STRUCTURE_COLUMN_NAME_STRING);
        }
        records.put(STRUCTURE_COLUMN_NAME_STRING, structure);
    }
    
    @Override
    public Object getValue(String fieldName) {
        return records.get(fieldName);
    }
    
    @Override
    public void setValue(String fieldName, Object value, boolean required) {
        // The value is stored first, then the required flag; passing false drops the name from the
        // required list even if it was required before.
        records.put(fieldName, value);
        if (required) {
            if (!requiredFieldList.contains(fieldName)) {
                requiredFieldList.add(fieldName);
            }
        }
        else {
            requiredFieldList.remove(fieldName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRowid() {
        // RID wins; ROWID is read only when RID is absent or null, and the conversion of either
        // value is left to RowIdToStringUtil.
        Object value = records.get(ROW_ID_COLUMN_NAME);
        if (value == null) {
            value = records.get(ROW_ID_PSEUDOCOLUMN_NAME);
        }
        return RowIdToStringUtil.toString(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowid(String rowid) {
        records.put(ROW_ID_COLUMN_NAME, rowid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getMarkushData() {
        // Unchecked cast: only a byte[] or null can be read back here.
        return (byte[]) records.get(MARKUSH_DATA_COLUMN_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMarkushData(byte[] markushData) {
        records.put(MARKUSH_DATA_COLUMN_NAME, markushData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSmarts() throws UnsupportedEncodingException {
        // A byte[] is decoded by ByteArrayConverterUtil, which is where the declared encoding
        // exception can arise; anything else is rendered with toString, so the marker yields null.
        Object smarts = records.get(SMARTS_COLUMN_NAME);
        if (smarts == null) {
            return null;
        }
        if (smarts instanceof byte[]) {
            return ByteArrayConverterUtil.convertToString((byte[]) smarts);
        }
        else {
            return smarts.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSmarts(String smarts) {
        // The limit is compared with the character count, not the encoded byte count.
        if (smarts != null && smarts.length() > smartsColumnMaxSize) {
            throw new IllegalArgumentException(SMARTS_COLUMN_NAME);    		
    	}
        records.put(SMARTS_COLUMN_NAME, smarts);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getSmiles() throws UnsupportedEncodingException {
        Object smiles = records.get(SMILES_COLUMN_NAME);
        if (smiles == null) {
            return null;
        }
        if (smiles instanceof byte[]) {
            return ByteArrayConverterUtil.convertToString((byte[]) smiles);
        }
        else {
            return smiles.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSmiles(String smiles) {
        if (smiles != null && smiles.length() > smilesColumnMaxSize) {
            throw new IllegalArgumentException(SMILES_COLUMN_NAME);
    	}
        records.put(SMILES_COLUMN_NAME, smiles);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormula() {
        Object formula = records.get(FORMULA_COLUMN_NAME);
        // A marked column gives null here through the marker's toString.
        return formula == null ? null : formula.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFormula(String formula) {
        if (formula != null && formula.length() > formulaColumnMaxSize) {
            throw new IllegalArgumentException(FORMULA_COLUMN_NAME);
    	}
        records.put(FORMULA_COLUMN_NAME, formula);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSortableFormula() {
        Object sortableFormula = records.get(SORTABLE_FORMULA_COLUMN_NAME);
        return sortableFormula == null ? null : sortableFormula.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSortableFormula(String sortableFormula) {
        if (sortableFormula != null && sortableFormula.length() > sortableFormulaColumnMaxSize) {
            throw new IllegalArgumentException(SORTABLE_FORMULA_COLUMN_NAME);
    	}
        records.put(SORTABLE_FORMULA_COLUMN_NAME, sortableFormula);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double getMolWeight() {
        // No numeric conversion, unlike getId: only a Double or null can be read back.
        return (Double) records.get(MOL_WEIGHT_COLUMN_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMolWeight(Double molweight) {
        records.put(MOL_WEIGHT_COLUMN_NAME, molweight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getHash() {
        // Accepts Integer, or BigDecimal narrowed with intValue; any other type, the marker
        // included, throws with the class name in the message.
        Object hash = records.get(HASH_COLUMN_NAME);
        if (hash == null) {
            return null;
        }
        if (hash instanceof Integer) {
            return (Integer) hash;
        }
        if (hash instanceof BigDecimal) {
            return ((BigDecimal) hash).intValue();
        }
        throw new UnsupportedOperationException(
                "Invalid type of hash value: " + hash.getClass().getName());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setHash(Integer hash) {
        records.put(HASH_COLUMN_NAME, hash);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StructureFlagSet getFlags() {
        // Flags are kept in their string form, matching setFlags; fromString receives null when
        // the column is absent or marked unchanged.
        Object flags = records.get(FLAGS_COLUMN_NAME);
        return StructureFlagSet.fromString(
                flags == null ? null : flags.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlags(StructureFlagSet flags) {
        records.put(FLAGS_COLUMN_NAME, flags == null ? null : flags.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getPreCalculated() {
        return (Integer) records.get(PRECALCULATED_COLUMN_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreCalculated(Integer preCalculated) {
        records.put(PRECALCULATED_COLUMN_NAME, preCalculated);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getFingerPrints() {
        // Reads CD_FP1, CD_FP2 and so on until a key is missing or null, so a gap ends the array:
        // with CD_FP1, CD_FP2 and CD_FP4 set, the result has two elements. The capacity of 512 is
        // only an initial size.
        Collection<Integer> c = new ArrayList<Integer>(512);
        Object value;
        int id = 1;
        while ((value = getValue(FINGERPRINTS_PREFIX + id)) != null) {
            if (value instanceof BigDecimal) {
                c.add(((BigDecimal) value).intValue());                
            }
            else {
                c.add((Integer) value);
            }
            id++;
        }
        return Ints.toArray(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFingerPrints(int[] fingerPrints) {
        // A null array leaves the record as it is. Existing higher-numbered keys are not removed,
        // so storing three values over five earlier ones leaves CD_FP4 and CD_FP5, and
        // getFingerPrints then returns five.
        if (fingerPrints != null) {
            for (int i = 0; i < fingerPrints.length; i++) {
                records.put(FINGERPRINTS_PREFIX + (i + 1), fingerPrints[i]);
            }            
        }
    }

    //
    // Implementation specific part
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getValues() {
        // Returns the live map, not a copy.
        return records;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getType(String fieldName) {
        return types.get(fieldName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String fieldName, Object value, Object type, boolean required) {
        // Stores value and required flag through the three-argument overload, then records the
        // type, even a null one.
        setValue(fieldName, value, required);
        types.put(fieldName, type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnchanged(String fieldName) {
        // Each call stores a new marker, and because required is false the column also leaves the
        // required list.
        setValue(fieldName, new UnchangedValue(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnchanged(String fieldName) {
        // An absent key counts as unchanged, but a key mapped to null does not: after
        // setSmiles(null), isUnchanged("CD_SMILES") is false.
        return !records.containsKey(fieldName) ||
                records.get(fieldName) instanceof UnchangedValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIdUnchanged() {
        setUnchanged(ID_COLUMN_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStructureUnchanged() {
        setUnchanged(STRUCTURE_COLUMN_NAME_STRING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStructureUnchanged() {
        return isUnchanged(STRUCTURE_COLUMN_NAME_STRING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStructureAsString() throws PersistenceException {
        // Null here covers an absent column, the marker and any stored type other than byte[] or
        // String.
        byte[] structure = getStructureAsByteArray();
        if (structure == null) {
            return null;
        }
        return ByteArrayConverterUtil.convertToString(structure);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeValue(String fieldName) {
        // Clears all three structures together, so no stale type or required entry outlives the
        // value.
        records.remove(fieldName);
        types.remove(fieldName);
        requiredFieldList.remove(fieldName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getRequiredFieldList() {
        // The live list is returned; callers adding or removing names change this record.
        return requiredFieldList;
    }

    @Override
    public StructureRecord clone() {
        // Goes through the copy constructor, so the clone has its own maps and list but shares
        // stored values.
        return new StructureRecordImpl(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName() + "[");
        sb.append("records=" + records.toString());
        sb.append(", types=" + types.toString());
        sb.append(", requiredFieldList=" + requiredFieldList.toString());
        sb.append(", structureColumnMaxSize=" + structureColumnMaxSize);
        sb.append(", smartsColumnMaxSize=" + smartsColumnMaxSize);
        sb.append(", smilesColumnMaxSize=" + smilesColumnMaxSize);
        sb.append(", tautomerFragmentHashColumnMaxSize=" + tautomerFragmentHashColumnMaxSize);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void setMarkushDescriptor(int descriptorId, byte[] descriptorData) {
        // Stored as not required under a key such as "2.MD_DATA" for descriptor id 2.
        setValue(descriptorId + "." + DESCRIPTOR_COLUMN_NAME,
                 descriptorData, false);
    }

    @Override
    public byte[] getMarkushDescriptor(int descriptorId) {
        return (byte[]) getValue(descriptorId + "." + DESCRIPTOR_COLUMN_NAME);
    }

    @Override
    public int getMarkushDescriptorCount() {
        int i = 0;
        // Counts consecutive ids from 0 and stops at the first gap: with ids 0, 1 and 3 present
        // the count is 2. containsKey is used, so an id mapped to null still counts.
        while (records.containsKey(i + "." + DESCRIPTOR_COLUMN_NAME)) {
            i++;
        }
        return i;
    }

    @Override
    public Integer getTautomerHash() {
        // The key is the upper-cased CdTableField name, built anew on each call; BigDecimal values
        // are narrowed with intValue, and other types are cast to Integer.
        Object tautomerHash =
                records.get(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase());
        if (tautomerHash == null) {
            return null;
        }
        if (tautomerHash instanceof BigDecimal) {
            return ((BigDecimal) tautomerHash).intValue();
        }
        return (Integer) tautomerHash;
    }
    
    @Override
    public void setTautomerHash(Integer tautomerHash) {
        records.put(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase(), tautomerHash);
    }

    @Override
    public int[] getTautomerFragmentHash() throws UnsupportedEncodingException {
        // The hashes are kept as one string, encoded and decoded by PersistenceSupport; only a
        // String or null can be read back.
        String fragmentHashString = (String) records.get(
               CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName().toUpperCase());
        if (null == fragmentHashString) {
            return null;
        }
        return PersistenceSupport.getIntArrayFromString(fragmentHashString);
    }

    @Override
    public void setTautomerFragmentHash(int[] fragmentHash)
            throws IllegalArgumentException {
        // The limit applies to the encoded string's length, not to the number of hashes, and it is
        // checked before anything is stored.
        final String fragmentHashString =
                PersistenceSupport.getStringFromIntArray(fragmentHash);
        if (fragmentHashString != null && fragmentHashString.length()
                > tautomerFragmentHashColumnMaxSize) {
            throw new IllegalArgumentException(
                    CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName());
        }
        records.put(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName().toUpperCase(),
                fragmentHashString);
    }
    
    @Override
    public byte[] getScreenDescriptor() {
        // A byte[] is returned as stored, a String is decoded as Base64, and anything else, the
        // marker included, gives null.
        Object value = records.get(CdTableField.SCREEN_DESCRIPTOR_FIELD.getFieldName().toUpperCase());
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        else if (value instanceof String) {
            return Base64Converter.decode((String) value);
        }
        return null;
    }

    @Override
    public void setScreenDescriptor(byte[] data) {
        // The data is stored Base64-encoded, matching the decode in getScreenDescriptor; null
        // still stores the key, so the column no longer counts as unchanged.
        String value = null;
        if (data == null) {
            value = null;
        }
        else {
            value = Base64Converter.encode(data);
        }
        records.put(CdTableField.SCREEN_DESCRIPTOR_FIELD.getFieldName().toUpperCase(), value);
    }

}
