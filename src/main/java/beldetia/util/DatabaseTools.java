package beldetia.util;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import com.beldetia.common.annotations.PublicApi;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements some utility methods related to database handling.
*/
@PublicApi
public class DatabaseTools
{
	public static final String IS_ALIVE_SQL = "SELECT 1";

	/**
	 * Returns true if the connection is alive.
	 *
	 * @param con the connection
	 * @return true if the connection is alive
	 */
	public static boolean isConnectionAlive(Connection con) {
		// A trivial query is executed because a dead connection usually fails only on real use;
		// any SQLException counts as dead.
		try (PreparedStatement stmt = con.prepareStatement(IS_ALIVE_SQL)){
			stmt.executeQuery();
		}
		catch (SQLException ex) {
			System.err.println("Connection is dead.");
			return false;
		}
		return true;
	}

	/**
	 * Returns all field names (without defined types) in a table field list.
	 * Also collects the field types.
	 *
	 * @param ch The ConnectionHandler.
	 * @param tableName The name of the DB table.
	 * @param types The collected types.
	 * @return The table field list.
	 * @throws SQLException Thrown if an SQL exception happens.
	 */
	public static List<String> getFieldNames(ConnectionHandler ch, String tableName, List<String> types)
	throws SQLException
	{
		// A null types list is replaced by a local one, so the caller simply does not receive the
		// types.
		if (types == null) {
			types = new ArrayList<>();
		}
		TableInfo tableFields = TableInfo.getTableInfo(ch,null,tableName);
		Enumeration<FieldInfo> fields = tableFields.elements();
		List<String> tableFieldList = new ArrayList<>();
		while (fields.hasMoreElements()) {
			FieldInfo fi = fields.nextElement();
			tableFieldList.add(fi.getName());
			types.add(fi.getTypeName());
		}
		return tableFieldList;
	}

	/**
	 * Returns an array of field type descriptors for the fields of the DB table.
	 *
	 * @param ch The ConnectionHandler.
	 * @param tableName The name of the DB table.
	 *
	 * @return The array of field type descriptors in the column order of the table.
	 * @throws SQLException Thrown if an SQL exception happens.
	 */
	public static int[] getFieldTypes(ConnectionHandler ch, String tableName)
	throws SQLException
	{
		Connection con = ch.getConnection();

		Map<String, String> parameters = new HashMap<>();

		parameters.put("TABLENAME", tableName);
		StringBuilder sql = new StringBuilder("SELECT ");
		List<String> fieldList = getFieldNames(ch, tableName, new ArrayList<>());
		for (int x = 0; x < fieldList.size(); x++) {
			if (x != 0) {
				sql.append(",");
			}
			// Bracketed names are placeholders that the prepared-statement helper resolves from
			// the parameters map, each name mapping to itself, as TABLENAME maps to the table
			// name.
			sql.append("[" + fieldList.get(x) + "]");
			parameters.put(fieldList.get(x), fieldList.get(x));
		}
		// The always-false condition returns no rows, so only the result metadata is read to get
		// the column types.
		sql.append(" FROM [TABLENAME] WHERE 1=2");

		String sqlString = sql.toString();
		int[] types;
		try (PreparedStatement stmt= SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,sqlString, parameters);
			 ResultSet rs = stmt.executeQuery()) {

			ResultSetMetaData md = rs.getMetaData();
			int colnum = md.getColumnCount();
			types = new int[colnum];

			for (int x = 0; x < colnum; x++) {
				// JDBC metadata columns are 1-based, so array slot x holds column x + 1.
				types[x] = md.getColumnType(x + 1);
			}
		}
		return types;
	}


	/**
	 * Returns true if the field type is text field.
	 *
	 * @param type The DB field type descriptor.
	 *
	 * @return true if the field type is text field.
	 */
	public static boolean isTextType(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR;
	}

	/**
	 * Returns true if the field type is integer number.
	 *
	 * @param type The DB field type descriptor.
	 *
	 * @return true if the field type is integer number.
	 */
	public static boolean isIntType(int type) {
		return type == Types.TINYINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.BIGINT;
	}

	/**
	 * Returns true if the field type is real number.
	 *
	 * @param type The DB field type descriptor.
	 *
	 * @return true if the field type is real number.
	 */
	public static boolean isRealType(int type) {
		return type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL
			|| type == Types.DECIMAL || type == Types.NUMERIC;
	}


	/**
	 * Reads a byte array from a ResultSet. Handles Blob and String conversion.
	 * @param rs The ResultSet with the data
	 * @param idx the 1-based column index
	 * @return the byte array
	 * @throws java.sql.SQLException If JDBC exception occurs
	 */
	public static byte[] readBytes(ResultSet rs, int idx) throws SQLException {
		return readBytes(rs, idx, null);
	}

	/**
	 * Reads a byte array from a ResultSet. Handles Blob and String conversion.
	 * @param rs The ResultSet with the data
	 * @param columnName the name of the column
	 * @return the byte array
	 * @throws java.sql.SQLException If JDBC exception occurs
	 */
	public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
		// Index 0 signals that the column is looked up by name instead of by position.
		return readBytes(rs, 0, columnName);
	}

	private static byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException {
		byte[] bytes = null;
		Object result;

		result = readBytesOrString(rs, idx, columnName);
		if (result == null) {
			return null;
		}
		if(result instanceof String) {
			bytes = ByteArrayConverterUtil.convertToByteArray((String)result);
		} else {
			bytes = (byte[])result;
		}
		return bytes;
	}

	/**
	 * Provides a String value for a column from a ResultSet.
	 *
	 * @param rs The ResultSet with the data
	 * @param idx The 1-based field index
	 * @return The String value of the column.
	 * @throws java.sql.SQLException If JDBC exception occurs
	 */
	public static String readString(ResultSet rs, int idx) throws SQLException {
		Object result;

		if (idx < 1) {
			throw new IllegalArgumentException("Column index must be 1 or higher (\"" + idx + "\")");
		}
		result = readBytesOrString(rs, idx, null);
		if (result == null) {
			return null;
		}
		if(result instanceof String) {
			return (String)result;
		} else {
			return ByteArrayConverterUtil.convertToString((byte[])result);
		}
	}

	private static Object readBytesOrString(ResultSet rs, int idx, String columnName) throws SQLException {
		Object o = null;
		if(idx > 0) {
			o = rs.getObject(idx);
		} else {
			o = rs.getObject(columnName);
		}
		if(o == null) {
			return null;
		} else if(o instanceof Blob) {
			Blob blob = (Blob) o;
			// The cast to int limits LOBs to Integer.MAX_VALUE bytes or characters; JDBC LOB
			// positions start at 1.
			return blob.getBytes(1L, (int)blob.length());
		} else if(o instanceof Clob) {
			Clob clob = (Clob)o;
			return clob.getSubString(1L, (int)clob.length());
		} else if(o instanceof byte[]) {
			return o;
		} else if(o instanceof String) {
			return o;
		}
		String fName = null;
		if(idx > 0) {
			fName = rs.getMetaData().getColumnName(idx);
		} else {
			fName = columnName;
		}
		// Any value that is neither LOB, byte array nor String is rejected with the column name in
		// the message.
		throw new SQLException("Cannot handle type in field \""+fName+"\": "+o.getClass().getName());
	}


}
