package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the structural keys of a fingerprint: the key structures, one bit each after
 * the hashed part of the fingerprint.
 * <p>
 * The configuration string (as stored with the table) has the notation of the keys on its first
 * line ({@code SMARTS} or {@code SMILES}) and one key on each further line.
 */
public class StrucFPConfig {

    private static final String SMARTS = "SMARTS";
    private static final String SMILES = "SMILES";

    private final List<String> molStrings = new ArrayList<>();
    /**
     * The notation used when no header line is given.
     */
    private boolean smartsMode = true;

    /**
     * Reads the keys from a configuration string made by {@link #getConfig()}. Null or an empty
     * string gives no keys.
     *
     * @param config the configuration
     * @throws IOException if a key cannot be parsed
     */
    public void parseConfig(String config) throws IOException {
        molStrings.clear();
        // Reset first, so keys or notation from an earlier call never carry over.
        smartsMode = true;
        if (config == null || config.trim().isEmpty()) {
            return;
        }
        String[] lines = config.split("\\r?\\n");
        int first = 0;
        String head = lines[0].trim();
        // The header is optional and case-insensitive; without it the first line is read as a key
        // in SMARTS mode.
        if (head.equalsIgnoreCase(SMARTS) || head.equalsIgnoreCase(SMILES)) {
            smartsMode = head.equalsIgnoreCase(SMARTS);
            first = 1;
        }
        for (int i = first; i < lines.length; i++) {
            addKey(lines[i]);
        }
        // Parses every key now, so a bad key fails here with IllegalArgumentException; the key
        // strings read so far stay in place.
        getMolecules();
    }

    /**
     * Reads the keys from a stream: one key (SMARTS or SMILES) at the start of each line, empty
     * lines and lines starting with '#' skipped.
     *
     * @param in the stream
     * @param smartsMode true if the keys are SMARTS, false if SMILES
     * @throws IOException on read error or if a key cannot be parsed
     */
    public void readMolecules(InputStream in, boolean smartsMode) throws IOException {
        molStrings.clear();
        this.smartsMode = smartsMode;
        // The stream is read to its end but not closed; the caller keeps it.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            addKey(line);
        }
        getMolecules();
    }

    private void addKey(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) {
            return;
        }
        // Only the first whitespace-separated token is kept, so a name after the key is dropped.
        molStrings.add(s.split("\\s+")[0]);
    }

    /**
     * @return the configuration string of the keys
     */
    public String getConfig() {
        // The header is always written, so parseConfig reads the result back with the same
        // notation.
        StringBuilder sb = new StringBuilder(smartsMode ? SMARTS : SMILES);
        for (String s : molStrings) {
            sb.append('\n').append(s);
        }
        return sb.toString();
    }

    /** @return the key strings */
    public List<String> getMolStrings() {
        // A copy, so changing it does not change the keys.
        return new ArrayList<>(molStrings);
    }

    /**
     * @return the key structures, freshly parsed
     * @throws IllegalArgumentException if a key cannot be parsed
     */
    public List<Molecule> getMolecules() {
        List<Molecule> mols = new ArrayList<>(molStrings.size());
        String format = smartsMode ? "smarts" : "smiles";
        for (String s : molStrings) {
            // Each key is imported on its own, and each call returns new molecules.
            try (MolImporter imp = new MolImporter(new MolInputStream(
                    new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), format))) {
                Molecule m = imp.read();
                if (m == null) {
                    // A key that yields no molecule is reported like a parse error.
                    throw new IOException("empty key");
                }
                mols.add(m);
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid structural key: " + s, e);
            }
        }
        return mols;
    }

    /** @return the number of keys */
    public int getNumberOfKeys() {
        return molStrings.size();
    }

    /** @return the number of 32-bit integers that hold one bit for each key */
    public int getNumberOfIntegersNeeded() {
        // Rounds up: 33 keys need 2 integers, and 0 keys need 0.
        return (molStrings.size() + 31) / 32;
    }

    /** @return true if the keys are SMARTS, false if SMILES */
    public boolean getSmartsMode() {
        return smartsMode;
    }
}
