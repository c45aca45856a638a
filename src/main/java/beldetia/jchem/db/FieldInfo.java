package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class storing information about data table fields.
 */
public class FieldInfo {
    public static final Logger LOG = Logger.getLogger(FieldInfo.class.getName());

    private final String name;
    private final int type;
    private final String typeName;
    private String otherName;
    private Object value;
    private boolean chemTermBased;

    /**
     * Builds a fresh list on every call; all entries are upper-cased so lookups must upper-case
     * the probed name too.
     */
    private static List<String> getReservedColumnNames() {
        List<String> list = new ArrayList<String>();
        String[] fields = FieldConstants.RESERVED_FIELD_NAMES;
        for (int i = 0; i < fields.length; i++) {
            list.add(fields[i].toUpperCase());
        }
        for (CdTableField cdTableField: CdTableField.values()) {
        	list.add(cdTableField.getFieldName().toUpperCase());
        }
        return list;
    }

    public static boolean isReservedColumnName(String name) {
        // Throws NullPointerException on a null name; the match is case-insensitive because both
        // sides are upper-cased.
        name = name.toUpperCase();
        // Any name beginning with CD_FP counts as reserved, even if it appears in neither list.
        return getReservedColumnNames().contains(name) || name.startsWith("CD_FP");
    }

    /**
     * Constructs a FieldInfo instance.
     * @param name the field name
     * @param type the field type
     * @param typeName the field type name
     */
    public FieldInfo(String name, int type, String typeName) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format("Instantiating FieldInfo(%s, %d, %s)", name, type, typeName));
        }
        // Names are stored upper-cased, so getName and toString never return the caller's original
        // casing.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = null;
        this.value = null;
    }

    /**
     * Constructs a FieldInfo instance.
     * @param name the field name
     * @param type the field type
     * @param typeName the field type name
     * @param otherName other field name
     */
    public FieldInfo(String name, int type, String typeName, String otherName) {
        // Unlike the other constructor, this one logs nothing; the name is still upper-cased.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = otherName;
        this.value = null;
    }

    /**
     * Returns the field name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns other field name.
     */
    public final String getOtherName() {
        return otherName;
    }

    /**
     * Returns the field type.
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns the field type name.
     */
    public final String getTypeName() {
        return typeName;
    }

    /**
     * Returns the field value.
     */
    public final Object getValue() {
        return value;
    }

    /**
     * Checks whether the field type is "auto-incremented".
     */
    public final boolean isAutoIncremented() {
        // Throws NullPointerException while otherName is null, which is its state after the
        // three-argument constructor until setOtherName is called.
        return (otherName.equals("[Auto incrementing]"));
    }

    /**
     * Checks whether the field is connected to some field of an imported file.
     */
    public final boolean isConnected() {
        // A null otherName throws here rather than counting as not connected.
        return (!otherName.equals("[Not connected]"));
    }

    /**
     * Checks whether the field is a "molecule name" field.
     */
    public final boolean isMolName() {
        return (otherName.equals("[Molecule name]"));
    }

    /**
     * Checks whether the field is a fingerprint.
     */
    public final boolean isFingerprint() {
        // The stored name is already upper case, so lowering it here only serves the lower-case
        // prefix literal.
        return name.toLowerCase().startsWith("cd_fp");
    }

    /**
     * Checks whether the field is the ID field.
     */
    public final boolean isId() {
        return name.equalsIgnoreCase("cd_id");
    }

    /**
     * Checks whether the field is the structure field.
     */
    public final boolean isStructure() {
        return name.equalsIgnoreCase("cd_structure");
    }

    /**
     * Checks whether the field is the SMILES field.
     */
    public final boolean isSmiles() {
        return name.equalsIgnoreCase("cd_smiles");
    }

    /**
     * Checks whether the field is the formula field.
     */
    public final boolean isFormula() {
        return name.equalsIgnoreCase("cd_formula");
    }

    /**
     * Checks whether the field is the sortable formula field.
     */
    public final boolean isSortableFormula() {
        return name.equalsIgnoreCase("cd_sortable_formula");
    }

    /**
     * Checks whether the field is the molecular weight field.
     */
    public final boolean isMolWeight() {
        return name.equalsIgnoreCase("cd_molweight");
    }

    /**
     * Checks whether the field is the hash code field.
     */
    public final boolean isHash() {
        return name.equalsIgnoreCase("cd_hash");
    }

    /**
     * Checks whether the field is the flags field.
     */
    public final boolean isFlags() {
        return name.equalsIgnoreCase("cd_flags");
    }

    /**
     * Checks whether the field is the time stamp field.
     */
    public final boolean isDate() {
        return name.equalsIgnoreCase("cd_timestamp");
    }

    /**
     * Checks whether the field is the field with pre-calculated information.
     */
    public final boolean isPrecalculated() {
        return name.equalsIgnoreCase("cd_pre_calculated");
    }

    /**
     * Sets other field name.
     */
    public final void setOtherName(String name) {
        otherName = name;
    }

    /**
     * Sets current field value.
     */
    public final void setValue(Object value) {
        this.value = value;
    }

    /**
     * Converts and sets current field value.
     */
    public final void setValue(int dbType, String value, int sqlType)
                                  throws SQLException {
        // Replaces the value with the converted form; on a conversion failure the SQLException
        // propagates and the previous value is left unchanged.
        this.value = TypeConverter.convert(dbType, value, sqlType);
    }

    /**
     * Returns a textual description of the field info - the field name.
     */
    public String toString() {
        return getName();
    }

    /**
     * Is the field based on a chem term?
     * 
     * @return True in case of field is based on a ChemTerms function, False
     *         otherwise
     */
    public synchronized boolean isChemTermBased() {
        return this.chemTermBased;
    }

    /**
     * Sets the information if the field is based on a ChemTerms function.
     * 
     * @param chemTermBased true if the field is based on a ChemTerms function
     */
    public synchronized void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }
}
