package beldetia.util.config;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of configuration files and of reading structures for command-line tools.
 */
public final class ConfigTools {

    private static final Logger LOG = Logger.getLogger(ConfigTools.class.getName());

    /** Property of a placeholder molecule that stands for an unreadable record. */
    private static final String READ_ERROR_PROPERTY = "beldetia.util.config.ConfigTools.readError";

    /** A quoted value naming a structure file, e.g. {@code Structure="nitro.mol"}. */
    private static final Pattern STRUCTURE_REFERENCE = Pattern.compile(
            "\"([^\"<>]+\\.(?:mol|mrv|sdf|sd|smi|smiles|smarts|rxn|cml))\"", Pattern.CASE_INSENSITIVE);

    private ConfigTools() {
    }

    /**
     * Reads the whole text of a reader and closes it.
     *
     * @param reader the reader
     * @return the lines of the text joined with line feeds
     * @throws IOException on read error
     */
    public static String getContent(BufferedReader reader) throws IOException {
        try (BufferedReader r = reader) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // A line feed goes only between lines, so there is no trailing one, and empty
                // input gives "". Any line terminator read becomes '\n'.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Reads a configuration file and replaces each quoted reference to a structure file (a path
     * relative to the configuration file, or absolute) with the structure as SMARTS, so that the
     * configuration no longer depends on the files beside it. References to files that do not
     * exist are left as they are.
     *
     * @param configFile the configuration file
     * @return the configuration text
     * @throws IOException if a file cannot be read
     */
    public static String inlineStructureReferences(File configFile) throws IOException {
        // Decoded as UTF-8 whatever the platform default is.
        String content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        // getAbsoluteFile gives a bare name such as "cf.xml" a parent; without it getParentFile
        // would return null.
        File dir = configFile.getAbsoluteFile().getParentFile();
        Matcher m = STRUCTURE_REFERENCE.matcher(content);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            File f = new File(m.group(1));
            if (!f.isAbsolute()) {
                f = new File(dir, m.group(1));
            }
            // Defaults to the whole match with its quotes, so an unresolved reference is written
            // back unchanged.
            String replacement = m.group();
            if (f.isFile()) {
                try (MolImporter imp = new MolImporter(f.getPath())) {
                    // Only the first structure of the file is used. An empty file leaves the
                    // reference as it is.
                    Molecule mol = imp.read();
                    if (mol != null) {
                        // trim drops surrounding whitespace such as the line end of the export.
                        replacement = '"' + MolExporter.exportToFormat(mol, "smarts").trim() + '"';
                    }
                }
            }
            // quoteReplacement keeps '$' and '\' in SMARTS text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads the next structure. With {@code ignoreError} an unreadable record gives a placeholder
     * molecule recognised by {@link #isReadErrorMol(Molecule)}, so that reading can go on.
     *
     * @param importer the importer
     * @param ignoreError true to return a placeholder for an unreadable record
     * @return the next structure, a placeholder, or null at the end of the input
     * @throws IOException on read error, unless ignored
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError) throws IOException {
        try {
            return importer.read();
        } catch (IOException e) {
            if (!ignoreError) {
                throw e;
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Unreadable record skipped", e);
            }
            Molecule placeholder = new Molecule();
            placeholder.setPropertyObject(READ_ERROR_PROPERTY,
                    e.getMessage() == null ? e.toString() : e.getMessage());
            return placeholder;
        }
    }

    /**
     * @param mol a molecule returned by {@link #readMol(MolImporter, boolean)}
     * @return true if it stands for an unreadable record
     */
    public static boolean isReadErrorMol(Molecule mol) {
        return mol != null && mol.getPropertyObject(READ_ERROR_PROPERTY) != null;
    }

    /**
     * @param mol a placeholder of an unreadable record
     * @return the error message of the record, or null for other molecules
     */
    public static String getReadErrorMessage(Molecule mol) {
        Object msg = mol == null ? null : mol.getPropertyObject(READ_ERROR_PROPERTY);
        return msg == null ? null : msg.toString();
    }
}
