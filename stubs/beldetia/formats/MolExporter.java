/*
 * Stand-in for the chemistry toolkit's structure exporter (not part of this program): the
 * writing is handed to CDK.
 */
package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import beldetia.struc.Molecule;

/**
 * Writes structures as smiles, sdf or mol, to a string or a stream.
 */
public class MolExporter {

    private final Writer out;
    private final String format;
    private final boolean lineFormat;

    /**
     * @param os     the output
     * @param format the format, optionally with ":options"
     * @throws MolFormatException if the format cannot be written
     */
    public MolExporter(OutputStream os, String format) throws MolFormatException {
        if (MolCodec.canonical(MFileFormatUtil.splitFormatAndOptions(format)[0]).isEmpty()) {
            throw new MolFormatException("Unknown format: " + format);
        }
        this.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        this.format = format;
        String fmt = MolCodec.canonical(MFileFormatUtil.splitFormatAndOptions(format)[0]);
        this.lineFormat = fmt.equals("smiles") || fmt.equals("smarts");
    }

    /**
     * @return the structure in the format
     */
    public static String exportToFormat(Molecule m, String format) throws MolFormatException {
        return MolCodec.write(m, format);
    }

    /**
     * @return the structure in the format, as UTF-8 bytes
     */
    public static byte[] exportToBinFormat(Molecule m, String format) throws MolFormatException {
        return exportToFormat(m, format).getBytes(StandardCharsets.UTF_8);
    }

    /** Writes one structure; line formats get one line each. */
    public boolean write(Molecule m) throws IOException {
        out.write(exportToFormat(m, format));
        if (lineFormat) {
            out.write('\n');
        }
        return true;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
