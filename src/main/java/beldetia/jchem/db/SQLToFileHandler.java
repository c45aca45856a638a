/*
 * Writes database rows as molecules to an output stream in a numeric export format. The
 * constructor picks one of two modes. Streaming mode runs a single query over all table columns
 * ordered by CD_ID, or runs a caller's custom select. Batch mode first collects the sorted CD_ID
 * values to export and later fetches them in chunks of BATCH_SIZE. Each writeNext call moves to
 * one row, rebuilds the molecule from the structure column, attaches the other columns as
 * properties and writes it through a MolExporter made on the first written row. The caller repeats
 * writeNext until it returns false, then calls close to release the exporter, result set and
 * statement.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.file.FieldData;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Exports the rows of a table, or the result of a custom SQL query,
 * into a molecule file.
 */
public class SQLToFileHandler {

    private static final Logger logger = 
		Logger.getLogger(SQLToFileHandler.class.getName());

    /**
     * Fallback structure in mol text form, used when stored structure bytes are null or their
     * format can't be read.
     */
    private static final byte[] EMPTY_MOLBYTES =
		ByteArrayConverterUtil.convertToByteArray(
			"\n  Empty strycture\n\n  0  0  0  0  0  0            999 V2000" +
			"\nM  END");

    /**
     * rs and stmt are replaced whenever a query is re-run; close releases only the latest pair.
     */
    private ResultSet rs;
    private PreparedStatement stmt;
    /**
     * Created lazily in writeDBRow, so the property names of the first written row fix the
     * exporter's field list.
     */
    private MolExporter exporter = null;
    private final TableInfo tableInfo;
    private final Connection con;
    private final String tableName;
    /**
     * Numeric export code; getOutputFormat maps it to a format name and checkReaction checks the
     * molecule against it.
     */
    private final int format;
    /**
     * When set, column 1 is read as the structure, every other column becomes a property, and no
     * table field info is consulted.
     */
    private String customSelect = null;
    private String[] outputFieldNames = null;
    private Map<String,String> outputFieldConversion = null;
    private boolean batchMode = false;
    /**
     * Sorted CD_ID values for batch mode; pos is the index of the first id not yet put into a
     * chunk query.
     */
    private IntVector idsToExport = null;
    private String sql;
    /**
     * Values for the bracketed names, such as [TABLENAME], in sql; empty for a custom select.
     */
    private Map<String,String> sqlParameters;
    /**
     * Largest IN list per chunk query: 1200 ids are fetched as chunks of 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;
    private int pos = 0;
    private final OutputStream os;
    private final int tableType;
    /**
     * True only when writeNext itself turned autocommit off, so it restores only a change it made.
     */
    private boolean setAutoCommit = false;
    
    public SQLToFileHandler(ConnectionHandler conh, String tableName,
							OutputStream os, TableInfo tableInfo,
							int format, String conditions) throws SQLException,
																  IOException {
        // No id list, custom select, output names or field renaming.
        this(conh, tableName, os, tableInfo, format, conditions, null, null,
			 null, null);
    }
    
