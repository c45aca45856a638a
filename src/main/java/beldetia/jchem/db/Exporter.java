package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Writes selected fields of all the matching records into
 * a stream in the selected format.<br>
 * Each Exporter can export only one table with one
 * statement at a time.
 * 
 * @see beldetia.jchem.db.TableInfo#autoConnectFieldsForExport
 * @see beldetia.jchem.db.TableInfo#selectFields
 * @see beldetia.jchem.db.TableInfo#selectDefaults
 */
@PublicApi
public class Exporter implements Transfer {

    private static final Logger logger = Logger.getLogger(Exporter.class.getName());

    private String tname = null;
    private String fieldList = null;
    private String conditions = null;
    private OutputStream os = null;
    /**
     * A value of -1 is rejected by init() as "not specified"; the field starts at 0, so init()
     * does not treat the default as unset.
     */
    private int format = 0; // Transfer.XXX_FORMAT

    private boolean defaults = false;

    Properties props = new Properties();
    SQLToFileHandler handler = null;
    TableInfo tableFields = null;
    ConnectionHandler conh = null;
    String sysEol = System.getProperty("line.separator");

    boolean initialized = false;
    private int[] idList = null;
    private String customSelect = null;
    private String outputFieldNames[] = null;
    private Map<String, String> outputFieldConversion = null;

    /**
     * Sets the ConnectionHandler
     * 
     * @param conh
     *            the default ConnectionHandler
     */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Gets the default ConnectionHandler
     * 
     * @return the default ConnectionHandler
     */
    public ConnectionHandler getConnectionHandler() {
        return this.conh;
    }

    /**
     * Sets the name of the table to be read
     * 
     * @param tname
     *            name of table
     */
    public void setTableName(String tname) {
        this.tname = tname;
    }

    /**
     * Gets the name of the table to be read
     * 
     * @return name of table
     */
    public String getTableName() {
        return this.tname;
    }

    /**
     * Sets the name of fields to be exported.<br>
     * Note: specified fields are NOT necessarily exported in
     * the specified order. The actual order depends on the
     * <em>selectFields()</em> method of the relevant
     * <em>TableInfo</em>.
     * 
     * @param fieldList
     *            list of field names to be exported.
     * @see beldetia.jchem.db.TableInfo
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * Gets the list of field names to be exported
     * @return List of field names to be exported
     */
    public String getFieldList() {
        return this.fieldList;
    }

    /**
     * Sets the sql conditions to be exported.<br>
     * Note: <em>select {fields} from {table}
     * where {conditions}</em> must
     * be a valid sql statement.
     * 
     * @param conditions
     *            sql conditions of the records to be exported.
     */
    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    /**
     * Gets the sql conditions to be exported
     * @return conditions
     */
    public String getConditions() {
        return this.conditions;
    }

    /**
     * Sets id-s to export only.
     * @param list
     *            - array of ids
     */
    public void setIDList(int[] list) {
        idList = list;
    }

    /**
     * Gets id-s to export.
     * @return array of ids
     */
    public int[] getIDList() {
        return idList;
    }

    /**
     * Sets the stream all the data should be written into
     * @param os
     *            OutputStream object
     */
    public void setOutputStream(OutputStream os) {
        this.os = os;
    }

    /**
     * Gets the stream all the data should be written into
     * @return OutputStream object
     */
    public OutputStream getOutputStream() {
        return os;
    }

    /**
     * Sets an integer value for a file format
     * @param format
     *            the int value defined in <i>Transfer</i> class
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Gets an integer value for a file format
     * @return the int value defined in the <i>Transfer</i> class
     */
    public int getFormat() {
        return this.format;
    }

    /**
     * Sets a boolean value to export only those fields
     * which have been marked as default.<br>
     * Has no effect if there is a field list given.
     * 
     * @param b true to export only the default fields
     */
    public void setDefaults(boolean b) {
        defaults = b;
    }

    /**
     * Returns the defaults boolean value
     * @return boolean
     */
    public boolean isDefaults() {
        return this.defaults;
    }

    /**
     * This method is used to set the select statement of exporter from a view. It overrides the
     * statement generated from the table name, field list and condition.
     * @param sql Select statement to use in exporting.
     */
    public void setSelectStatement(String sql) {
        customSelect = sql;
    }
    
