/*
 * Stand-in for the chemistry toolkit's structure exporter (not part of this program): the
 * writing is handed to CDK (MRV is written by MolCodec).
 */
package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.Molecule;

/**
 * Writes structures as smiles, cxsmiles, smarts, cxsmarts, sdf, mol, rxn, rdf, mol2, inchi, pdb,
 * xyz, pov or mrv, to a string or a stream. A stream gets the file header of the format (MRV,
 * RDfile, POV-Ray scene) before its first structure and the footer on closing.
 */
public class MolExporter {

    /** Cleaning filter of {@link #setClean}: clean only structures without coordinates. */
    public static final int FILTER_DIM0 = 1;

    private final Writer out;
    private final String format;
    private final boolean lineFormat;
    private boolean started;
    private boolean closed;
    private int cleanDim;
    private String cleanOpts;
    private int cleanFilter;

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
        this.lineFormat = MolCodec.isLineFormat(format);
    }

    /**
     * @param os      the output
     * @param format  the format, optionally with ":options"
     * @param append  whether the output continues an existing file; this stand-in writes the
     *                same in either case
     * @param fields  the data fields of the structures to come; every property of a structure is
     *                written in any case
     * @param options further options; none are known, so they change nothing
     * @throws MolFormatException if the format cannot be written
     */
    public MolExporter(OutputStream os, String format, boolean append, String[] fields, Object options)
            throws MolFormatException {
        this(os, format);
    }

    /**
     * @return the structure as a document of the format
     * @throws MolFormatException if the structure cannot be written in the format
     */
    public static String exportToFormat(Molecule m, String format) throws MolFormatException {
        return MolCodec.write(m, format);
    }

    /**
     * @return the structure in the format, as UTF-8 bytes
     * @throws MolFormatException if the structure cannot be written in the format
     */
    public static byte[] exportToBinFormat(Molecule m, String format) throws MolFormatException {
        return exportToFormat(m, format).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes several structures as one document.
     *
     * @param mols    the structures
     * @param format  the format, optionally with ":options"
     * @param options MRV options (the encoding named in the document), null for the defaults
     * @return the document, a String
     * @throws MolFormatException if a structure cannot be written in the format
     */
    public static Object exportToObject(Molecule[] mols, String format, MrvExport options) throws MolFormatException {
        StringBuilder sb = new StringBuilder(MolCodec.header(format, options == null ? null : options.getEncoding()));
        for (Molecule m : mols) {
            sb.append(MolCodec.writeRecord(m, format));
            if (MolCodec.isLineFormat(format)) {
                sb.append('\n');
            }
        }
        return sb.append(MolCodec.footer(format)).toString();
    }

    /**
     * Cleans the structures before they are written, in formats that carry coordinates. The
     * structures given to {@link #write} are left unchanged: a cleaned copy is written.
     *
     * @param dim    2 or 3 for 2D or 3D coordinates, 0 for no cleaning
     * @param opts   cleaning options, null for none
     * @param filter {@link #FILTER_DIM0} to clean only structures without coordinates, 0 for all
     */
    public void setClean(int dim, Object opts, int filter) {
        this.cleanDim = dim;
        this.cleanOpts = opts == null ? "" : opts.toString();
        this.cleanFilter = filter;
    }

    /** Structures are written by the calling thread; the count changes nothing. */
    public void setThreadCount(int threads) {
    }

    /**
     * Writes one structure; line formats get one line each.
     *
     * @return true
     * @throws IOException if the structure cannot be written
     */
    public boolean write(Molecule m) throws IOException {
        if (cleanDim > 0 && MolCodec.hasCoordinates(format) && (cleanFilter != FILTER_DIM0 || m.getDim() == 0)) {
            m = m.clone();
            Cleaner.clean(m, cleanDim, cleanOpts);
        }
        String record = MolCodec.writeRecord(m, format);
        if (!started) {
            out.write(MolCodec.header(format, null));
            started = true;
        }
        out.write(record);
        if (lineFormat) {
            out.write('\n');
        }
        // text the caller writes to the same stream between structures stays in order
        out.flush();
        return true;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Ends the output (writes the footer of the format) and closes the stream.
     */
    public void close() throws IOException {
        finish();
        out.close();
    }

    /**
     * Ends the output (writes the footer of the format) and flushes it, leaving the stream open.
     *
     * @param flags how to close; the stream stays open for every value, so the flags change
     *              nothing
     */
    public void close(int flags) throws IOException {
        finish();
        out.flush();
    }

    private void finish() throws IOException {
        if (!closed) {
            closed = true;
            if (!started) {
                out.write(MolCodec.header(format, null));
            }
            out.write(MolCodec.footer(format));
        }
    }
}
