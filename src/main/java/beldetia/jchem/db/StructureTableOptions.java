/*
 * Holds the settings used to describe a structure table: its name, table type, chemical
 * fingerprint parameters, standardizer configuration, stereo, duplicate and tautomer handling,
 * extra columns, MySQL table type and cache updater type. The two-argument constructor rejects a
 * null name or a type outside 0 to 4, then loads the fingerprint defaults for that type from the
 * arrays in the implemented TableTypeConstants. The three fingerprint setters enforce value ranges
 * and the MySQL table type setter accepts only 0, 1 or 2. All other setters store their argument
 * unchecked, and the getters return the stored values.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.sss.search.options.TautomerEqualityMode;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

@PublicApi
public class StructureTableOptions implements   TableTypeConstants
{
    private String name;
    /**
     * Field defaults come from index 0 of the default arrays, and the constructor overwrites all
     * three with the entries for the chosen table type.
     */
    private int fp_numberOfInts = FP_DEFAULT_LENGTH_IN_INTS[0];
    private int fp_numberOfOnes = FP_DEFAULT_BITS_PER_PATTERN[0];
    private int fp_numberOfEdges = FP_DEFAULT_PATTERN_LENGTH[0];
    private String standardizerConfig;
    private boolean absoluteStereo = true;
    private StrucFPConfig structuralKeyConfig;
    /**
     * Starts as an empty map, but the setter replaces it wholesale, so it can later hold any map,
     * including null.
     */
    private Map<String,String> chemTermColsConfig = new HashMap<String,String>();
    private int tableType = 0;
    private boolean tautomerDuplicateChecking;
    private String extraColumnDefinitions;
    private int structureColumnType = 0;
    private int mysqlTableType = 0;
    private boolean duplicateFiltering = false;
    private CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getDefaultType();
    private TautomerEqualityMode tautomerEqualityMode = TautomerEqualityMode.getDefault();

    public StructureTableOptions(String name, int tableType)
    {
        if (name == null)
            throw new IllegalArgumentException("Table name can not be null.");

        // The type is checked before the three setter calls below because it is used there as an
        // index into the default arrays.
        if(tableType != 2 &&
           tableType != 3 &&
           tableType != 0 &&
           tableType != 4 &&
           tableType != 1)
            throw new IllegalArgumentException("Invalid table type ("+tableType+").");

        setName(name);
        setTableType(tableType);
        // The defaults go through the validating setters, so a default that falls outside a
        // setter's range makes the constructor throw.
        setFpNumberOfInts(FP_DEFAULT_LENGTH_IN_INTS[tableType]);
        setFpNumberOfOnes(FP_DEFAULT_BITS_PER_PATTERN[tableType]);
        setFpNumberOfBonds(FP_DEFAULT_PATTERN_LENGTH[tableType]);
    }

    public StructureTableOptions(String name)
    {
        // Uses table type 0, the same index the field initializers use.
        this(name, 0);
    }

    public String getName()
    {
        return name;
    }

    public int getFpNumberOfInts()
    {
        return fp_numberOfInts;
    }

    public int getFpNumberOfOnes()
    {
        return fp_numberOfOnes;
    }

    public int getFpNumberOfEdges()
    {
        return fp_numberOfEdges;
    }

    public String getStandardizerConfig()
    {
        return standardizerConfig;
    }

    public boolean isAbsoluteStereo()
    {
        return absoluteStereo;
    }

    /**
     * @return the configuration for storing structural keys
     */
    public StrucFPConfig getStructuralKeyConfig()
    {
        return structuralKeyConfig;
    }

    public Map<String, String> getChemTermColsConfig()
    {
        // Returns the stored map itself, not a copy, so changes made by the caller show up in
        // these options.
        return chemTermColsConfig;
    }

    public int getTableType()
    {
        return tableType;
    }

    public boolean isTautomerDuplicateChecking()
    {
        return tautomerDuplicateChecking;
    }

    public String getExtraColumnDefinitions()
    {
        return extraColumnDefinitions;
    }

    public int getStructureColumnType()
    {
        return structureColumnType;
    }

    public int getMysqlTableType() {
        return mysqlTableType;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    @Beta
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    /**
     * @param fp_numberOfInts the fp_numberOfInts to set
     */
    public void setFpNumberOfInts(int fp_numberOfInts)
    {
        // For example, 8 is accepted and 7 throws, so the fingerprint is at least 8 ints, which is
        // 256 bits at 32 bits per int.
        if (fp_numberOfInts < 8)
            throw new IllegalArgumentException("fp_numberOfInts ("+
                    fp_numberOfInts+") should be greater than or equal to 8.");

        this.fp_numberOfInts = fp_numberOfInts;
    }

    public void setFpNumberOfOnes(int fp_numberOfOnes)
    {
        if (fp_numberOfOnes < 1)
            throw new IllegalArgumentException("fp_numberOfOnes ("+
                    fp_numberOfOnes+") should be a positive number.");

        this.fp_numberOfOnes = fp_numberOfOnes;
    }

    /**
     * The database config parameter 'fp_numberOfEdges' refers to the 'number of
     * edges' or the 'number of bonds' (these two concepts are equivalent).
     *
     * @param fp_numberOfBonds = the fp_numberOfEdges to set
     */
    public void setFpNumberOfBonds(int fp_numberOfBonds)
    {
        // The range is inclusive: 2 and 10 are accepted, while 1 or 11 throw.
        if (fp_numberOfBonds < 2 || fp_numberOfBonds > 10)
            throw new IllegalArgumentException("fp_numberOfEdges ("+
                    fp_numberOfBonds+") should be between 2 and 10.");

        this.fp_numberOfEdges = fp_numberOfBonds;
    }

    public void setStandardizerConfig(String standardizerConfig)
    {
        this.standardizerConfig = standardizerConfig;
    }

    public void setAbsoluteStereo(boolean absoluteStereo)
    {
        this.absoluteStereo = absoluteStereo;
    }

    /**
     * @param structuralKeyConfig the configuration for storing structural keys
     */
    public void setStructuralKeyConfig(StrucFPConfig structuralKeyConfig)
    {
        this.structuralKeyConfig = structuralKeyConfig;
    }

    public void setChemTermColsConfig(Map<String, String> chemTermColsConfig)
    {
        // Keeps the caller's map reference, so later changes to that map are visible through the
        // getter.
        this.chemTermColsConfig = chemTermColsConfig;
    }

    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking)
    {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    public void setExtraColumnDefinitions(String extraColumnDefinitions)
    {
        this.extraColumnDefinitions = extraColumnDefinitions;
    }

    public void setStructureColumnType(int structureColumnType)
    {
        this.structureColumnType = structureColumnType;
    }

    public void setMysqlTableType(int mysqlTableType) {
        // Only 0, 1 and 2 are accepted; any other value throws and leaves the previous value in
        // place.
        if (!(mysqlTableType == 0 || mysqlTableType == 1
                || mysqlTableType == 2)){
            throw new IllegalArgumentException("Invalid mysql table type ("+mysqlTableType+").");
        }
        this.mysqlTableType = mysqlTableType;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    @Beta
    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
        this.cacheUpdaterType = cacheUpdaterType;
    }

    public void setName(String name)
    {
        // Unlike the constructor, this performs no null check.
        this.name = name;
    }

    public void setTableType(int tableType)
    {
        // Unlike the constructor, this accepts any int and does not reload the fingerprint
        // defaults for the new type.
        this.tableType = tableType;
    }
    
    @Beta
    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
    
    @Beta
    public void setTautomerEqualityMode(TautomerEqualityMode tautomerEqualityMode) {
        this.tautomerEqualityMode = tautomerEqualityMode;
    }
}
