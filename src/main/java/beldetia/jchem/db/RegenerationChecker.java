package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.JChemVersionInfo;
import beldetia.jchem.version.RegenConfigUtil;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Determines if a JChem table has to be regenerated or not.
 */

public class RegenerationChecker {

    public static final String TAG_CONDITION = "condition";
    public static final String TAG_PROPERTY = "property";
    public static final String TAG_PROPERTY_NAME = "name";
    public static final String TAG_PROPERTY_VALUE = "value";
    public static final String TAG_FULL = "full";
    public static final String TAG_CT = "ct";
    public static final String TAG_NOCT = "noct";
    public static final String TAG_MD = "md";
    public static final String ATTR_OPERATION = "operation";
    public static final String OPER_EQUALS = "eq";
    public static final String OPER_NOT_EQUALS = "noteq";

    public static final String GET_TABLE_COLUMN_DATA_SQL = "SELECT * FROM [TABLENAME] WHERE 1=2";
    private static final Log log = LogFactory.getLog(RegenerationChecker.class);

    /**
     * Checks whether regeneration is needed or not.
     * The method decides the regeneration type from the original table configuration and the JChem software and table
     * versions. The table version is used both here and in {@link #deduceTableVersion}.
     *
     * @param tableName - name of the table to be checked
     * @param dp - database properties of the table
     * @return 2 if the table version is newer than the software version, 1 if regeneration is needed, 0 otherwise
     * @throws SQLException if there is a problem with the check.
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp) throws SQLException {
        return isRegenerationNeeded(tableName, dp, RegenerationConstants.REGENERATION_TYPE_ANY);
    }

    /**
     * This method is described in
     * {@link #isRegenerationNeeded(java.lang.String, beldetia.jchem.db.DatabaseProperties)}.
     *
     * @param tableName - name of the table to be checked
     * @param dp - database properties of the table
     * @param regenerationType - type of the generation to be carried out
     * @return 2 if the table version is newer than the software version, 1 if regeneration is needed, 0 otherwise
     * @throws SQLException if there is a problem with the check.
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, int regenerationType) throws SQLException {
        Document xml = RegenConfigUtil.getXml(null);
        return isRegenerationNeeded(tableName, dp, xml, regenerationType);
    }

    /**
     * This method is described in
     * {@link #isRegenerationNeeded(java.lang.String, beldetia.jchem.db.DatabaseProperties)}.
     *
     * @param tableName - name of the table to be checked
     * @param dp - database properties of the table
     * @param xml - XML document describing the tag and condition elements
     * @param regenerationType - type of the generation to be carried out
     * @return 2 if the table version is newer than the software version, 1 if regeneration is needed, 0 otherwise
     * @throws SQLException if there is a problem with the check.
     */    
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, Document xml, int regenerationType) throws SQLException {
        // Only a trace is logged here; the outcome depends entirely on the per-type checks below.
        if (log.isTraceEnabled()) {
            log.trace("isRegenerationNeeded - regenerationType :" + regenerationType);
        }
        // Holds the result of every exact check, keyed by regeneration type, so each requested
        // type can be decided from several results at once.
        Map<Integer, Integer> chkRes = new HashMap<>();
        // Every type in GROUP_TYPE_ANY is checked whatever type was requested, because the
        // decisions below combine results of different types.
        for (int type : RegenerationConstants.GROUP_TYPE_ANY) {
            int regenResult = isRegenerationNeededExact(tableName, dp, xml, type);
            // at first we stop if the software version is smaller than table version
            if (regenResult == 2) {
                return 2;
            }
            chkRes.put(type, regenResult);
        }
        switch (regenerationType) {
            case RegenerationConstants.REGENERATION_TYPE_FULL:
                // Full regeneration is needed if the full rules ask for it, or if both the CT and
                // the non-CT parts need regenerating, since together they cover the whole table.
                if (chkRes.get(RegenerationConstants.REGENERATION_TYPE_FULL) == 1) {
                    return 1;
                }
                if (chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) == 1 && chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) == 1) {
                    return 1;
                }
                break;
            case RegenerationConstants.REGENERATION_TYPE_CT:
                // CT-only is reported only when the non-CT part is fine; if both need work, the
                // caller is expected to ask for a full regeneration instead.
                if (chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) == 1
                && chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) != 1) {
                    return 1;
                }
                break;
            case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                // The mirror of the CT case: non-CT only while the chemical terms themselves need
                // nothing.
                if (chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) == 1
                && chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) != 1) {
                    return 1;
                }
                break;
            case RegenerationConstants.REGENERATION_TYPE_ANY:
                // ANY returns 1 as soon as one of the checked types needs regeneration.
                for (int type: RegenerationConstants.GROUP_TYPE_ANY) {
                    if (chkRes.get(type) == 1) { 
                        return 1;
                    }
                }
                break;
            default:
                break;
        }
        // Fallback for FULL, CT and WITHOUT_CT when their combined rule gave no answer, which
        // returns their own exact result (0 at this point). MD reaches here through the default
        // branch. Unknown types return 0.
        if (chkRes.containsKey(regenerationType)) {
            return chkRes.get(regenerationType);
        }
        return 0;
    }

    /**
     *  used internally to check the result of the isRegenerationNeeded
     * @param tableName - name of the table to be checked
     * @param dp - database properties of the table
     * @param xml - XML document describing the tag and condition elements
     * @param regenerationType - type of the generation to be carried out
     * @return 2 if table version above software version
     *         1 if regeneration is needed
     *         0 if regeneration is not needed
     */
    public static int isRegenerationNeededExact(String tableName, DatabaseProperties dp, Document xml, int regenerationType) throws SQLException {
        // An empty property map is taken to mean the table is not registered, and this is reported
        // as an error rather than as "no regeneration".
        Map<String, String> tableProps = dp.getTableProperties(tableName);
        if (tableProps.isEmpty()) {
            throw new SQLException("Table '" + tableName + "' does not exist");
        }
        //there is no use in check CT generation it there is no ct column
        if ((regenerationType == RegenerationConstants.REGENERATION_TYPE_CT && dp.getChemTermColumns(tableName).length < 1) ||
            (regenerationType == RegenerationConstants.REGENERATION_TYPE_MD && dp.getMolecularDescriptors(tableName).length < 1)) {
            return 0;
        }
        
        // FULL and WITHOUT_CT both read the plain "version" property, while CT and MD have their
        // own version properties.
        String property = "version"; //this is the old property which contained the version number
        if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT) {
            property = "ctVersion";
        } else if (regenerationType == RegenerationConstants.REGENERATION_TYPE_MD) {
            property = "mdVersion";
        }
        String versionStr = tableProps.get(property);
        if (versionStr == null) {
            // A missing version property is treated as an old table and always needs regeneration.
            return 1; //old table without version number
        }
        TableVersion tv = new TableVersion(versionStr);
        int tableVersion = tv.toInt();
        // Only an older table is compared against the rules. An equal version falls through to 0,
        // and a newer one returns 2.
        if (tableVersion < JChemVersionInfo.getJChemTableVersion()) {
            Element rootElem = xml.getDocumentElement();
            NodeList versions = rootElem.getElementsByTagName("version");
            if ((versions != null) && (versions.getLength() > 0)) {
                // Every version entry lying after the table version and no later than the software
                // version is checked. For example, with table 5 and software 7, entries 6 and 7
                // count, but 5 and 8 do not.
                for (int i = 0; i < versions.getLength(); i++) {
                    Element versionElem = (Element)versions.item(i);
                    int version = 0;
                    try {
                        tv = new TableVersion(versionElem.getAttribute("id"));
                        version = tv.toInt();
                    } catch (NullPointerException e) {
                        continue;
                    }
                    if ((version > tableVersion) && (version <= JChemVersionInfo.getJChemTableVersion())) {
                        String tag = getTag(regenerationType);
                        Element tagElem = (Element)versionElem.getElementsByTagName(tag).item(0);
                        // A version entry without a tag for this type says nothing about it and is
                        // skipped.
                        if (tagElem != null) {
                            NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
                            // A tag with no conditions means every table must be regenerated;
                            // otherwise one matching condition is enough.
                            if (conditions.getLength() == 0) { // always regenerate
                                return 1;
                            } else {
                                for (int j = 0; j < conditions.getLength(); j++) {
                                    if (processCondition((Element)conditions.item(j), tableProps)) {
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (tableVersion > JChemVersionInfo.getJChemTableVersion()) {
            return 2;
        }
        return 0; // no regeneration needed
    }

    /**
     * Determines element name according to the regeneration type.
     */
    private static String getTag(int regenerationType) {
        // Unknown types, including ANY, map to the empty string.
        String tag = "";
        switch (regenerationType) {
            case RegenerationConstants.REGENERATION_TYPE_FULL:
                tag = TAG_FULL;
                break;
            case RegenerationConstants.REGENERATION_TYPE_CT:
                tag = TAG_CT;
                break;
            case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                tag = TAG_NOCT;
                break;
            case RegenerationConstants.REGENERATION_TYPE_MD:
                tag = TAG_MD;
                break;
        }
        return tag;
    }

    /**
     * Returns the table version needed for regeneration.
     * Checks the table properties, the conditions in version definitions and
     * the regeneration type in order to give the version number pointing
     * to the version configuration row which describes the actions to be
     * carried out in order to regenerate the table, so it is correct in the
     * sense that the actions described for this table version are exactly
     * and only the ones needed for regeneration.
     * So this version can be:
     * - The original table version if the regeneration is initiated by
     * changing a pre-chemterm table to magic chemterm table or
     * enabling noct precalculation.
     * - The version after which the software was used to access the table
     * in case of safe regeneration.
     * - A version guessed for the table from the table configuration.
     * - The latest version if no other applies.
     * 
     * @param tableName - name of the table to be checked if regeneration is needed or not
     * @param dp - database properties of the table
     * @return the deduced table version
     * @throws SQLException if there is a problem with the check.
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties dp) throws SQLException {
        return deduceTableVersion(tableName, dp, RegenerationConstants.REGENERATION_TYPE_ANY);
    }

    /**
     * Returns the table version needed for regeneration.
     * See {@link #deduceTableVersion(java.lang.String, beldetia.jchem.db.DatabaseProperties)}.
     * This variant is used if the regeneration type also must be taken
     * in account. The regeneration type corresponds to whether
     * a full regeneration or a not precalculation-only regeneration
     * has to be performed. In normal maintenance software version changes
     * only contain one use for one type, so both of them would work,
     * but in case of regeneration the full regeneration would have different needed
     * table version (the old one) depending on the fact if it was initiated
     * by changing the table configuration.
     *
     * @param tableName - name of the table
     * @param dp - database properties of the table
     * @param regenerationType - type of the generation to be carried out
     * @return the deduced table version
     * @throws SQLException if there is a problem with the database.
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties dp, int regenerationType) throws SQLException {
        Map<String, String> tableProps = dp.getTableProperties(tableName);
        Document xml = RegenConfigUtil.getXml(null);
        Element rootElem = xml.getDocumentElement();
        NodeList versions = rootElem.getElementsByTagName("version");
        if ((versions != null) && (versions.getLength() > 0)) {
            // Entries are scanned newest first, so the latest version whose rules apply to this
            // table is returned.
            for (int i = versions.getLength() - 1; i >= 0; i--) {
                Element versionElem = (Element)versions.item(i);
                int version = 0;
                try {
                    TableVersion tv = new TableVersion(versionElem.getAttribute("id"));
                    version = tv.toInt();
                } catch (NumberFormatException e) {
                    continue;
                }
                String tag = "";
                switch (regenerationType) {
                    case RegenerationConstants.REGENERATION_TYPE_FULL:
                        tag = TAG_FULL;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_CT:
                        tag = TAG_CT;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                        tag = TAG_NOCT;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_MD:
                        tag = TAG_MD;
                        break;
                }
                Element tagElem = null;
                // With no specific tag, as for ANY or an unknown type, conditions are searched
                // anywhere inside the version entry.
                if (tag.equals("")) {
                    tagElem = versionElem;
                } else {
                    tagElem = (Element)versionElem.getElementsByTagName(tag).item(0);
                }
                // if we are interested in only ct or only noct and we do not have a particular tag we check the full tag
                if (tagElem == null) {
                    if (regenerationType == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT || regenerationType == RegenerationConstants.REGENERATION_TYPE_CT) {
                        tagElem = (Element)versionElem.getElementsByTagName("full").item(0);
                    }
                    if (tagElem == null) {
                        continue;
                    }
                }
                NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
                if (conditions.getLength() == 0) {
                    return new TableVersion(version);
                } else {
                    for (int j = 0; j < conditions.getLength(); j++) {
                        if (processCondition((Element)conditions.item(j), tableProps)) {
                            return new TableVersion(version);
                        }
                    }
                }
            }
        }
        // If no version entry applies, the current software table version is returned.
        return new TableVersion(JChemVersionInfo.getJChemTableVersion());
    }

    /**
     * Checks one regeneration rule.
     * @param conditionElem XML document contatining condition
     * @param tableProps db properties containing value do compare with
     * @return true if condition holds
     */
    private static boolean processCondition(Element conditionElem, Map<String, String> tableProps) {
        // Conditions are ORed: the first property that matches makes the whole condition true.
        NodeList properties = conditionElem.getElementsByTagName(TAG_PROPERTY);
        for (int k = 0; k < properties.getLength(); k++) {
            Element propertyElem = (Element)properties.item(k);
            Element nameElem = (Element)propertyElem.getElementsByTagName(TAG_PROPERTY_NAME).item(0);
            // Expects a name element with text in every property, and at least one value;
            // otherwise a NullPointerException or an index exception is thrown.
            String operation = nameElem.getAttribute(ATTR_OPERATION);
            String name = nameElem.getFirstChild().getNodeValue();
            
            //If the property value found in the tableProperties is equal or not equal 
            //with the first "value" tag, we update the table.
            Vector<String> valueList = new Vector<>();
            NodeList values = propertyElem.getElementsByTagName(TAG_PROPERTY_VALUE);
            for (int l = 0; l < values.getLength(); l++) {
                Element valueElem = (Element)values.item(l);
                // Only the first value is compared. Both sides are lowercased, so the comparison
                // ignores case.
                valueList.add(valueElem.getFirstChild().getNodeValue().toLowerCase());
            }
            
            String property = tableProps.get(name);
            if (property == null) {
                // An unset property takes its known default; unknown properties with no value
                // never match.
                property = getDefaultProperty(name);
            }
            if (property != null) {
                property = property.toLowerCase();
                if (operation.equals(OPER_EQUALS) && property.equals(valueList.get(0))) {
                    return true;
                }
                if (operation.equals(OPER_NOT_EQUALS) && !property.equals(valueList.get(0))) {
                    return true;
                }
            }
        }
        return false; // does not need to be regenerated
    }

    /**
     * Returns the names of those tables that should be regenerated.
     *
     * @param conh the connection handler
     * @param regenerationType the type of regeneration to be carried out
     *
     * @throws SQLException if there is a problem with the regeneration.
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int regenerationType)
    throws SQLException {
        return getTablesToRegenerate(conh, regenerationType, null);
    }

    /**
     * Returns the names of those tables that should be regenerated.
     *
     * @param conh the connection handler
     * @param regenerationType the type of regeneration to be carried out
     * @param pw the progress writer where status messages should be written
     *
     * @throws SQLException if there is a problem with the regeneration.
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int regenerationType, ProgressWriter pw)
    throws SQLException {
        List<String> regenTables = new Vector<>();
        // One property set is shared by all tables checked below.
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        if (log.isTraceEnabled()) {
            log.trace("getTablesToRegenerate", new Throwable("getTablesToRegenerate"));
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Structure table references found in jchemproperties table:");
            List<String> names = dp.getStructureTableNames();
            for(int i = 0; i < names.size(); i++) {
                log.debug(names.get(i));
            }
        }

        Iterator<String> tables = TableNames.iterator(conh,pw);
        while (tables.hasNext()) {
            String tableName = tables.next();
            // Only a result of 1 selects a table; tables newer than the software (2) are not
            // listed.
            if (isRegenerationNeeded(tableName, dp, regenerationType) == 1) {
                regenTables.add(tableName);
            }
        }
        return regenTables;
    }


    /**
     * checks the different regeneration possibilities in enum order whether any regeneration is needed
     *  - FULL (imples NOCT ) - CT - NOCT - MD 
     * @param dp - database properties of the table
     * @param tableName - name of the table
     * @return -1 if no regeneration is needed
     *          0 if a full reg is needed
     *          1 if a ct only
     *          2 if a no ct
     * @throws SQLException if there is a problem with the check.
     */
    public static int getRegenerationTypeForTable(DatabaseProperties dp, String tableName) throws SQLException {
        for (int type: RegenerationConstants.GROUP_TYPE_ANY) {
            // MD is never reported here. Types are tried in the order FULL, CT, WITHOUT_CT, so the
            // first one that needs regeneration is returned.
            if ( type != RegenerationConstants.REGENERATION_TYPE_MD && 
                 isRegenerationNeeded(tableName, dp, type)==1 ) return type;
        }
        return -1;
    }

    /**
     * Returns a list with the names of columns of the table that should be regenerated
     *
     * @param conh the connection handler
     * @param tableName the name of the table
     * @param regenerationType the type of regeneration to be carried out
     * @throws SQLException if there is a problem with the check.
     */
    public static List<String> getColumnsToRegenerate(ConnectionHandler conh, String tableName, int regenerationType)
    throws SQLException {
        List<String> regenColumns = new Vector<>();
        List<String> ctCols = new Vector<>();
        // The chemical term columns are collected for CT and FULL, in lower case, so they can be
        // matched against metadata names.
        if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT || regenerationType == RegenerationConstants.REGENERATION_TYPE_FULL) {
            DatabaseProperties dp = new DatabaseProperties(conh,false);
            String[] ctColumns = dp.getChemTermColumns(tableName);
            for (String ctColumn: ctColumns) {
                ctCols.add(ctColumn.toLowerCase());
            }
        }
        if (regenerationType == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT || regenerationType == RegenerationConstants.REGENERATION_TYPE_FULL) {
            List<String> excludedCols = new Vector<>();
            Collections.addAll(excludedCols, RegenerationConstants.EXCLUDED_CD_FIELDS);
            // The WHERE clause is never true, so the query returns no rows and is run only to get
            // the column metadata.
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),GET_TABLE_COLUMN_DATA_SQL,tableName);
                 ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String columnName = rsmd.getColumnName(i).toLowerCase();
                    // Every cd_ column except the excluded ones is selected, plus the chemical
                    // term columns in FULL mode.
                    if ((columnName.startsWith("cd_") && !excludedCols.contains(columnName)) || ctCols.contains(columnName)) {
                        regenColumns.add(columnName);
                    }
                }
            }
        } else if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT) {
            // CT alone needs no metadata query. MD and other types return an empty list.
            return ctCols;
        }
        return regenColumns;
    }


    /**
     * Returns the default value of a database property.
     *
     * @param name - name of the database property
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static String getDefaultProperty(String name) {
        // Defaults are used only when a table does not store these properties.
        if (name.equals("tautomerDuplicateFiltering")) {
            return "false";
        }
        if (name.equals("tableType")) {
            return "2";
        }
        return null; //we do not know this property
    }

}
