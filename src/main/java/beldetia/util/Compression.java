package beldetia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Compression helpers: deflate compression of byte arrays, and transparent gzip decompression of
 * streams.
 */
public final class Compression {

    /**
     * The two leading bytes of every gzip stream.
     */
    private static final int GZIP_MAGIC_1 = 0x1f;
    private static final int GZIP_MAGIC_2 = 0x8b;

    private Compression() {
    }

    /**
     * @param data the bytes to compress
     * @return the data in zlib (deflate) format
     */
    public static byte[] compress(byte[] data) {
        // end() in the finally block frees the native zlib memory even when compression fails.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(data);
            deflater.finish();
            // Half the input, at least 16 bytes, is only a starting size; the buffer grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, data.length / 2));
            byte[] buf = new byte[4096];
            // One deflate call fills at most 4096 bytes, so the loop runs until the deflater has
            // written everything.
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * @param data the array holding compressed bytes made by {@link #compress(byte[])}
     * @param offset the start of the compressed bytes
     * @param length the number of compressed bytes
     * @return the decompressed bytes
     * @throws IllegalArgumentException if the bytes are not in zlib format
     */
    public static byte[] decompress(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            // The starting size guesses three times the input, at least 16; e.g. 100 compressed
            // bytes start a 300-byte buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, length * 3));
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while the inflater still wants input or a preset dictionary means the
                // bytes end before the stream does; without this check the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Truncated compressed data");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Invalid compressed data: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
    }

    /**
     * Returns a stream of the decompressed content if the stream starts with the gzip magic
     * number, otherwise a stream of the original content.
     *
     * @param is the stream
     * @return the stream to read
     * @throws IOException on read error
     */
    public static InputStream decompressIfNeeded(InputStream is) throws IOException {
        // The peek below needs reset, so a stream without mark support is wrapped in a buffer.
        InputStream in = is.markSupported() ? is : new BufferedInputStream(is);
        // Two bytes are read and then pushed back by reset, so the caller reads from the first
        // byte in both cases.
        in.mark(2);
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        // A stream shorter than two bytes yields -1 here and is returned undecompressed.
        if (b1 == GZIP_MAGIC_1 && b2 == GZIP_MAGIC_2) {
            return new GZIPInputStream(in);
        }
        return in;
    }
}
