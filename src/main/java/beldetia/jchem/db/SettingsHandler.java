package beldetia.jchem.db;

import beldetia.common.util.DotfileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the user's settings (connection settings and command options) kept in the
 * <code>.jchem</code> file of the dot directory.
 */
public class SettingsHandler {

    private static final String SETTINGS_FILE_NAME = ".jchem";

    private static final String HEADER = "JChem settings";

    private final File settingsFile;

    private final Properties settings = new Properties();

    /**
     * Loads the settings file, if it exists.
     *
     * @throws IOException if the existing file cannot be read
     */
    public SettingsHandler() throws IOException {
        // The file lives in the dot directory.
        settingsFile = new File(DotfileUtil.getDotDir(), SETTINGS_FILE_NAME);
        // A missing file, or a directory of that name, leaves the settings empty.
        if (settingsFile.isFile()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
        }
    }

    /**
     * Returns the loaded settings. The object is the one {@link #save()} writes, so changes made
     * to it by the caller are saved.
     *
     * @return the settings
     */
    public Properties getSettings() {
        return settings;
    }

    /**
     * Writes the settings returned by {@link #getSettings()} to the settings file.
     *
     * @throws IOException if the file cannot be written
     */
    public void save() throws IOException {
        // Writes the same object getSettings returns.
        save(settings);
    }

    /**
     * Writes the text entries of the given settings to the settings file, replacing its content.
     * Entries of other values (such as the maps and arrays of command options) are left out. The
     * content is made before the file is opened, so a failure leaves the file as it was.
     *
     * @param props the settings to write
     * @throws IOException if the file cannot be written
     */
    public void save(Properties props) throws IOException {
        Properties text = new Properties();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            // Properties.store throws ClassCastException on non-String keys or values, so only
            // String pairs are copied.
            if (e.getKey() instanceof String && e.getValue() instanceof String) {
                text.put(e.getKey(), e.getValue());
            }
        }
        // Stored in memory first, because opening the FileOutputStream truncates the file.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        text.store(content, HEADER);
        File dir = settingsFile.getParentFile();
        // Creates the dot directory when it is missing. A failure is reported before the file is
        // touched.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            content.writeTo(out);
        }
    }
}
