/*
 * Manages the descriptor tables attached to one structure table: creating and dropping them,
 * storing their type, settings, comment and update flag as properties, checking that their row IDs
 * match the structure table, and filling in rows that are missing. The constructor qualifies the
 * structure table name with its schema and throws unless the property table lists that table.
 * Every later method therefore works on a registered table. Table names are built by one helper
 * and substituted into bracketed placeholders by SqlInjectionSafe. The metadata accessors delegate
 * to the shared DatabaseProperties instance, and configuration entries are kept under keys with
 * the "CONF." prefix.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.common.annotations.PublicApi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@PublicApi
public class MDTableHandler {

	/**
	 * Property keys under which createMDTable stores descriptor metadata; the getters read the
	 * values back under the same keys.
	 */
	public static final String MD_PROPERTY_TYPE = "Type";
	public static final String MD_PROPERTY_SETTINGS = "Settings";
	public static final String MD_PROPERTY_COMMENT = "Comment";
	public static final String MD_PROPERTY_UPDATE = "UpdateOnInsert";
	/**
	 * A configuration key is this prefix, a dot and the configuration name, so configName "x" is
	 * stored as "CONF.x".
	 */
	public static final String MD_PROPERTY_CONF_PREFIX = "CONF";

	/**
	 * In these templates, [TABLENAME] and [MDTABLENAME] are filled with the table names handed to
	 * SqlInjectionSafe. The ? in GET_STRUCTURE_SQL is bound once per row.
	 */
	private static final String GET_MAX_ID_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";
	private static final String GET_IDS_SQL_ORDERED = "SELECT cd_id FROM [TABLENAME] ORDER BY "
			+ "cd_id";
	private static final String GET_IDS_SQL = "SELECT cd_id FROM [TABLENAME]";
	private static final String DROP_TABLE_SQL = "DROP TABLE [TABLENAME]";
	private static final String GET_STRUCTURE_SQL = "SELECT cd_structure FROM [TABLENAME] WHERE cd_id=?";
	/**
	 * Returns the structure IDs that have no row in the descriptor table; getMissingMDRows uses it
	 * only when the database supports subselects.
	 */
	private static final String GET_SUBSELECT_SQL = "SELECT cd_id FROM [TABLENAME] WHERE cd_id "
			+ "NOT IN (SELECT cd_id from [MDTABLENAME])";

	private final ConnectionHandler conh;
	private final String strucTableName;
	private final DatabaseProperties dbProp;

	/**
	 * Handler for a non-index table; delegates with indexTable false.
	 */
	public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
		this(conh, strucTableName, false);
	}

	public MDTableHandler(ConnectionHandler conh, final String tableName, boolean indexTable)
			throws SQLException {
		this.conh = conh;
		// Every later query, and every descriptor table name, is built from this schema-qualified
		// name.
		strucTableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
		dbProp = new DatabaseProperties(conh, indexTable);

		Vector<String> tableNames = dbProp.getStructureTableNames();
		Vector<String> tableNamesWithUpperCase = new Vector<String>();

		// Both sides are upper-cased before the lookup, so "MyTable" matches a registered
		// "MYTABLE".
		for (String string : tableNames) {
			tableNamesWithUpperCase.add(string.toUpperCase());
		}
		if (!tableNamesWithUpperCase.contains(strucTableName.toUpperCase())) {
			throw new SQLException("Error: Table \"" + strucTableName
					+ "\" is not defined in property table \"" + conh.getPropertyTable() + "\".");
		}
	}

	/**
	 * Creation, dropping, validation and regeneration all take their table names from this one
	 * helper, so they agree on the name.
	 */
	public static String getMDTableName(final String strucTableName, final String descriptorName) {
		return PersistenceUtil.getMdTableName(strucTableName, descriptorName);
	}

	/**
	 * Same as the five-argument overload, with updateOnInsert false.
	 */
	public void createMDTable(String descriptorName, String descType, String descSettings,
			String descComment) throws SQLException {
		createMDTable(descriptorName, descType, descSettings, descComment, false);
	}

	public void createMDTable(String descriptorName, String descType, String descSettings,
			String descComment, boolean updateOnInsert) throws SQLException {
		String tableName = getMDTableName(strucTableName, descriptorName);

		DatabaseOptions dbOptions = new DatabaseOptions(conh);

		int dbmsType = DatabaseOptions.getDBMSType(conh);

		// On Oracle, the name limit shrinks as the unqualified structure table name grows. For
		// example, a 6-character table "STRUCS" allows descriptor names of up to 20 characters. A
		// 21-character name throws IllegalArgumentException before anything is created.
		int maxOracleDescNameLength = 26 - TableInfo.getTableNameWithoutSchema(strucTableName).length();

		if (dbmsType == DatabaseOptions.ORACLE || dbmsType == DatabaseOptions.COMPOSITE) {
			if (descriptorName.length() > maxOracleDescNameLength) {
				throw new IllegalArgumentException("Descriptor name is too long. The maximum "
						+ "allowed length is " + maxOracleDescNameLength + ".");
			}
		}

		String size = "";
		// Composite databases are rejected before any SQL runs, so no table is left behind.
		if (dbmsType == DatabaseOptions.COMPOSITE) {
			throw new IllegalArgumentException(
					"JChem does not support the table creation for Composite databases");
		}
		// Only DB2 gets the "(1M)" size suffix on the binary column type; for every other DBMS the
		// suffix stays empty.
		if (dbmsType == DatabaseOptions.DB2) {
			size = "(1M)";
		}
		TypeConverter tc = new TypeConverter(conh.getConnection());

		// CD_ID uses the driver's local type name for INTEGER.
		String idType = tc.getLocalTypeByCode(Types.INTEGER);

		boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("TABLENAME", tableName);
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE ");
		// On HSQLDB the table is created as CACHED.
		if (dbmsType == DatabaseOptions.HSQLDB) {
			sql.append("CACHED ");
		}
		sql.append(" TABLE [TABLENAME] ( CD_ID " + idType + " NOT NULL ");

		// Where a named primary-key constraint is required, its name is derived from the table
		// name; table T gets "Costraint_T_PK".
		if (constraintNeeded) {
			parameters.put("CONSTRAINTNAME", "Costraint_" + tableName + "_PK");
			sql.append("CONSTRAINT [CONSTRAINTNAME] ");
		}
		sql.append("PRIMARY KEY");
		// Where foreign keys are used, CD_ID references the structure table with ON DELETE
		// CASCADE, so deleting a structure row also deletes its descriptor row. On Oracle, the
		// check is deferred to commit.
		if (DatabaseOptions.usesForeignKey(dbmsType)) {
			parameters.put("STRUCTURETABLENAME", strucTableName);
			sql.append(" REFERENCES [STRUCTURETABLENAME](cd_id) " + "ON DELETE CASCADE");
			if (dbmsType == DatabaseOptions.ORACLE) {
				sql.append(" INITIALLY DEFERRED DEFERRABLE");
			}
		}

		sql.append(", MD_DATA ");
		// MD_DATA is a BLOB on Oracle and LONGVARBINARY elsewhere (with the DB2 suffix), and it is
		// always NOT NULL.
		if (dbmsType == DatabaseOptions.ORACLE) {
			sql.append(tc.getLocalTypeByCode(Types.BLOB));
		} else {
			sql.append(tc.getLocalTypeByCode(Types.LONGVARBINARY) + size);
		}
		sql.append(" NOT NULL)");

		try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
				.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql.toString(),
						parameters)) {
			stmt.execute();
		}

		// The properties are written only after the table exists. If any write fails,
		// deleteMDTable removes the properties and drops the table, and any error from that
		// cleanup is swallowed. The original SQLException is then rethrown.
		try {
			dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_SETTINGS,
					descSettings);
			dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_TYPE, descType);
			dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_COMMENT,
					descComment);
			dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_UPDATE,
					Boolean.toString(updateOnInsert));
		} catch (SQLException e) {
			try {
				deleteMDTable(descriptorName);
			} catch (Exception e1) {
				// Do nothing.
			}
			throw e;
		}
	}

	/**
	 * The properties are deleted before the DROP runs, so a failing DROP still leaves the
	 * descriptor unregistered. Composite databases are rejected first.
	 */
	public void deleteMDTable(String descriptorName) throws SQLException {
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		if (dbmsType == DatabaseOptions.COMPOSITE) {
			throw new IllegalArgumentException(
					"JChem does not support the table creation for Composite databases");
		}

		dbProp.deleteMDProperties(strucTableName, descriptorName);

		String tableName = getMDTableName(strucTableName, descriptorName);

		// The single table name fills [TABLENAME] in DROP_TABLE_SQL.
		try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
				.createPreparedStatementSqlInjectionSafe(conh.getConnection(), DROP_TABLE_SQL,
						tableName)) {
			stmt.execute();
		}
	}

	/**
	 * Compares only the largest cd_id in each table. Equal maxima return true, a larger descriptor
	 * maximum throws SQLException, and a smaller one returns false. For example, structure max 120
	 * and descriptor max 118 gives false. Gaps below the maximum go unnoticed here;
	 * isMDTableValidByAllIDs catches them. For two empty tables, MAX is NULL and getInt reads 0
	 * for both, so the result is true.
	 */
	public boolean isMDTableValid(String descriptorName) throws SQLException {
		int strucMax = -1;
		int mdMax = -1;
		String mdTableName = null;
		try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
				.createPreparedStatementSqlInjectionSafe(conh.getConnection(), GET_MAX_ID_SQL,
						strucTableName);
				ResultSet rs = stmt.executeQuery();) {
			if (rs.next()) {
				strucMax = rs.getInt(1);
			}

			// The descriptor-table query is nested, so it runs while the structure-table result
			// set is still open.
			mdTableName = getMDTableName(strucTableName, descriptorName);

			try (PreparedStatement stmtMdMax = SqlInjectionSafe.INSTANCE
					.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
							MDTableHandler.GET_MAX_ID_SQL, mdTableName);
					ResultSet rsMdMax = stmtMdMax.executeQuery()) {
				if (rsMdMax.next()) {
					mdMax = rsMdMax.getInt(1);
				}
			}
		}

		if (strucMax == mdMax) {
			return true;
		} else if (strucMax < mdMax) {
			throw new SQLException("Molecular Descriptor table " + mdTableName
					+ " contains some rows without pair in structure table " + strucTableName);
		} else {
			return false;
		}
	}

	/**
	 * Loads the structure IDs in ascending order, then removes each descriptor ID from that list.
	 * Because the list is sorted, each search stops at the first larger ID. A descriptor ID with
	 * no match throws SQLException. The result is true only when every structure ID was matched.
	 * For example, structures 1,2,3 with descriptors 1,3 leave 2 in the list, giving false.
	 */
	public boolean isMDTableValidByAllIDs(String descriptorName) throws SQLException {
		List<Integer> strucIDs = new LinkedList<Integer>();
		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.
				createPreparedStatementSqlInjectionSafe(conh.getConnection(), GET_IDS_SQL_ORDERED,
						strucTableName);
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				int id = rs.getInt(1);
				strucIDs.add(id);
			}
		} finally {
			stmt.close();
		}

		String tableName = getMDTableName(strucTableName, descriptorName);
		stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
				conh.getConnection(), GET_IDS_SQL, tableName);
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				int mdid = rs.getInt(1);
				boolean found = false;
				for (int x = 0; x < strucIDs.size(); x++) {
					int id = strucIDs.get(x);
					if (id == mdid) {
						found = true;
						// Removing each match leaves only the structure IDs that have no
						// descriptor row by the end of the loop.
						strucIDs.remove(x);
						break;
					} else if (id > mdid) {
						break;
					}
				}
				if (!found) {
					throw new SQLException("Molecular Descriptor table " + tableName
							+ " contains some rows without pair in structure table " + strucTableName);
				}
			}
		} finally {
			stmt.close();
		}

		if (strucIDs.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Computes descriptor rows only for structures that lack them. It reads each missing
	 * structure, imports it as a Molecule and passes it to an MDDBWriter configured for this
	 * single descriptor. close() is called after the last put.
	 */
	public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
		MDDBWriter writer = new MDDBWriter();
		writer.setConnectionHandler(conh);
		writer.setStructureTable(strucTableName);
		String[] mdNames = new String[1];
		mdNames[0] = descriptorName;
		writer.setMDNames(mdNames);
		List<Integer> idList = getMissingMDRows(strucTableName, descriptorName);
		try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.
				createPreparedStatementSqlInjectionSafe(conh.getConnection(), GET_STRUCTURE_SQL,
						strucTableName)) {
			try {
				for (int x = 0; x < idList.size(); x++) {
					int id = idList.get(x);
					pstmt.setInt(1, id);
					byte[] data = null;
					try (ResultSet rs = pstmt.executeQuery()) {
						// An ID whose structure row no longer exists at read time is skipped.
						if (!rs.next()) {
							continue;
						}
						data = DatabaseTools.readBytes(rs, 1);
					}
					Molecule mol = null;
					// If the import fails, the stack trace is printed and put receives null for
					// that ID.
					try {
						mol = MolImporter.importMol(data);
					} catch (MolFormatException e) {
						e.printStackTrace();
					}
					writer.put(mol, id);
				}
				// An MDWriterException from put or close is printed, not rethrown; SQLExceptions
				// still propagate to the caller.
				writer.close();
			} catch (MDWriterException e) {
				e.printStackTrace();
			}
		}
	}

	public String[] getMolecularDescriptors() throws SQLException {
		return dbProp.getMolecularDescriptors(strucTableName);
	}

	public String[] getMDConfigs(String descriptorName) throws SQLException {
		return dbProp.getMDConfigs(strucTableName, descriptorName);
	}

	/**
	 * Reads the key "CONF." + configName, the same key setMDConfig and deleteMDConfig use.
	 */
	public String getMDConfig(String mdName, String configName) throws SQLException {
		return dbProp.getMDTableProperty(strucTableName, mdName,
				MD_PROPERTY_CONF_PREFIX + "." + configName);
	}

	public void setMDConfig(String mdName, String configName, String config) throws SQLException {
		dbProp.setMDTableProperty(strucTableName, mdName,
				MD_PROPERTY_CONF_PREFIX + "." + configName, config);
	}

	public void deleteMDConfig(String mdName, String configName) throws SQLException {
		dbProp.deleteMDTableProperty(strucTableName, mdName,
				MD_PROPERTY_CONF_PREFIX + "." + configName);
	}

	public String getMDSettings(String mdName) throws SQLException {
		return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_SETTINGS);
	}

	public String getMDType(String mdName) throws SQLException {
		return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_TYPE);
	}

	public String getMDComment(String mdName) throws SQLException {
		return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_COMMENT);
	}

	/**
	 * Returns true only when the stored value equals "true" ignoring case; a missing (null)
	 * property gives false.
	 */
	public boolean getMDUpdateOnInsert(String mdName) throws SQLException {
		String prop = dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_UPDATE);
		return "true".equalsIgnoreCase(prop);
	}

	/**
	 * With subselect support, the database returns the missing IDs directly. Otherwise it loads
	 * all structure IDs in ascending order and removes every descriptor ID found, using the same
	 * early-stop search as isMDTableValidByAllIDs. Descriptor IDs absent from the structure table
	 * are ignored here rather than reported. The strucTableName parameter shadows the field.
	 */
	private List<Integer> getMissingMDRows(String strucTableName, String descriptorName)
			throws SQLException {
		LinkedList<Integer> strucIDs = new LinkedList<Integer>();

		PreparedStatement stmt;

		String mdTableName = getMDTableName(strucTableName, descriptorName);

		Connection con = conh.getConnection();

		boolean subSelect = DatabaseOptions.isSubselectSupported(con);

		Map<String, String> parameters = new HashMap<String, String>();

		String sql;
		if (subSelect) {
			sql = GET_SUBSELECT_SQL;
			parameters.put("TABLENAME", strucTableName);
			parameters.put("MDTABLENAME", mdTableName);
		} else {
			sql = GET_IDS_SQL_ORDERED;
			parameters.put("TABLENAME", strucTableName);
		}
		stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,
				parameters);
		try (ResultSet r = stmt.executeQuery()) {
			while (r.next()) {
				int id = r.getInt(1);
				strucIDs.add(id);
			}
		} finally {
			stmt.close();
		}

		// The subselect result is already the list of missing IDs, so the second query is skipped.
		if (subSelect) {
			return strucIDs;
		}

		stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
				GET_IDS_SQL, mdTableName);
		try (ResultSet r = stmt.executeQuery()) {
			while (r.next()) {
				int mdid = r.getInt(1);
				for (int x = 0; x < strucIDs.size(); x++) {
					int id = strucIDs.get(x);
					if (id == mdid) {
						strucIDs.remove(x);
						break;
					} else if (id > mdid) {
						break;
					}
				}
			}
		} finally {
			stmt.close();
		}
		return strucIDs;
	}

	/**
	 * Builds one descriptor per name, in array order. An unregistered name throws
	 * IllegalArgumentException from createMD, and an empty array yields a set of size 0.
	 */
	public MDSet createMDSet(String[] mdNames) throws SQLException {
		int descriptorCount = mdNames.length;
		MDSet mdSet = new MDSet(descriptorCount);
		for (int x = 0; x < descriptorCount; x++) {
			MolecularDescriptor descriptor = createMD(mdNames[x]);
			mdSet.setDescriptor(x, descriptor);
		}

		return mdSet;
	}

	/**
	 * A null type property means the descriptor is not registered for this table. Otherwise the
	 * instance is built from the stored type and configured with the stored settings string.
	 */
	public MolecularDescriptor createMD(String mdName) throws SQLException {
		String type = getMDType(mdName);

		if (type == null) {
			throw new IllegalArgumentException("The descriptor \"" + mdName + "\" is not defined"
					+ " for table: \"" + strucTableName + "\"");
		}

		String settings = getMDSettings(mdName);
		MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
		descriptor.setParameters(settings);

		return descriptor;
	}

	/**
	 * Builds one table name per registered descriptor, in the order getMolecularDescriptors
	 * returns them.
	 */
	public String[] getMDTables() throws SQLException {
		String[] descriptors = this.getMolecularDescriptors();
		String[] mdTables = new String[descriptors.length];
		for (int x = 0; x < descriptors.length; x++) {
			mdTables[x] = getMDTableName(this.strucTableName, descriptors[x]);
		}

		return mdTables;
	}
}
