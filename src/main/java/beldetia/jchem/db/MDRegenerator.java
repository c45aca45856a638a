/*
 * Regenerates stored molecular descriptor data for structure tables, one structure at a time.
 * run(table, descriptor) checks the descriptor against the table's registered list, then uses a
 * query for the DBMS dialect in use that fetches the next row above the last cd_id. Each structure
 * is parsed and passed to an MDDBWriter in update mode. run(table) does this for every descriptor
 * of one table and then stores a new mdVersion property, and run() repeats it for every structure
 * table. Failures inside the row loop set wasError instead of stopping the run.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MDRegenerator {
    private final ConnectionHandler conh;
    private final ProgressWriter pw;
    private final MDDBWriter writer;
    private final DatabaseProperties dbProp;
    /**
     * Set when a molecule fails to parse or store, or an SQLException ends a descriptor's row
     * loop; it is never reset, so it covers every run call made on this instance.
     */
    public boolean wasError = false;

    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw;
        this.writer = new MDDBWriter();
        this.writer.setConnectionHandler(conh);
        this.writer.setUpdateMode(true);
        // Supplies the DBMS type, structure table names and descriptor lists that all run methods
        // depend on.
        this.dbProp = new DatabaseProperties(conh, false);
    }

    public MDRegenerator(ConnectionHandler conh) throws SQLException {
        this(conh, null);
    }

    public void close() {
        try {
            this.writer.close();
        } catch (MDWriterException e) {
            e.printStackTrace();
        }
    }

    public void run(String strucTableName, String descriptor) throws SQLException {
        if (!this.checkDescriptor(strucTableName, descriptor)) {
            throw new SQLException("Descriptor '" + descriptor + "' is not found for structure table '" + strucTableName + "'.");
        } else {
            // Query fetching the next structure with a cd_id greater than the given one, per DBMS dialect
            String sql = "";
            int id;
            // MySQL, PostgreSQL and HSQLDB use LIMIT 1; Oracle wraps an ordered subquery in rownum
            // <= 1 because rownum is assigned before ORDER BY; SQL Server and Access use TOP 1;
            // Derby and DB2 use FETCH FIRST; any other DBMS throws before any row is read.
            if (this.dbProp.dbmsType != DatabaseOptions.MYSQL && this.dbProp.dbmsType != DatabaseOptions.POSTGRESQL && this.dbProp.dbmsType != DatabaseOptions.HSQLDB) {
                if (this.dbProp.dbmsType == DatabaseOptions.ORACLE) {
                    sql = "SELECT cd_id, cd_structure FROM (SELECT cd_id, cd_structure FROM [TABLENAME] WHERE cd_id > ? ORDER BY cd_id) WHERE rownum <= 1 ORDER BY cd_id";
                } else if (this.dbProp.dbmsType != DatabaseOptions.MSSQLSERVER && this.dbProp.dbmsType != DatabaseOptions.ACCESS) {
                    if (this.dbProp.dbmsType == DatabaseOptions.DERBY) {
                        sql = "SELECT cd_id, cd_structure FROM [TABLENAME] WHERE cd_id > ? ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
                    } else {
                        if (this.dbProp.dbmsType != DatabaseOptions.DB2) {
                            throw new SQLException("Operation is not supported for this database");
                        }

                        sql = "SELECT cd_id, cd_structure FROM [TABLENAME] WHERE cd_id > ? ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
                    }
                } else {
                    sql = "SELECT TOP 1 cd_id, cd_structure FROM [TABLENAME] WHERE cd_id > ? ORDER BY cd_id";
                }
            } else {
                sql = "SELECT cd_id, cd_structure FROM [TABLENAME] WHERE cd_id > ? ORDER BY cd_id LIMIT 1";
            }

            // Starting at 0 and re-querying from the last id read visits rows in ascending cd_id
            // order without holding one large cursor open. For ids 3, 7 and 9, the queries with 0,
            // 3 and 7 return 3, 7 and 9, and the query with 9 finds no row, which ends the loop.
            id = 0;
            String[] mdNames = new String[1];
            mdNames[0] = descriptor;
            // The writer is limited to this one descriptor and table before any put call.
            this.writer.setMDNames(mdNames);
            this.writer.setStructureTable(strucTableName);
            if (this.pw != null) {
                this.pw.reset();
                // Progress is later reported as the current cd_id measured against this row count.
                this.pw.setMaximum(DBUtil.getRowCount(this.conh.getConnection(), strucTableName));
            }

            try {
                try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.conh.getConnection(), sql, strucTableName)) {
                    // Without a progress writer the loop runs until no row is returned; with one,
                    // cancellation is also checked before each fetch.
                    while (this.pw == null || !this.pw.isCanceled()) {
                        pstmt.setInt(1, id);
                        try (ResultSet rs = pstmt.executeQuery()) {
                            if (!rs.next()) {
                                break;
                            }

                            id = rs.getInt(1);
                            byte[] structure = DatabaseTools.readBytes(rs, 2);
                            if (this.pw != null) {
                                this.pw.setProgress(id);
                                this.pw.setNote("Descriptor name: " + descriptor + "     ID: " + id);
                            }

                            // Throwable is caught per molecule, so a bad structure is logged and
                            // flagged and the walk continues with the next id.
                            try {
                                this.writer.put((new MolHandler(structure)).getMolecule(), id);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                if (this.pw != null) {
                                    this.pw.log(0, "Error at molecule with cd_id: " + id, e);
                                }
                                this.wasError = true;
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                this.wasError = true;
            }

        }
    }

    public void run(String strucTableName) throws SQLException {
        Vector<String> tables = this.dbProp.getStructureTableNames();
        // The schema-qualified name is used for the lookup, the descriptor list and the property
        // update, and matching against the stored table list ignores case.
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(this.conh.getConnection(), strucTableName);
        if (!this.containsTable(tables, tableNameWithSchema)) {
            throw new SQLException("Table '" + tableNameWithSchema + "' is not found.");
        } else {
            String[] descriptors = this.dbProp.getMolecularDescriptors(tableNameWithSchema);

            for(int i = 0; i < descriptors.length; ++i) {
                this.run(tableNameWithSchema, descriptors[i]);
            }

            // mdVersion is updated whenever the run was not canceled, even if wasError was set.
            if (this.pw == null || !this.pw.isCanceled()) {
                updatePropertiesAfterRegen(this.dbProp, tableNameWithSchema);
            }

        }
    }

    private boolean containsTable(Vector<String> tables, String tableNameWithSchema) {
        for (String table : tables) {
            if (tableNameWithSchema.equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    public void run() throws SQLException {
        Vector<String> tables = this.dbProp.getStructureTableNames();

        for(int i = 0; i < tables.size(); ++i) {
            this.run(tables.get(i));
        }

    }

    /**
     * A case-insensitive match against the table's registered descriptors; an empty list yields
     * false, which makes run throw.
     */
    private boolean checkDescriptor(String strucTableName, String descriptor) throws SQLException {
        String[] descriptors = this.dbProp.getMolecularDescriptors(strucTableName);
        boolean descFound = false;

        for(int i = 0; i < descriptors.length; ++i) {
            if (descriptors[i].equalsIgnoreCase(descriptor)) {
                descFound = true;
                break;
            }
        }

        return descFound;
    }

    static void updatePropertiesAfterRegen(DatabaseProperties dbProp, String tableName) throws SQLException {
        dbProp.setTableProperty(tableName, "mdVersion", RegenerationChecker.deduceTableVersion(tableName, dbProp, 3).toString());
    }
}
