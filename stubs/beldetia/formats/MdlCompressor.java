/*
 * Stand-in for the chemistry toolkit's MDL compressor (not part of this program): MDL text
 * (molfile, SDfile, rxn, RDfile) is deflated with java.util.zip and stored as Base64 text after
 * a one-line marker that names the format, e.g. "$CSMOL".
 */
package beldetia.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses MDL structure text.
 */
public final class MdlCompressor {

    /** Start of compressed content; the format name follows on the same line. */
    static final String MAGIC = "$CS";

    private MdlCompressor() {
    }

    /**
     * @param bytes the structure
     * @param mode  1 to compress MDL text, 0 to decompress; content that is already in the
     *              requested form is returned as it is
     * @return the converted bytes
     * @throws IOException if compressed content is damaged
     */
    public static byte[] convert(byte[] bytes, int mode) throws IOException {
        String head = new String(bytes, 0, Math.min(bytes.length, 16), StandardCharsets.ISO_8859_1).trim();
        boolean compressed = head.startsWith(MAGIC);
        if (mode == 1) {
            return compressed ? bytes : compress(bytes);
        }
        if (mode == 0) {
            return compressed ? decompress(bytes) : bytes;
        }
        throw new IllegalArgumentException("Unknown conversion mode: " + mode);
    }

    private static byte[] compress(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        String trimmed = text.trim();
        String fmt = trimmed.startsWith("$RDFILE") ? "RDF" : trimmed.startsWith("$RXN") ? "RXN"
                : text.contains("$$$$") || text.contains("\n> ") ? "SDF" : "MOL";
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 16);
        try {
            deflater.setInput(bytes);
            deflater.finish();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
        } finally {
            deflater.end();
        }
        return (MAGIC + fmt + "\n" + Base64.getEncoder().encodeToString(out.toByteArray()) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] decompress(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.US_ASCII).trim();
        int eol = text.indexOf('\n');
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(Base64.getMimeDecoder().decode(eol < 0 ? "" : text.substring(eol + 1)));
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 3);
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated compressed structure");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException | IllegalArgumentException e) {
            throw new IOException("Damaged compressed structure: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
    }
}
