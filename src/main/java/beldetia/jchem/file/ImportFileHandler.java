package beldetia.jchem.file;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.impl.InputData;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the records of a structure file: the structure of each and the values of the data
 * fields asked for. SDF data items (<code>&gt;  &lt;NAME&gt;</code> and the value lines below)
 * are the data fields; in SMILES files the text after the structure is the field "name".
 */
public class ImportFileHandler {

    /** The field holding the text after the structure in line formats. */
    private static final String NAME_FIELD = "name";

    private final MolImporter importer;
    private final Set<String> legalFieldNames;

    /**
     * @param is the file content; it is not closed by this object
     * @param legalFieldNames the names of the fields whose values are kept
     * @param fileName the file name, its extension telling the format; null to recognise the
     *                 format from the content
     * @throws IOException if the content cannot be read
     */
    public ImportFileHandler(InputStream is, List<String> legalFieldNames, String fileName)
            throws IOException {
        // A null or unknown file name gives code -1 and so a null format name; the format is then
        // recognised from the content.
        this(is, legalFieldNames, FileInfo.getFormatName(FileInfo.getFormat(fileName)), fileName);
    }

    /**
     * @param is the file content; it is not closed by this object
     * @param legalFieldNames the names of the fields whose values are kept
     * @param fileInfo what {@link #collectFileInfo} found of the file
     * @throws IOException if the content cannot be read
     */
    public ImportFileHandler(InputStream is, List<String> legalFieldNames, FileInfo fileInfo)
            throws IOException {
        this(is, legalFieldNames, FileInfo.getFormatName(fileInfo.getFormat()), null);
    }

    private ImportFileHandler(InputStream is, List<String> legalFieldNames, String format,
            String path) throws IOException {
        this.importer = openImporter(is, format, path);
        this.legalFieldNames = new LinkedHashSet<>(legalFieldNames);
    }

    /**
     * Opens an importer that neither closes the stream nor touches its mark, so the caller
     * can reset it.
     */
    private static MolImporter openImporter(InputStream is, String format, String path)
            throws IOException {
        // The BufferedInputStream over this reads ahead from the caller's stream in blocks. The
        // caller's position ends past the records read, and only a mark and reset brings it back.
        InputStream shielded = new FilterInputStream(is) {
            @Override
            public void close() {
                // the stream belongs to the caller
            }

            @Override
            public boolean markSupported() {
                return false;
            }
        };
        // The content tells the format if the toolkit cannot read the one named.
        MolInputStream mis;
        try {
            mis = new MolInputStream(new BufferedInputStream(shielded), format, null, path);
        } catch (IOException e) {
            // Without a format name there is nothing to fall back to, so the first failure is
            // passed on.
            if (format == null) {
                throw e;
            }
            mis = new MolInputStream(new BufferedInputStream(shielded), null, null, path);
        }
        return new MolImporter(mis);
    }

    /**
     * Reads the next record.
     *
     * @return the record, or <code>null</code> at the end of the file
     * @throws IOException if the file cannot be read
     */
    public MolRecord getRecord() throws IOException {
        String text = importer.readRecordAsText();
        if (text == null) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        String structure = split(text, importer.getFormat(), fields);
        // Fields not asked for are dropped only after splitting; the "name" field of a line format
        // must be asked for too.
        fields.keySet().retainAll(legalFieldNames);
        // The structure is stored as UTF-8 bytes, with the full record text kept beside it.
        return new MolRecord(new InputData(structure.getBytes(StandardCharsets.UTF_8)), fields, text);
    }