    /**
     * This method is used to set names for the columns in the output file. If used, the length of
     * this list must match the field list or selected columns.
     * @param fieldNames Output field names in a concatenated String.
     */
    public void setOutputFieldNames (String fieldNames) {
        // Names are split on whitespace, so a single output name cannot contain spaces.
        StringTokenizer st = new StringTokenizer (fieldNames);
        int count = st.countTokens ();
        outputFieldNames = new String[count];
        for (int x = 0; x < count; x++)
            outputFieldNames[x] = st.nextToken ();
    }
    
    public String[] getOutputFieldNames () {
        return outputFieldNames;
    }
    
    public void setOutputFieldConversion (String fieldNameConversion) {
        if (fieldNameConversion == null)
            this.outputFieldConversion = null;
        else {
            this.outputFieldConversion = new HashMap<String, String>();
            // Expects entries like "a:b|c:d". Empty entries and entries without exactly one colon
            // are skipped, and the source names are stored in lower case so lookups ignore case.
            String[] fieldArr = fieldNameConversion.split("[|]");
            for (String fieldConversion : fieldArr) {
                if (fieldConversion.equals(""))
                    continue;
                String[] fieldConversionArr = fieldConversion.split(":");
                if (fieldConversionArr.length != 2)
                    continue;
                this.outputFieldConversion.put(fieldConversionArr[0].toLowerCase(), fieldConversionArr[1]);
            }
        }
    }

    public Map<String, String> getOutputFieldConversion () {
        return this.outputFieldConversion;
    }

    /**
     * Writes the next row of the table into the specified stream
     * @return true if there are more rows to read, otherwise false
     * @throws TransferException if there was an unexpected error
     */
    public boolean writeNext() throws TransferException {
        // The first call sets everything up, so setters called after the first write have no
        // effect.
        if (!initialized)
            init();
        boolean wrote = false;
        try {
            wrote = handler.writeNext();
            if (!wrote) {
                // The handler is closed as soon as no row was written, so calling writeNext again
                // after it returns false goes to a closed handler.
                handler.close();
            }
        } catch (Exception e) {
            logger.throwing("Exporter", "writeNext", e);
            throw new TransferException("Unexpected error during DB export: " + e.getMessage(), e);
        }
        return wrote;
    }

    /**
     * Tries to write all the data into the specified stream
     * @return number of written rows
     * @throws TransferException if there was an unexpected error
     */
    public int writeAll() throws TransferException {
        // Initialisation is done here as well so that its errors surface before the loop starts.
        if (!initialized)
            init();
        int counter = 0;
        while (writeNext()) {
            counter++;
        }
        return counter;
    }

    // checks parameters and initializes handler
    private void init() throws TransferException {
        try {
            // The flag is set before validation, so a failed init() is not retried on later calls.
            initialized = true;
            // Each check overwrites the previous error message, so only the last failing check is
            // reported.
            String error = null;
            if (conh == null)
                error = "ConectionHandler not specified.";
            if (tname == null && customSelect == null)
                error = "Name of table not specified.";
            if (os == null)
                error = "OutputStream not specified.";
            if (format == -1)
                error = "Format not specified.";
    
            if (error != null)
                throw new TransferException(error);
    
            if (conditions == null)
                conditions = "";
            tableFields = null;
    
            // A custom select bypasses table lookup and field selection entirely, and tableFields
            // is left null.
            if (customSelect == null) {
                tname = TableInfo.getTableNameWithSchema(
                        conh.getConnection(), tname);
                tableFields = TableInfo.getTableInfo(conh, props, tname);
                tableFields.autoConnectFieldsForExport();
    
                // An explicit field list takes precedence; the defaults are applied only when no
                // list is given.
                if (this.fieldList != null) {
                    tableFields.selectFields(this.fieldList);
                }
        
                // if list of fields is given, it overrides the defaults
                if (fieldList == null && defaults) {
                    // if list of fields is not given and default selection
                    // is set
                    tableFields.selectDefaults(format);
                }
            }
            handler = new SQLToFileHandler(conh, tname, os, tableFields, format,
                    conditions, idList, customSelect, this.outputFieldNames, this.outputFieldConversion);
        } catch (Exception e) {
            logger.throwing("Exporter", "init", e);
            throw new TransferException("Unexpected error during DB export init: " + e.getMessage(), e);
        }
    }
}
