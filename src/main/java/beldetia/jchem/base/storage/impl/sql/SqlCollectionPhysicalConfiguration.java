/*
 * Reads physical details of one table over a JDBC Connection: column metadata taken from a query's
 * result metadata, and the table name qualified by a schema chosen according to the database type.
 * getNameWithSchema(boolean) calls getPgSchemaName for PostgreSQL, which runs a catalog query and
 * falls back to the current schema. Templates carry a [TABLENAME] placeholder that
 * SqlInjectionSafe fills with the stored table name. SQLExceptions are rethrown wrapped in
 * PersistenceException.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaData;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaDataImpl;
import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.sql.TableUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Gets table metas from SqlCollection.
 * 
 */
public class SqlCollectionPhysicalConfiguration implements CollectionPhysicalConfiguration {

  private static final String DB2_SCHEMA_SQL = "SELECT current_schema FROM sysibm.sysdummy1";
  /**
   * The regclass cast resolves the table name to its oid, and the join returns the name of the
   * namespace that holds it.
   */
  private static final String POSTGRES_SCHEMANAME_SQL = "SELECT nspname FROM pg_class c, pg_namespace n "
                + "WHERE relnamespace = n.oid AND c.oid = (select '[TABLENAME]'::regclass::oid)";
  private static final String POSTGRES_CURRENT_SCHEMA_SQL = "select current_schema()";
  /**
   * Only the result set metadata is read; the rows matching cd_id = 0 are never fetched.
   */
  private static final String GET_ALL_FIELDS_SQL = "SELECT * FROM [TABLENAME] WHERE cd_id = 0";
  
  private final Connection connection;
  private final String tableName;

  /**
   * 
   * @param connection the database connection
   * @param tableName as passed to the SqlCollection
   */
  public SqlCollectionPhysicalConfiguration(Connection connection, String tableName) {
    this.connection = connection;
    this.tableName = tableName;
  }

  @Override
  public CollectionFieldMetaData<SqlCollectionFieldType> getCollectionFieldMetaData() throws PersistenceException {
    CollectionFieldMetaData<SqlCollectionFieldType> cfmd
            = new CollectionFieldMetaDataImpl<SqlCollectionFieldType>();
    try {
      try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, GET_ALL_FIELDS_SQL, tableName)) {
        try (ResultSet rs = stmt.executeQuery()) {
          ResultSetMetaData rmd = rs.getMetaData();
          int cols = rmd.getColumnCount();
          // JDBC column indexes start at 1, hence i + 1 on every metadata call.
          for (int i = 0; i < cols; i++) {
            SqlCollectionFieldType cft = new SqlCollectionFieldType();
            cft.setName(rmd.getColumnName(i + 1).toUpperCase());
            cft.setStoreType(rmd.getColumnType(i + 1));
            // For BLOB and CLOB columns the max size is left unset, since the display size is not
            // copied.
            if (rmd.getColumnType(i + 1) != Types.BLOB && rmd.getColumnType(i + 1) != Types.CLOB) {
              cft.setMaxSize(rmd.getColumnDisplaySize(i + 1));
            }
            cft.setAutoIncrement(rmd.isAutoIncrement(i + 1));
            cfmd.addField(cft);
          }
        }
      }
      return cfmd;
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public String getNameWithSchema() throws PersistenceException {
    try {
      return getNameWithSchema(true);
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   *
   * @param testIfExists check whether schema-prefixed table name exists
   * @return the table name, prefixed with the schema where applicable
   * @throws SQLException if the database access fails
   */
  public String getNameWithSchema(boolean testIfExists) throws SQLException, PersistenceException {
    String tName = this.tableName.trim();
    DatabaseMetaData dbmd = connection.getMetaData();
    // Only a name without a dot gets a prefix, and only if the database allows schemas in data
    // manipulation. For example, "mytable" on PostgreSQL in schema public becomes
    // "public.mytable", while "s.mytable" is kept as given.
    if ((tName.indexOf('.') == -1) && dbmd.supportsSchemasInDataManipulation()) {
      String schemaPrefix = null;
      if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.POSTGRESQL) { // PostgreSQL
        schemaPrefix = getPgSchemaName();
        if (schemaPrefix == null) {
          throw new SQLException("No schema name found. Please, contact support@vendor.example");
        }
      } else if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.DB2) {
        // DB2 and SQL Server get no prefix, so the name stays unqualified apart from case folding.
        schemaPrefix = null;
      } else if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.MSSQLSERVER) {
        schemaPrefix = null;
      } else {

        try {
          // Other databases use the catalog, falling back to the trimmed user name. Any exception
          // keeps whatever prefix was found so far, possibly null, which means no prefix.
          schemaPrefix = connection.getCatalog();
          if (schemaPrefix == null) {
            schemaPrefix = dbmd.getUserName().trim();
          }
        } catch (Exception e) { // schema prefix is left as found so far
        }
      }
      String fullName = tName;
      if (schemaPrefix != null) {
        fullName = schemaPrefix + "." + fullName;
      }
      // With testIfExists, the prefixed name is used only if a table exists under it, otherwise
      // the bare name is kept; without the test, the prefixed name is always used.
      if ((testIfExists && TableUtil.isTableExists(connection, fullName)) || !testIfExists) {
        tName = fullName;
      }
    }
    // The name is folded to the case the database stores identifiers in; if it stores neither
    // case, the name is left as given.
    if (dbmd.storesUpperCaseIdentifiers()) {
      tName = tName.toUpperCase();
    } else if (dbmd.storesLowerCaseIdentifiers()) {
      tName = tName.toLowerCase();
    }
    return tName;
  }

  /**
   * PostgreSQL.
   * Finds name of the schema where the given table is present,
   * falling back to the current schema if the lookup fails.
   *
   * @return name of the schema, or null if not found
   * @throws PersistenceException if the database access fails
   */
  @Override
  public String getPgSchemaName() throws PersistenceException {
    try {
      PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, POSTGRES_SCHEMANAME_SQL, tableName);

      try {
        ResultSet rs;
        try {
          rs = stmt.executeQuery();
        } catch (SQLException e) {
          // A failed statement aborts a PostgreSQL transaction, so the transaction is rolled back
          // before the fallback query when not in auto-commit mode.
          if (!connection.getAutoCommit()) {
            connection.rollback();
          }
          stmt.close();
          // Reassigning stmt lets the outer finally close the replacement statement rather than
          // the one already closed.
          stmt = connection.prepareStatement(POSTGRES_CURRENT_SCHEMA_SQL);
          rs = stmt.executeQuery();
        }

        try {
          // No row gives null; a second row raises an SQLException, which is wrapped below.
          if (!rs.next()) {
            return null;
          }
          String schemaPrefix = rs.getString(1).trim();
          if (rs.next()) {
            throw new SQLException("Too many schema names returned. Please, contact support@vendor.example");
          }
          return schemaPrefix;

        } finally {
          rs.close();
        }
      } finally {
        stmt.close();
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Returns the current DB2 schema name.
   * @return the current schema name
   * @throws PersistenceException if the database access fails
   */
  public String getDb2SchemaName() throws PersistenceException {
    try {
      try (PreparedStatement stmt = connection.prepareStatement(DB2_SCHEMA_SQL); ResultSet rs = stmt.executeQuery()) {
        // The result of next is not checked before the first column is read.
        rs.next();
        return rs.getString(1).trim(); //currentSchema is assumed not null
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

}
