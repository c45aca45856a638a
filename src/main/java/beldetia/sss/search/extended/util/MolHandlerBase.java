package beldetia.sss.search.extended.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base molecule handling of the search: reading structures.
 */
public class MolHandlerBase {

    /**
     * Reads one structure, recognising its format. In query mode a one-line text (SMILES or
     * SMARTS) is read as SMARTS, so its query features are kept.
     *
     * @param data the structure in any supported format
     * @param queryMode true to read a query structure
     * @return the structure
     * @throws MolFormatException if the data cannot be read
     */
    public static Molecule importMol(byte[] data, boolean queryMode) throws MolFormatException {
        // Trimming makes a single line with a trailing line break still count as one line.
        String text = new String(data, StandardCharsets.UTF_8).trim();
        // Multi-line text and text starting with "<" (markup formats) go straight to format
        // recognition.
        if (queryMode && !text.isEmpty() && text.indexOf('\n') < 0 && !text.startsWith("<")) {
            try (MolImporter imp = new MolImporter(new MolInputStream(
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "smarts"))) {
                Molecule m = imp.read();
                // A null read falls through to format recognition instead of returning null.
                if (m != null) {
                    return m;
                }
            } catch (IOException e) {
                // not SMARTS: the format is recognised below
            }
        }
        // The original bytes are passed on, not the trimmed text.
        return MolImporter.importMol(data);
    }
}
