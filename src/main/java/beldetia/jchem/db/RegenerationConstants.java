package beldetia.jchem.db;

import com.beldetia.common.annotations.PublicApi;

/**
 * Constants used for regeneration.
 */
@PublicApi
public class RegenerationConstants {

    /**
     * Used where a method reports that no regeneration type applies, for example the -1 result of
     * getTablesToRegenerate's type lookup.
     */
    public static final int REGENERATION_TYPE_NONE = -1;
    /**
     * Full regeneration is carried out.
     */
    public static final int REGENERATION_TYPE_FULL = 0;
    /**
     * Only the chemical terms are regenerated.
     */
    public static final int REGENERATION_TYPE_CT = 1;
    /**
     * This is the opposite of the CT type, every else is regenerated besides the CT.
     */
    public static final int REGENERATION_TYPE_WITHOUT_CT = 2;
    /**
     * Only the molecular descriptors are regenerated.
     */
    public static final int REGENERATION_TYPE_MD = 3;
    /**
     * Any of the regeneration types.
     */
    public static final int REGENERATION_TYPE_ANY = 4;
    /**
     * The all group types where we should check if there is any need to regeneration
     */  
    public static final int[] GROUP_TYPE_ANY = {
        REGENERATION_TYPE_FULL, REGENERATION_TYPE_CT, REGENERATION_TYPE_WITHOUT_CT, REGENERATION_TYPE_MD
    };
    /**
     * Table created by the same software as its version says.
     */
    public static final int TABLE_VERSION_OK = 0;
    /**
     * Table created by an earlier software version.
     */
    public static final int TABLE_VERSION_OLDER = 1;
    /**
     * Table created by a later software version (version conflict).
     */
    public static final int TABLE_VERSION_NEWER = 2;

    /**
     * Both the db and an external index columns will be regenerated.
     */
    public static final int REGENERATION_MODE_NORMAL = 0;
    /**
     * Only the not precalculated objects in the db will be regenerated.
     */
    public static final int REGENERATION_MODE_PRECALCULATION = 1;
    /**
     * This is precalculation, but only the not expression or sdfile basedcolumns are touched.
     */
    public static final int REGENERATION_MODE_NOT_PRECALCULATED = 2;

    /**
     * These cd_ columns are never selected for regeneration. Names are lowercase because they are
     * compared with lowercased column names.
     */
    public static final String[] EXCLUDED_CD_FIELDS = {
        "cd_id",
        "cd_markush",
        "cd_structure",
        "cd_timestamp",
        "cd_pre_calculated"
    };
}
