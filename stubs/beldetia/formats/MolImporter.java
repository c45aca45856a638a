/*
 * Stand-in for the chemistry toolkit's structure importer (not part of this program): records
 * are parsed by CDK.
 */
package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import beldetia.struc.Molecule;

/**
 * Reads structures one record at a time from a stream in a recognised format.
 */
public class MolImporter implements AutoCloseable {

    private final MolInputStream mis;
    private final MolInputStream source;
    private final LineNumberReader reader;
    private final String format;

    public MolImporter(InputStream in) throws IOException {
        this(in instanceof MolInputStream ? (MolInputStream) in : new MolInputStream(in));
    }

    public MolImporter(String fileName) throws IOException {
        this(new MolInputStream(new FileInputStream(fileName), null, null, fileName));
    }

    public MolImporter(MolInputStream in) throws IOException {
        MolInputStream s = in;
        if ("gzip".equals(s.getFormat())) {
            s = new MolInputStream(new GZIPInputStream(s), null, null, s.getPath());
        }
        if (s.getFormat().matches("cs(mol|sdf|rxn|rdf)")) {
            byte[] plain = MdlCompressor.convert(s.readAllBytes(), 0);
            s.close();
            s = new MolInputStream(new ByteArrayInputStream(plain), s.getFormat().substring(2), null, s.getPath());
        }
        this.mis = s;
        this.source = in;
        this.format = s.getFormat();
        this.reader = new LineNumberReader(new InputStreamReader(s, StandardCharsets.UTF_8));
    }

    /** @return the format of the records */
    public String getFormat() {
        return format;
    }

    /**
     * @return the text of the next record, or null at the end
     */
    public String readRecordAsText() throws IOException {
        String record = MolCodec.readRecord(reader, format);
        source.setLineCount(reader.getLineNumber());
        return record;
    }

    /**
     * @return the next structure, or null at the end
     * @throws MolFormatException if the record cannot be parsed
     */
    public Molecule read() throws IOException {
        String record = readRecordAsText();
        return record == null ? null : MolCodec.parse(record, format);
    }

    /**
     * Parses one structure, recognising its format.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses one structure, recognising its format.
     */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        try (MolImporter imp = new MolImporter(new ByteArrayInputStream(b))) {
            Molecule m = imp.read();
            if (m == null) {
                throw new MolFormatException("No structure in the input");
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        mis.close();
    }
}
