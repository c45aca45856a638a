package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a single structure column from a structure table by cd_id.
 */
public class TableReader {
    /**
     * The table name is put in for [TABLENAME] by the injection-safe statement factory; only cd_id
     * is bound as a parameter.
     */
    private static final String GET_STRUCTURE_SQL =
            "SELECT cd_structure FROM [TABLENAME] WHERE cd_id = ?";

    /**
     * Get structure source string of compound with specified id from the given table.
     * @param con The database connection.
     * @param tableName The name of the table.
     * @param cd_id The id of the compound.
     * @return Structure source string.
     */
    public static String getStructureSource(Connection con, String tableName, int cd_id) throws SQLException {
        String source = null;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, GET_STRUCTURE_SQL, tableName)) {
            // The id is bound as a string, not an int, so the database has to convert it to
            // compare with cd_id.
            stmt.setString(1, String.valueOf(cd_id));
            try (ResultSet rs = stmt.executeQuery()) {
                // Returns null when no row has this id.
                if (rs.next()) {
                    byte[] bytes = DatabaseTools.readBytes(rs, 1);
                    // the structure might be stored in compressed form - decompress it if needed
                    try {
                        bytes = decompressIfNeeded(bytes);
                        
                    } catch (IOException e) {
                        // If decompression fails, the raw stored bytes are still turned into a
                        // string.
                        e.printStackTrace();
                    }
                    // Decoded with the platform default charset.
                    source = new String(bytes);
                }
            }
        }
        return source;
    }

    /**
     * Decompresses bytes whose detected format name starts with csmol, cssdf, csrdf or csrxn; any
     * other bytes are returned unchanged.
     */
    private static byte[] decompressIfNeeded(byte[] bytes) throws IOException {
        MolInputStream molInputStream = new MolInputStream(new ByteArrayInputStream(bytes));
        String formatString = molInputStream.getFormat();
        if (formatString.startsWith("csmol") || formatString.startsWith("cssdf")
            || formatString.startsWith("csrdf") || formatString.startsWith("csrxn")){
            bytes = MdlCompressor.convert(bytes, 0);
        }
        molInputStream.close();
        return bytes;
    }
}