    /**
     * Splits a record into its structure and its data fields.
     *
     * @param text the record
     * @param format the format name of the file
     * @param fields receives the data fields
     * @return the structure
     */
    private static String split(String text, String format, Map<String, String> fields) {
        if ("smiles".equals(format) || "smarts".equals(format)
                || "cxsmiles".equals(format) || "cxsmarts".equals(format)) {
            // The structure is the first run of non-blank characters. For example "CCO |$;;$|
            // ethanol" gives structure "CCO |$;;$|" and name "ethanol".
            String line = text.trim();
            int end = 0;
            while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                end++;
            }
            String rest = line.substring(end).trim();
            // An opening bar with no closing one gives -1, and the whole rest becomes the name.
            int extensionEnd = rest.startsWith("|") ? rest.indexOf('|', 1) : -1;
            if (extensionEnd > 0) {
                // a CXSMILES extension belongs to the structure; the name follows it
                end = line.indexOf('|', end) + extensionEnd + 1;
                rest = rest.substring(extensionEnd + 1).trim();
            }
            // A line with nothing after the structure gives no name field, not an empty one.
            if (rest.length() > 0) {
                fields.put(NAME_FIELD, rest);
            }
            return line.substring(0, end);
        }
        // Other formats keep the whole record as the structure and give no fields.
        if (!"sdf".equals(format) && !"mol".equals(format)) {
            return text;
        }
        // The -1 limit keeps trailing empty lines. Both \r\n and \n split, and the structure is
        // rebuilt with \n only.
        String[] lines = text.split("\r?\n", -1);
        StringBuilder structure = new StringBuilder();
        int i = 0;
        for (; i < lines.length; i++) {
            structure.append(lines[i]).append('\n');
            // Everything up to and including the M  END line is structure; without that line the
            // whole record is, and no fields are read.
            if (lines[i].startsWith("M  END")) {
                i++;
                break;
            }
        }
        String name = null;
        StringBuilder value = null;
        for (; i < lines.length; i++) {
            String line = lines[i];
            // A header line ends the previous field. The name lies between the first < and the
            // next >, so ">  <MW>  (1)" gives "MW".
            if (line.startsWith(">")) {
                putField(fields, name, value);
                int open = line.indexOf('<');
                int close = line.indexOf('>', open + 1);
                // A header without a bracketed name still opens a value, which putField then
                // drops.
                name = open >= 0 && close > open ? line.substring(open + 1, close) : null;
                value = new StringBuilder();
            } else if (line.trim().isEmpty()) {
                putField(fields, name, value);
                name = null;
                value = null;
            } else if (value != null) {
                // Value lines are joined with \n, with no trailing one.
                if (value.length() > 0) {
                    value.append('\n');
                }
                value.append(line);
            }
        }
        // The last field may end with the record, without a blank line.
        putField(fields, name, value);
        return structure.toString();
    }

    private static void putField(Map<String, String> fields, String name, StringBuilder value) {
        if (name != null && value != null) {
            // A repeated field name keeps the later value.
            fields.put(name, value.toString());
        }
    }

    /**
     * Reads the first records of a file to find its format and the names of its data fields.
     * The stream is read on but not closed; mark it first to read the records again.
     *
     * @param bis the file content
     * @param pw the progress writer, notified of the records read
     * @param recordsToCheck how many records to read at most; 0 or less for all
     * @return the format and the field names
     * @throws IOException if the content cannot be read
     */
    public static FileInfo collectFileInfo(BufferedInputStream bis, ProgressWriter pw,
            int recordsToCheck) throws IOException {
        return collectFileInfo(bis, pw, recordsToCheck, null);
    }

    /**
     * Reads the first records of a file to find its format and the names of its data fields.
     * The stream is read on but not closed; mark it first to read the records again.
     *
     * @param bis the file content
     * @param pw the progress writer, notified of the records read
     * @param recordsToCheck how many records to read at most; 0 or less for all
     * @param path the file name, whose extension may tell the format; may be null
     * @return the format and the field names
     * @throws IOException if the content cannot be read
     */
    public static FileInfo collectFileInfo(BufferedInputStream bis, ProgressWriter pw,
            int recordsToCheck, String path) throws IOException {
        String format = path == null ? null : FileInfo.getFormatName(FileInfo.getFormat(path));
        MolImporter importer = openImporter(bis, format, path);
        Set<String> names = new LinkedHashSet<>();
        int count = 0;
        String text;
        // The count is checked before reading, so no record past the limit is consumed.
        while ((recordsToCheck <= 0 || count < recordsToCheck)
                && (text = importer.readRecordAsText()) != null) {
            // Insertion order is kept, so names are collected in order of first appearance.
            Map<String, String> fields = new LinkedHashMap<>();
            split(text, importer.getFormat(), fields);
            names.addAll(fields.keySet());
            count++;
            if (pw != null) {
                pw.setProgress(count);
            }
        }
        // The code comes from the importer's format, which the content may have decided rather
        // than the file name.
        return new FileInfo(FileInfo.getFormat(importer.getFormat()), new ArrayList<>(names));
    }
}