    public SQLToFileHandler(ConnectionHandler conh,
							String tableName,
							OutputStream os,
							TableInfo tableInfo,
							int format,
							String conditions,
							int[] idList,
							String customSelect,
							String[] outputFieldNames,
							Map<String,String> outputFieldConversion)
		throws SQLException, IOException {
		con = conh.getConnection();
		this.tableName = tableName;
		this.tableInfo = tableInfo;
		this.customSelect = customSelect;
		this.outputFieldNames = outputFieldNames;
		this.outputFieldConversion = outputFieldConversion;

		DatabaseProperties dbProp = new DatabaseProperties(conh, false);
		if (tableName != null) {
			// Table type 0 is used when there is no table name, as for a custom select.
			tableType = dbProp.getTableType(tableName);
		}
		else {
			tableType = 0;
		}
        this.os = os;
        this.format = format;
        batchMode = false;
        // With empty conditions and an id list, the ids are exported directly without a query;
        // note that Arrays.sort reorders the caller's array in place.
        if ("".equals(conditions)&&idList!=null) {
            Arrays.sort(idList);
            //copy ids into the export list
            idsToExport = new IntVector(idList);
			batchMode = true;
        } else {
            sqlParameters=new HashMap<String,String>();
            if (customSelect == null) {
                StringBuilder sb = new StringBuilder("SELECT ");
                // Batch mode applies only without a custom select, and only when an id list was
                // given or the DBMS is MySQL; the query then selects just CD_ID.
                batchMode=(idList!=null)||(DatabaseOptions.getDBMSType(con)==DatabaseOptions.MYSQL);
                sqlParameters.put("TABLENAME",tableName);
                if (!batchMode) {
                    for (int i = 0; i < tableInfo.size(); i++) {
                        FieldInfo field = tableInfo.fieldAt(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append("[TABLENAME].");
                        sb.append("[" + field.getName() + "]");
                        sqlParameters.put(field.getName(), field.getName());
                    }
                } else {
                    sb.append("[TABLENAME].");
                    sb.append("CD_ID");
                }
                sb.append("\nFROM [TABLENAME]");
                // conditions is appended as-is on its own line, so it must be a full clause such
                // as a WHERE part, or empty.
                sb.append("\n"+conditions);
                if (!batchMode) {
                    sb.append("\nORDER BY CD_ID");
                }
                sql = sb.toString();
            } else {
                // A custom select is used unchanged, so with no map entries it gets no bracket
                // substitution, and it always runs in streaming mode.
                sql = customSelect;
            }
            stmt=SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, sqlParameters);
            int dbms = DatabaseOptions.getDBMSType(con);
            if(customSelect != null && dbms  == DatabaseOptions.MYSQL){
            	// With the MySQL JDBC driver, a fetch size of Integer.MIN_VALUE asks it to stream
            	// rows instead of loading the whole result.
            	stmt.setFetchSize(Integer.MIN_VALUE);
            }
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            if (batchMode) {
                idsToExport = new IntVector();
                if (idList!=null)
                    Arrays.sort(idList);
                rs = stmt.executeQuery();
                // Keeps only ids present in both the query result and idList; e.g. the query
                // returns 1, 3, 5, 7 and idList is {3, 7}, so 3 and 7 are kept.
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if ((idList!=null) && (Arrays.binarySearch(idList, id)<0))
                        continue;
                    idsToExport.add(id);
                }
                // The id query's result set is closed and cleared so that writeNext opens its own.
                rs.close();
                rs = null;
                idsToExport.sort();
            }
        }
    }
    
    /**
     * Builds one molecule from the current row: the structure column gives the molecule and other
     * qualifying columns give its properties.
     */
    private void writeDBRow(ResultSet rs)
            throws IOException, NumberFormatException, SQLException {

        // iterating over the columns of the resultset
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        Molecule mol = null;
        String formatString = null;
        ArrayList<FieldData> properties=null;
        for (int columnIndex = 1; columnIndex <= cols; columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            //Hint lower case for column id. See getProperty
            String lname=name.toLowerCase();
            //get the field info for the appropriate field name
            FieldInfo fieldInfo = null;
            if (customSelect == null) {
                // Field info is looked up only for table exports; for a custom select it stays
                // null.
                fieldInfo = tableInfo.getFieldByName(name);
            }

            // The structure column is column 1 of a custom select, or the column named
            // cd_structure.
            if ((customSelect != null && columnIndex == 1) ||
				lname.equals("cd_structure")) {
                // reading the structure column into mol
                byte[] bytes = DatabaseTools.readBytes(rs, columnIndex);
                if (bytes == null) {
					logger.severe("null structure bytes read from database");
					// a missing structure is exported as an empty molecule
					bytes = EMPTY_MOLBYTES;
                }
				// A structure whose format can't be detected is replaced by the empty molecule in
				// mol format rather than failing the row.
				formatString = getFormatString(bytes, tableType);
				if (formatString == null) {
					// unreadable structure is exported as an empty molecule
					bytes = EMPTY_MOLBYTES;
					formatString = "mol";
				}
				MoleculeImporter importer =
					new MoleculeImporter(new ByteArrayInputStream(bytes),
										 formatString);
				mol = importer.read();
				importer.close();
                if (mol == null) {
					logger.severe("null mol structure read from database");
					// A null molecule only skips this column; the loop goes on with the remaining
					// columns.
					continue;
                }
                // A molecule that doesn't fit the export format throws here, before anything is
                // written.
                checkReaction(format, mol);
				// Clearing first means the exported properties come only from this row's columns.
				mol.clearProperties();
            } else if (customSelect != null || fieldInfo.isConnected()) {
                FieldData property=getProperty(lname,name,fieldInfo,rs,columnIndex);
                // Columns whose value is null are left out, so no empty property is written.
                if (property.getValue()!=null) {
                    if (properties==null)
                        properties=new ArrayList<FieldData>();
                    properties.add(property);
                }
            }

        }
        if (properties!=null) {
            for (FieldData prop:properties)
                mol.setProperty(prop.getName(), prop.getValue());
        }
        if (exporter == null) {
            // Field names come from the first row written; if that row has no properties the
            // exporter gets null.
            String[] fieldNames = (properties != null) ?
				mol.properties().getKeys() : null;
            String outputFormat = getOutputFormat(format);
            exporter = new MolExporter(os, outputFormat, false, fieldNames,
									   null);
            exporter.setClean(2, null, MolExporter.FILTER_DIM0);
        }
        exporter.write(mol);
    }

    /**
     * Reads a column as text and picks its output name; a CLOB is read whole, and a BLOB is
     * rendered as comma-separated signed byte values, e.g. bytes 0x01 and 0xFF give "1, -1".
     */
    private FieldData getProperty(String lname,String name, FieldInfo fieldInfo,
			ResultSet rs, int columnIndex) throws IOException, SQLException {
        String value = null;
        if (fieldInfo != null&&fieldInfo.getType()==Types.CLOB) {
            Clob c = rs.getClob(columnIndex);
            value = c == null ? null : c.getSubString(1, (int) c.length());
        } else if (fieldInfo!=null&&fieldInfo.getType()==Types.BLOB) {
            Blob b = rs.getBlob(columnIndex);
            if (b == null)
                value = null;
            else {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= b.length(); i++) {
                    if (i > 1) {
                        sb.append(", ");
                    }
                    // Reads one byte per call; JDBC Blob positions start at 1.
                    sb.append(b.getBytes(i, 1)[0]);
                }
                value = sb.toString();
            }
        } else {
            value = rs.getString(columnIndex);
        }
        String fname=null;
        if (customSelect == null) {
            // In a table export, fingerprint fields keep their column name and other fields use
            // their other name.
            if (fieldInfo.isFingerprint()) {
              fname = fieldInfo.getName();
            } else {            
              fname=fieldInfo.getOtherName();
            }
        } else {
            if (outputFieldNames != null &&
				outputFieldNames.length > columnIndex - 2) {
                // Output names start at column 2 because column 1 is the structure: column 3 uses
                // outputFieldNames[1], and a shorter array falls back to the column name.
                fname = outputFieldNames[columnIndex - 2];
            } else {
                //TODO if we have two same column name ?
                fname = name;
            }
        }
        //rename column ?
        if (outputFieldConversion!=null &&
			outputFieldConversion.containsKey(lname))
            fname = outputFieldConversion.get(lname);
        // A renaming entry keyed by the lower-case column name overrides the name chosen above.
        return new FieldData(fname,value);
    }

	/**
	 * Detects the stored format with MolInputStream; an IOException is logged with the molecule
	 * text and yields null.
	 */
	private static String getFormatString(byte[] bytes, int tableType) {
		MolInputStream mis = null;
		String fmt = null;
		try {
			mis = new MolInputStream(new ByteArrayInputStream(bytes));
			fmt = mis.getFormat();
		}
		catch (IOException e) {
			logger.severe("An error occurred when trying to read" +
						  "the following molecule from the database table:\n\n" +
						  new String(bytes));
			logger.throwing("SQLToFileHandler", "dbRowToMol", e);

			return null;
		}
		finally {
			if (mis != null) {
				try {
					mis.close();
				}
				catch (IOException e) {
					// ignore it
				}
			}
		}
		if (tableType == 4 && fmt != null) {
			// For table type 4, the first "smiles" in the format is replaced, e.g. "cxsmiles"
			// becomes "cxsmarts".
			fmt = fmt.replaceFirst("smiles", "smarts");
		}

		return fmt;
	}

	/**
	 * Codes without a case here, such as 4 or 10, throw IllegalArgumentException.
	 */
	private static String getOutputFormat(int format) {
		switch (format) {
			case 1:
				return "mol";
			case 2:
				return "sdf";
			case 3:
				return "smiles";
			case 5:
				return "rdf";
			case 6:
				return "mrv";
			case 7:
				return "rxn";
			case 8:
				return "mol2";
			case 9:
				return "inchi";
			case 11:
				return "smarts";
			case 12:
				return "cxsmiles";
			case 13:
				return "cxsmarts";
			default:
				throw new IllegalArgumentException(
					"getOutputFormat() is not implemented for this format: "
					+ format);
		}
	}


	/**
	 * Codes 1, 2 and 8 reject reactions, 5 and 7 require them, and 9 rejects them; other codes
	 * pass without a check.
	 */
	private static void checkReaction(int format, Molecule mol)
		throws MolFormatException {
		switch (format) {
			case 1:
			case 2:
			case 8:
				if (mol.isReaction()) {
					throw new MolFormatException(
						"Cannot export reaction to mol / mol2 / sdf format." +
						" Please try to export into rxn or rdf format.");
				}
				break;
			case 5:
			case 7:
				if (!mol.isReaction()) {
					throw new MolFormatException(
						"Cannot export structure to rxn / rdf format," +
						" not a reaction.");
				}
				break;
			case 9:
				if (mol.isReaction()) {
					throw new MolFormatException(
						"Cannot export reaction to InChI format." +
						" Please try to export into smiles or cxsmiles" +
						" format.");
				}
				break;
		}
	}

    
    /**
     * Writes the next molecule and returns true, or returns false once no row is left.
     */
    public boolean writeNext() throws IOException, NumberFormatException, SQLException {
        if (!batchMode) {
            if (rs==null) {
                // autocommit is switched off while reading on this DBMS
                // and switched back on when the result set is exhausted
                if ((con.getAutoCommit()) && (DatabaseOptions.getDBMSType(con)==DatabaseOptions.POSTGRESQL)) {
                    // The PostgreSQL JDBC driver uses the fetch size to read rows in portions only
                    // when autocommit is off.
                    con.setAutoCommit(false);
                    setAutoCommit=true;
                }
                // The statement prepared in the constructor is closed and recreated just before
                // the first read.
                if (stmt!=null)
                    stmt.close();
                stmt=SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, sqlParameters);
                rs = stmt.executeQuery();
            }
            if (!rs.next()) {
                if (setAutoCommit)
                    con.setAutoCommit(true);
                return false;
            }
        } else {
            // In batch mode, an empty id list means nothing to export.
            if(idsToExport.isEmpty())
                return false;
            boolean couldRead = false;
            if(rs != null){
                couldRead = rs.next();
            }
            // A new chunk is needed when none is open yet, or when the current one is used up and
            // ids remain; with 1200 ids, pos goes 0, 500, 1000, 1200.
            boolean newRSNeeded = (rs == null || (!couldRead && pos < idsToExport.size()));
            // The current chunk is used up and every id has been queried, so the export is
            // finished.
            if(!couldRead && !newRSNeeded){
                return false;
            }
            
			if (newRSNeeded) {
                if(rs != null){
                    rs.close();
                }
                Map<String,String> parameters=new HashMap<String,String>();
                parameters.put("TABLENAME",tableName);
                StringBuilder sb = new StringBuilder("SELECT ");
                for (int i = 0; i < tableInfo.size(); i++) {
                    FieldInfo field = tableInfo.fieldAt(i);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(tableName+".");
                    parameters.put(field.getName(),field.getName());
                    sb.append("[" + field.getName() + "]");
                }
                sb.append("\nFROM [TABLENAME]");
                sb.append("\nWHERE CD_ID IN(");
                int size=idsToExport.size();
                // Takes up to BATCH_SIZE ids starting at pos and advances pos past them.
                for (int x = 0; ((x < BATCH_SIZE) && (pos < size)); x++) {
                    if (x > 0) {
                        sb.append(",");
                    }
                    sb.append(idsToExport.get(pos++));
                }
                sb.append(")");
                sb.append(" ORDER BY CD_ID");
                if (stmt!=null)
                    stmt.close();

                stmt=SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sb.toString(), parameters);
                rs = stmt.executeQuery();
                //first call 
                if (!rs.next()) {                    
                    return false;
                }

            }
        }
        
        // Both modes reach this point with rs on the row to write.
        writeDBRow(rs);
        return true;
    }
    
    
    /**
     * Releases the exporter, then the result set, then the statement; each is skipped when never
     * created.
     */
    public void close() throws IOException, SQLException {
        if (exporter!=null)
            exporter.close();
        if (rs!=null)
            rs.close();
        if (stmt!=null)
            stmt.close();
    }
    

    public int getResultSize() {
        try {
            // Counts rows by moving to the last one, then rewinds before the first; a forward-only
            // result set throws, which is printed and yields 0.
            if (!rs.last()) {
                return 0;
            }
            int size = rs.getRow();
            rs.beforeFirst();
            return size;
        } catch (SQLException ex) {
            System.out.println("SQL error: " + ex);
        }
        return 0;
    }

}
