package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates molecular descriptors of the structures of a structure table into descriptor tables.
 * Usage: set the connection, the structure table and the descriptors, then {@link #init()}
 * creates the descriptor tables, {@link #run()} fills them and {@link #close()} commits. Also
 * manages the descriptor tables and the screening configurations stored with them.
 */
public class GenerateMD {

    private static final Logger LOGGER = Logger.getLogger(GenerateMD.class.getName());

    private ConnectionHandler conh = null;
    private String strucTableName = null;
    private final String[] names;
    private final String[] types;
    private final MDParameters[] parameters;
    private final String[] comments;
    private int nDescriptors = 0;
    private MDDBReader reader = null;
    private MDDBWriter writer = null;

    /**
     * @param maxDescriptors the number of descriptors to generate at most
     */
    public GenerateMD(int maxDescriptors) {
        // The capacity is fixed here; setDescriptor rejects any descriptor beyond it.
        names = new String[maxDescriptors];
        types = new String[maxDescriptors];
        parameters = new MDParameters[maxDescriptors];
        comments = new String[maxDescriptors];
    }

    /**
     * @param conh the database connection
     */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * @param tableName the structure table
     */
    public void setStructureTableName(String tableName) {
        this.strucTableName = tableName;
    }

    /**
     * Adds a descriptor to generate.
     *
     * @param name name of the descriptor (and of its table)
     * @param type the descriptor type, e.g. CF or PF
     * @param params the descriptor parameters
     * @param comment comment stored with the descriptor
     */
    public void setDescriptor(String name, String type, MDParameters params, String comment) {
        if (nDescriptors == names.length) {
            throw new IllegalStateException("No more than " + names.length + " descriptors can be generated");
        }
        names[nDescriptors] = name;
        types[nDescriptors] = type;
        parameters[nDescriptors] = params;
        comments[nDescriptors] = comment;
        nDescriptors++;
    }

    /**
     * Creates the tables of the descriptors set.
     *
     * @throws SQLException if a table cannot be created
     */
    public void init() throws SQLException {
        MDTableHandler mdth = new MDTableHandler(conh, strucTableName);
        for (int i = 0; i < nDescriptors; i++) {
            // Parameters are stored with the table as their toString text. A null entry throws
            // NullPointerException here.
            mdth.createMDTable(names[i], types[i], parameters[i].toString(), comments[i]);
        }
    }

    /**
     * Generates the descriptors of every structure of the table into the descriptor tables.
     *
     * @throws MDGeneratorException if reading, generating or writing fails
     */
    public void run() throws MDGeneratorException {
        // Fresh descriptor instances are created on each run from the stored types and parameters.
        MDSet set = new MDSet(nDescriptors);
        String[] mdNames = new String[nDescriptors];
        for (int i = 0; i < nDescriptors; i++) {
            MolecularDescriptor md = MolecularDescriptor.newInstance(types[i]);
            md.setParameters(parameters[i]);
            set.setDescriptor(i, md);
            mdNames[i] = names[i];
        }
        try {
            // Reader and writer are kept in fields so close() can release them, including when run
            // throws partway through.
            reader = new MDDBReader(strucTableName, conh, set, null);
            reader.setCloneResult(false);
            writer = new MDDBWriter();
            writer.setConnectionHandler(conh);
            writer.setStructureTable(strucTableName);
            writer.setMDNames(mdNames);
            int count = 0;
            // Reads until next returns null, one structure at a time.
            for (MDSet s = reader.next(); s != null; s = reader.next()) {
                writer.put(reader.getMolecule(), s.getId());
                count++;
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(count + " structures described in table " + strucTableName);
            }
        } catch (MDReaderException | MDWriterException e) {
            // Reader and writer failures are wrapped, keeping the cause.
            throw new MDGeneratorException(e.getMessage(), e);
        }
    }

    /**
     * Commits the written descriptors and releases the database resources.
     *
     * @throws MDGeneratorException if closing fails
     */
    public void close() throws MDGeneratorException {
        try {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (MDReaderException | MDWriterException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        } finally {
            // Cleared in finally, so a second close does nothing.
            reader = null;
            writer = null;
        }
    }

    /**
     * Drops a descriptor table.
     *
     * @param name name of the descriptor
     * @throws SQLException if the table cannot be dropped
     */
    public void deleteMDTable(String name) throws SQLException {
        new MDTableHandler(conh, strucTableName).deleteMDTable(name);
    }

    /**
     * Stores a screening configuration of a descriptor.
     *
     * @param descrName name of the descriptor
     * @param configName name of the configuration
     * @param configFile the XML configuration file
     * @throws SQLException if the configuration cannot be stored
     * @throws IOException if the file cannot be read
     */
    public void addMDConfig(String descrName, String configName, File configFile) throws SQLException, IOException {
        // The whole file is read as UTF-8 and stored as text.
        String config = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        new MDTableHandler(conh, strucTableName).setMDConfig(descrName, configName, config);
    }

    /**
     * Removes a screening configuration of a descriptor.
     *
     * @param descrName name of the descriptor
     * @param configName name of the configuration
     * @throws SQLException if the configuration cannot be removed
     */
    public void deleteMDConfig(String descrName, String configName) throws SQLException {
        new MDTableHandler(conh, strucTableName).deleteMDConfig(descrName, configName);
    }
}
