/*
 * Builds the adapter objects that the SQL modification-statement generator reads: database
 * parameters derived from a dbms code and a connection handler, field descriptors with fixed
 * column names, and values backed by a StructureRecord. The insert and update factories create
 * fresh parameter and field adapters on each call and pass them, together with the table names,
 * the unchanged-column list and the batch flag, to SqlModificationStatement. The adapters keep the
 * captured arguments and read them on every call instead of taking a snapshot.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationDbParameters;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationFields;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * convert data from DS types into type for modification statement generation
 */
public abstract class SqlModificationCreator {

	/**
	 * Each isDb* check compares the captured dbms code with a DatabaseOptions constant, and
	 * getConnection asks the handler again on every call.
	 */
	public static SqlModificationDbParameters getDbParameters(final int dbms, final ConnectionHandler ch){
		return new SqlModificationDbParameters(){
			@Override
			public boolean isDbPostGreSQL() {
				return dbms == DatabaseOptions.POSTGRESQL;
			}
			@Override
			public boolean isDbOracle() {
				return dbms == DatabaseOptions.ORACLE;
			}
			@Override
			public boolean isDbMsSqlServer() {
				return dbms == DatabaseOptions.MSSQLSERVER;
			}
			@Override
			public boolean isDbAccess() {
				return dbms == DatabaseOptions.ACCESS;
			}
			@Override
			public String getTimestamp() {
				return DatabaseOptions.getTimestamp(dbms);
			}
			@Override
			public Connection getConnection() {
				return ch.getConnection();
			}
			@Override
			public boolean isDbOracleCompatibilityMode() throws SQLException {
				// Oracle compatibility mode is reported as false for every dbms, even when
				// isDbOracle is true.
				return false;
			}
		};
	}

	/**
	 * The id, descriptor and date column names are fixed and upper-cased, so "cd_id" becomes
	 * "CD_ID". The caller's field list is returned as given.
	 */
	private static SqlModificationFields getFields(final List<SqlCollectionFieldType> fieldList) {
		return new SqlModificationFields(){
			@Override
			public String getIdFieldName(){
				return "cd_id".toUpperCase();
			}
			@Override
			public String getDescriptorFieldName() {
				return "md_data".toUpperCase();
			}
			@Override
			public String getDateFieldName() {
				return "cd_timestamp".toUpperCase();
			}
			@Override
			public List<SqlCollectionFieldType> getFieldList() {
				return fieldList;
			}
		};
	}

	/**
	 * Builds new parameter and field adapters for this one insert statement. SQLException from the
	 * generator reaches the caller without wrapping.
	 */
	public static SqlModificationStatement getModificationStatementForInsert(final ConnectionHandler ch, final int dbms,
			final String origTableName, final String tempTableToWrite,
			final List<SqlCollectionFieldType> collectionFieldList,
			final List<String> unChangedColumnList,
			final boolean batch)
	throws PersistenceException, SQLException {
		return SqlModificationStatement.getModificationStatementForInsert(getDbParameters(dbms, ch),
				getFields(collectionFieldList), origTableName, tempTableToWrite, unChangedColumnList, batch);
	}

	/**
	 * Works the same way as the insert factory but asks the generator for an update statement.
	 */
	public static SqlModificationStatement getModificationStatementForUpdate(final ConnectionHandler ch, final int dbms,
			final String origTableName, final String tempTableToWrite,
			final List<SqlCollectionFieldType> collectionFieldList,
			final List<String> unChangedColumnList,
			final boolean batch)
	throws PersistenceException, SQLException {
		return SqlModificationStatement.getModificationStatementForUpdate(getDbParameters(dbms, ch),
				getFields(collectionFieldList), origTableName, tempTableToWrite, unChangedColumnList, batch);
	}

	/**
	 * Every query is forwarded to the record, so later changes to the record are visible through
	 * the returned view.
	 */
	public static SqlModificationValues getModificationValues(final StructureRecord structureRecord) {
		return new SqlModificationValues(){
			@Override
			public boolean isUnchanged(String fieldName) {
				return structureRecord.isUnchanged(fieldName);
			}
			@Override
			public Object getValue(String fieldName) {
				return structureRecord.getValue(fieldName);
			}
			@Override
			public Object getType(String fieldName) {
				return structureRecord.getType(fieldName);
			}
			@Override
			public List<String> getRequiredFieldNameList() {
				return structureRecord.getRequiredFieldList();
			}

		};
	}



}
