package beldetia.sss.search.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the command-line search.
 */
public final class JCSearchUtil {

    private JCSearchUtil() {
    }

    /**
     * Opens the importer of a query source: a file name, or a structure string (SMARTS, or SMILES
     * in duplicate and tautomer search), optionally followed by {@code :format}.
     *
     * @param options the search options
     * @param source the query source
     * @return the importer of the query structures
     * @throws IOException if the source cannot be read
     */
    public static MolImporter getQueryImporter(MolSearchOptions options, String source) throws IOException {
        // Splits off an optional ":format" suffix; the format part may be null or empty when none
        // is given.
        String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(source);
        String name = fileAndOptions[0];
        String format = fileAndOptions[1];
        File f = new File(name);
        // An existing file wins, so a source that names a file is never read as a structure
        // string.
        if (f.isFile()) {
            return new MolImporter(new MolInputStream(new FileInputStream(f),
                    format == null || format.isEmpty() ? null : format, null, f.getPath()));
        }
        // Without a format, the string is read as SMARTS when the options call for a SMARTS query,
        // and as SMILES otherwise.
        if (format == null || format.isEmpty()) {
            format = SearchUtil.isSmartsQuery(options, false) ? "smarts" : "smiles";
        }
        // The structure string itself becomes the input, encoded as UTF-8.
        return new MolImporter(new MolInputStream(
                new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)), format));
    }
}
