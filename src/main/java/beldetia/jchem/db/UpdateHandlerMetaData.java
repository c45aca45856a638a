package beldetia.jchem.db;

import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.standardizer.Standardizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a structure table that the computation of its column values needs: table
 * type, fingerprint sizes, standardization, Chemical Terms columns and molecular descriptors.
 * They are read from the table's metadata once, when the object is made.
 */
public class UpdateHandlerMetaData {

    /**
     * Every field is read once in the constructor, so later changes to the table's metadata are
     * not seen by this object.
     */
    private final StructureCollectionType collectionType;
    private final List<String> insertDescriptorNames;
    private final List<String> updateDescriptorNames;
    private final Map<String, String> descriptorTypes;
    private final Map<String, String> descriptorSettings;
    private final String[] chemTermColumns;
    /**
     * Holds one entry per Chemical Terms column, filled in the constructor; any other name maps to
     * nothing.
     */
    private final Map<String, String> chemTermExpressions = new HashMap<>();
    private final int numberOfStructuralFPColumns;
    private final String structuralKeys;
    private final int numberOfCombinedFPColumns;
    private final int numberOfEdges;
    private final int numberOfOnes;
    private final String standardizerConfig;
    private final TautomerEqualityMode tautomerEqualityMode;
    private final boolean compressedStructureFieldSupported;

    /**
     * @param scmd the metadata of the table
     * @param inserting whether rows are inserted (or else updated); the descriptor lists
     *                  already tell what each case computes
     * @param insertDescriptorNames the descriptors computed on insert
     * @param updateDescriptorNames the descriptors computed on update
     * @param descriptorTypes the descriptor types by descriptor name
     * @param descriptorSettings the descriptor settings by descriptor name
     * @throws PersistenceException if the metadata cannot be read
     */
    public UpdateHandlerMetaData(StructureCollectionMetaData scmd, boolean inserting,
            List<String> insertDescriptorNames, List<String> updateDescriptorNames,
            Map<String, String> descriptorTypes, Map<String, String> descriptorSettings)
            throws PersistenceException {
        // Null lists and maps become empty ones, so the getters never return null. Non-null
        // arguments are kept as given, not copied, so later changes made by the caller show
        // through.
        this.insertDescriptorNames = orEmpty(insertDescriptorNames);
        this.updateDescriptorNames = orEmpty(updateDescriptorNames);
        this.descriptorTypes = descriptorTypes == null
                ? Collections.<String, String>emptyMap() : descriptorTypes;
        this.descriptorSettings = descriptorSettings == null
                ? Collections.<String, String>emptyMap() : descriptorSettings;
        this.collectionType = scmd.getCollectionType();
        String[] columns = scmd.getChemTermColumns();
        // A table without Chemical Terms columns gives an empty array, so the loop below and
        // getChemTermColumns work without null checks.
        this.chemTermColumns = columns == null ? new String[0] : columns;
        for (String column : this.chemTermColumns) {
            // Each expression is read once here, so getChemTermForColumn does not go back to the
            // metadata.
            chemTermExpressions.put(column, scmd.getChemTermForColumn(column));
        }
        this.numberOfStructuralFPColumns = scmd.getNumberOfStructuralFPColumns();
        this.structuralKeys = scmd.getStructuralKeys();
        // The combined fingerprint count is the number of chemical hashed fingerprint columns.
        this.numberOfCombinedFPColumns = scmd.getNumberOfChemicalHashedFPColumns();
        this.numberOfEdges = scmd.getNumberOfEdges();
        this.numberOfOnes = scmd.getNumberOfOnes();
        this.standardizerConfig = scmd.getStandardizerConfig();
        this.tautomerEqualityMode = scmd.getTautomerEqualityMode();
        this.compressedStructureFieldSupported = scmd.isCompressedStructureFieldSupported();
    }

    private static List<String> orEmpty(List<String> list) {
        return list == null ? Collections.<String>emptyList() : list;
    }

    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    /**
     * @return the table type code
     */
    public int getTableType() {
        return collectionType.getTableTypeConstant();
    }

    public boolean isQueryTable() {
        return collectionType.isQuery();
    }

    public boolean isMarkushTable() {
        return collectionType.isMarkush();
    }

    public boolean isReactionTable() {
        return collectionType.isReaction();
    }

    public String[] getChemTermColumns() {
        // Returns a copy, so callers cannot change the array held here.
        return chemTermColumns.clone();
    }

    /**
     * @param column a Chemical Terms column
     * @return the Chemical Terms expression of the column, or <code>null</code>
     */
    public String getChemTermForColumn(String column) {
        return chemTermExpressions.get(column);
    }

    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    public String getStructuralKeys() {
        return structuralKeys;
    }

    /**
     * @return the number of the chemical hashed fingerprint columns
     */
    public int getNumberOfCombinedFPColumns() {
        return numberOfCombinedFPColumns;
    }

    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    /**
     * @return a new standardizer with the table's configuration, or the default one if the
     *         table has none
     */
    public Standardizer getStandardizer() {
        // Builds a new instance on each call, so callers never share a standardizer; a null
        // configuration falls back to the default one.
        return standardizerConfig == null
                ? new Standardizer(PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG)
                : new Standardizer(standardizerConfig);
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }

    public boolean isCompressedStructureFieldSupported() {
        return compressedStructureFieldSupported;
    }

    public List<String> getInsertDescriptorNames() {
        return insertDescriptorNames;
    }

    public List<String> getUpdateDescriptorNames() {
        return updateDescriptorNames;
    }

    public Map<String, String> getDescriptorTypes() {
        return descriptorTypes;
    }

    public Map<String, String> getDescriptorSettings() {
        return descriptorSettings;
    }
}
