/*
 * Stand-in for the chemistry toolkit's SMILES compressor (not part of this program): SMILES
 * bytes are deflated with java.util.zip.
 */
package beldetia.marvin.io.formats.smiles.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses (CX)SMILES bytes.
 */
public final class SmilesCompressor {

    private SmilesCompressor() {
    }

    /**
     * @param smiles SMILES text bytes
     * @return the compressed bytes
     */
    public static byte[] compress(byte[] smiles) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try {
            deflater.setInput(smiles);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(smiles.length / 2 + 16);
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * @param compressed bytes from {@link #compress(byte[])}
     * @return the SMILES text bytes
     * @throws IllegalArgumentException if the bytes are not compressed SMILES
     */
    public static byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(compressed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 3 + 16);
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Truncated compressed SMILES");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Not compressed SMILES: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
    }
}
