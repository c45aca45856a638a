/*
 * Stand-in for the chemistry toolkit's structure input stream (not part of this program).
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream that recognises the structure format of its content: SMILES, SDF, MDL molfile,
 * MDL rxn and RDfile, Mol2, InChI, MRV, the compressed MDL formats of {@link MdlCompressor}
 * ("csmol", "cssdf", "csrxn", "csrdf"), or gzip for compressed content.
 */
public class MolInputStream extends InputStream {

    private static final int HEAD = 1 << 16;

    private final BufferedInputStream in;
    private final String format;
    private final String path;
    private int lineCount;

    public MolInputStream(InputStream in) throws IOException {
        this(in, null, null, null);
    }

    public MolInputStream(InputStream in, String format) throws IOException {
        this(in, format, null, null);
    }

    /**
     * @param in      the content
     * @param format  the format, optionally with ":options" (the options change nothing); null
     *                or "" to recognise it
     * @param options further options, unused
     * @param path    where the content comes from, for messages
     */
    public MolInputStream(InputStream in, String format, Object options, String path) throws IOException {
        this.in = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
        this.path = path;
        String[] fmtopts = format == null || format.isEmpty() ? new String[] {null, null} : MFileFormatUtil.splitFormatAndOptions(format);
        if (fmtopts[0] == null || fmtopts[0].isEmpty()) {
            this.format = guessFormat();
        } else {
            MFileFormat f = MFileFormat.of(fmtopts[0]);
            if (f == null) {
                throw new MolFormatException("Unknown format: " + fmtopts[0]);
            }
            this.format = fmtopts[0].toLowerCase(java.util.Locale.ROOT);
        }
    }

    private String guessFormat() throws IOException {
        in.mark(HEAD);
        byte[] head = in.readNBytes(HEAD);
        in.reset();
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            return "gzip";
        }
        String text = new String(head, StandardCharsets.UTF_8);
        String trimmed = text.trim();
        if (trimmed.startsWith(MdlCompressor.MAGIC)) {
            int eol = trimmed.indexOf('\n');
            return "cs" + trimmed.substring(MdlCompressor.MAGIC.length(), eol < 0 ? trimmed.length() : eol).trim()
                    .toLowerCase(java.util.Locale.ROOT);
        }
        if (trimmed.startsWith("$RDFILE") || trimmed.startsWith("$RFMT") || trimmed.startsWith("$MFMT")) {
            return "rdf";
        }
        if (trimmed.startsWith("$RXN")) {
            return "rxn";
        }
        if (trimmed.startsWith("@<TRIPOS>") || text.contains("\n@<TRIPOS>MOLECULE")) {
            return "mol2";
        }
        if (trimmed.startsWith("<")) {
            return "mrv";
        }
        if (trimmed.startsWith("InChI=")) {
            return "inchi";
        }
        if (text.contains("$$$$") || text.contains("\n> ") || text.contains("\n>  <")) {
            return "sdf";
        }
        if (text.contains("M  END") || text.contains("V2000") || text.contains("V3000")) {
            return "mol";
        }
        return "smiles";
    }

    /** @return the format name, "gzip" for compressed content */
    public String getFormat() {
        return format;
    }

    /** @return where the content comes from, or null */
    public String getPath() {
        return path;
    }

    /**
     * @return the number of lines read so far; while a {@link MolImporter} reads the stream, the
     *         lines of the records it has read (its buffer reads ahead)
     */
    public int getLineCount() {
        return lineCount;
    }

    void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c == '\n') {
            ++lineCount;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i = 0; i < n; ++i) {
            if (b[off + i] == '\n') {
                ++lineCount;
            }
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
