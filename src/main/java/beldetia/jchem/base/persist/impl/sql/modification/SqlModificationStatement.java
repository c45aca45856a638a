package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An INSERT or UPDATE statement of a structure table, prepared for a set of columns and run for
 * one record after the other. Every column not left unchanged is written; the date column gets
 * the current time of the database, the descriptor column is left to the descriptor tables. An
 * UPDATE finds its row by the id column. In batch mode the rows are sent in batches, by
 * {@link #flush()} at the latest.
 */
public class SqlModificationStatement {

    /** Rows sent in one batch at most. */
    private static final int BATCH_SIZE = 500;

    /**
     * Prepared once and reused for every row; released by close().
     */
    private final PreparedStatement statement;

    /** Columns bound as parameters, in parameter order. */
    private final List<SqlCollectionFieldType> columns;

    /** Id column of an UPDATE, bound after the others; null for an INSERT. */
    private final SqlCollectionFieldType idColumn;

    private final boolean batch;

    /**
     * Rows added since the last send; reset to zero by flush.
     */
    private int batchCount;

    /**
     * Kept until replaced, so execute without new values writes the same row again.
     */
    private SqlModificationValues values;

    private SqlModificationStatement(PreparedStatement statement, List<SqlCollectionFieldType> columns,
            SqlCollectionFieldType idColumn, boolean batch) {
        this.statement = statement;
        this.columns = columns;
        this.idColumn = idColumn;
        this.batch = batch;
    }

    /**
     * Prepares an INSERT.
     *
     * @param db the database
     * @param fields the columns of the table
     * @param origTableName the structure table
     * @param tempTableToWrite table to write into instead of the structure table, may be null
     * @param unChangedColumnList columns left out (upper case names)
     * @param batch whether rows are sent in batches
     * @return the statement
     */
    public static SqlModificationStatement getModificationStatementForInsert(SqlModificationDbParameters db,
            SqlModificationFields fields, String origTableName, String tempTableToWrite,
            List<String> unChangedColumnList, boolean batch) throws PersistenceException, SQLException {
        // Placeholder COLi names column i and parameter i+1, so the column order here is the
        // binding order in execute.
        List<SqlCollectionFieldType> columns = getWrittenColumns(fields, unChangedColumnList, null);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", tempTableToWrite != null ? tempTableToWrite : origTableName);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            appendSeparator(names, marks);
            // Names go in as placeholders, so each one passes the identifier check.
            names.append("[COL").append(i).append(']');
            parameters.put("COL" + i, columns.get(i).getName());
            marks.append('?');
        }
        SqlCollectionFieldType dateColumn = getField(fields, fields.getDateFieldName());
        if (dateColumn != null) {
            appendSeparator(names, marks);
            names.append("[DATECOLUMN]");
            parameters.put("DATECOLUMN", dateColumn.getName());
            // The date column takes the database's time expression, not a parameter, so parameter
            // indexes are unchanged. Example: two columns plus a date column give "INSERT INTO
            // [TABLENAME] ([COL0], [COL1], [DATECOLUMN]) VALUES (?, ?, <time>)".
            marks.append(db.getTimestamp());
        }
        // Reached when every column is unchanged or excluded and there is no date column.
        if (names.length() == 0) {
            throw new PersistenceException("No column to insert into " + parameters.get("TABLENAME"));
        }
        String sql = "INSERT INTO [TABLENAME] (" + names + ") VALUES (" + marks + ")";
        PreparedStatement statement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                db.getConnection(), sql, parameters);
        return new SqlModificationStatement(statement, columns, null, batch);
    }

    /**
     * Prepares an UPDATE of one row, found by the id column.
     *
     * @param db the database
     * @param fields the columns of the table
     * @param origTableName the structure table
     * @param tempTableToWrite table to write into instead of the structure table, may be null
     * @param unChangedColumnList columns left out (upper case names)
     * @param batch whether rows are sent in batches
     * @return the statement
     */
    public static SqlModificationStatement getModificationStatementForUpdate(SqlModificationDbParameters db,
            SqlModificationFields fields, String origTableName, String tempTableToWrite,
            List<String> unChangedColumnList, boolean batch) throws PersistenceException, SQLException {
        // The id column is required: it is left out of SET and only locates the row.
        SqlCollectionFieldType idColumn = getField(fields, fields.getIdFieldName());
        if (idColumn == null) {
            throw new PersistenceException("No id column " + fields.getIdFieldName() + " in " + origTableName);
        }
        List<SqlCollectionFieldType> columns = getWrittenColumns(fields, unChangedColumnList, idColumn);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TABLENAME", tempTableToWrite != null ? tempTableToWrite : origTableName);
        StringBuilder set = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append("[COL").append(i).append("] = ?");
            parameters.put("COL" + i, columns.get(i).getName());
        }
        SqlCollectionFieldType dateColumn = getField(fields, fields.getDateFieldName());
        if (dateColumn != null) {
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append("[DATECOLUMN] = ").append(db.getTimestamp());
            parameters.put("DATECOLUMN", dateColumn.getName());
        }
        if (set.length() == 0) {
            throw new PersistenceException("No column to update in " + parameters.get("TABLENAME"));
        }
        // The id parameter comes last, at index columns.size() + 1.
        parameters.put("IDCOLUMN", idColumn.getName());
        String sql = "UPDATE [TABLENAME] SET " + set + " WHERE [IDCOLUMN] = ?";
        PreparedStatement statement = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                db.getConnection(), sql, parameters);
        return new SqlModificationStatement(statement, columns, idColumn, batch);
    }

    /**
     * Tells whether LOB values have to be written after the row by {@link #updateBigLOBs(long)}.
     * The JDBC 4 drivers of the supported databases bind LOB values of any size as statement
     * parameters, so no value is left to a later write.
     *
     * @param db the database
     * @param fieldList the columns of the table
     * @param values the values to write
     * @param isUpdate whether the statement is an UPDATE
     * @return false
     */
    public static boolean hasBigLobs(SqlModificationDbParameters db, List<SqlCollectionFieldType> fieldList,
            SqlModificationValues values, boolean isUpdate) {
        return false;
    }

    /**
     * @param values the values of the next row
     */
    public void setValues(SqlModificationValues values) {
        this.values = values;
    }

    /**
     * Writes the row of the values set (in batch mode: adds it to the batch).
     */
    public void execute() throws SQLException {
        // Without values, no parameter could be bound.
        if (values == null) {
            throw new SQLException("No values set");
        }
        int index = 1;
        for (SqlCollectionFieldType column : columns) {
            bind(index++, column, values.getValue(column.getName()), values.getType(column.getName()));
        }
        if (idColumn != null) {
            // No type override here: the id is bound by its store type.
            bind(index, idColumn, values.getValue(idColumn.getName()), null);
        }
        if (batch) {
            statement.addBatch();
            batchCount++;
            // Example: 1200 rows are sent here as 500 and 500, and the last 200 by flush or close.
            if (batchCount >= BATCH_SIZE) {
                flush();
            }
        } else {
            // Without batch mode, each row is sent at once.
            statement.executeUpdate();
        }
    }

    /**
     * Writes LOB values left out of the row; see
     * {@link #hasBigLobs(SqlModificationDbParameters, List, SqlModificationValues, boolean)}: none
     * are left out.
     *
     * @param id id of the row
     */
    public void updateBigLOBs(long id) {
        // every value was bound with the row
    }

    /**
     * Sends the rows of the batch.
     */
    public void flush() throws SQLException {
        // Nothing is sent when no row was added since the last send.
        if (batchCount > 0) {
            batchCount = 0;
            statement.executeBatch();
            statement.clearBatch();
        }
    }

    /**
     * Sends the rows of the batch and closes the statement.
     */
    public void close() throws SQLException {
        try {
            // The statement is closed even when sending the last rows fails.
            flush();
        } finally {
            statement.close();
        }
    }

    /**
     * The columns bound as parameters: all but the unchanged ones, the date and descriptor columns
     * and the excluded one.
     */
    private static List<SqlCollectionFieldType> getWrittenColumns(SqlModificationFields fields,
            List<String> unChangedColumnList, SqlCollectionFieldType excluded) throws PersistenceException {
        List<SqlCollectionFieldType> fieldList = fields.getFieldList();
        if (fieldList == null) {
            throw new PersistenceException("The columns of the table are not known");
        }
        List<SqlCollectionFieldType> columns = new ArrayList<>();
        for (SqlCollectionFieldType field : fieldList) {
            // Unchanged names are compared in upper case with Locale.ROOT, so the list must hold
            // upper case names; date and descriptor names match in any case.
            String name = field.getName();
            // excluded is compared by identity, so it must be the object from the same field list,
            // as getField returns.
            if (field == excluded
                    || name.equalsIgnoreCase(fields.getDateFieldName())
                    || name.equalsIgnoreCase(fields.getDescriptorFieldName())
                    || (unChangedColumnList != null && unChangedColumnList.contains(name.toUpperCase(Locale.ROOT)))) {
                continue;
            }
            columns.add(field);
        }
        return columns;
    }

    private static SqlCollectionFieldType getField(SqlModificationFields fields, String name) {
        // No date field name means no date column is written.
        if (name == null || fields.getFieldList() == null) {
            return null;
        }
        for (SqlCollectionFieldType field : fields.getFieldList()) {
            // Case-insensitive; the first match wins.
            if (name.equalsIgnoreCase(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private static void appendSeparator(StringBuilder names, StringBuilder marks) {
        if (names.length() > 0) {
            names.append(", ");
            marks.append(", ");
        }
    }

    /**
     * Binds one value; text going into a binary column is stored as its UTF-8 bytes.
     */
    private void bind(int index, SqlCollectionFieldType column, Object value, Object type) throws SQLException {
        // A type given with the values decides only the integral binding; null values use the
        // store type.
        int sqlType = type instanceof Integer ? (Integer) type : column.getStoreType();
        if (value == null) {
            statement.setNull(index, column.getStoreType());
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else if (value instanceof String) {
            // Text for a binary column is stored as UTF-8, readable by
            // ByteArrayConverterUtil.convertToString.
            if (isBinary(column.getStoreType())) {
                statement.setBytes(index, ByteArrayConverterUtil.convertToByteArray((String) value));
            } else {
                statement.setString(index, (String) value);
            }
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            // A plain java.util.Date becomes a Timestamp with the same milliseconds; the java.sql
            // subclasses go to setObject as they are.
            statement.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Number && !(value instanceof BigDecimal) && isIntegral(sqlType)) {
            // Integral columns take longValue, so a Double 3.7 is written as 3; BigDecimal goes to
            // setObject.
            statement.setLong(index, ((Number) value).longValue());
        } else {
            statement.setObject(index, value);
        }
    }

    private static boolean isBinary(int sqlType) {
        return sqlType == Types.BLOB || sqlType == Types.BINARY || sqlType == Types.VARBINARY
                || sqlType == Types.LONGVARBINARY;
    }

    private static boolean isIntegral(int sqlType) {
        return sqlType == Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.SMALLINT
                || sqlType == Types.TINYINT;
    }
}
