/*
 * Reads a multipart request body line by line from an input stream while counting bytes against an
 * expected total, so reading stops at the declared length even if the stream holds more. The
 * byte-level readLine fills a caller's buffer and advances the running count. The string readLine
 * builds on it by joining full buffers and trimming the line ending. getTotalRead exposes that
 * count, which callers use to size the parts they read.
 */
package beldetia.util;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Used in HttpStreamToFile. Additional functions for reading and
 * controlling the number of bytes.
 *
 * @deprecated This class is deprecated.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class HttpStreamToFileHandler {

    InputStream in;
    String boundary;
    int totalExpected;
    int totalRead = 0;
    byte[] buf = new byte[8 * 1024];


    public HttpStreamToFileHandler(InputStream in, String boundary, int total) {
        this.in = in;
        this.boundary = boundary;
        totalExpected = total;
    }


    public int getTotalRead() {
        return totalRead;
    }


    public String readLine() throws IOException {

        StringBuilder sbuf = new StringBuilder();
        int result;
        do {
            // The loop repeats only while the 8 KB buffer comes back full, because a full buffer
            // means the line may go on; a shorter result means a newline or the end was reached.
            result = readLine(buf, 0, buf.length); // does +=
            if (result != -1) {
                sbuf.append(new String(buf, 0, result, StandardCharsets.ISO_8859_1));
            }
        }
        while (result == buf.length); // loop only if the buffer was filled
        if (sbuf.isEmpty()) {
            return null; // nothing read, must be at the end of stream
        }
        int end = sbuf.length();
        // For example, the bytes "abc\r\n" add 5 to totalRead and return "abc", and a bare "\n"
        // returns an empty string rather than null.
        if (sbuf.charAt(end - 1) == '\n') {
            end--;
            if (end > 0 && sbuf.charAt(end - 1) == '\r') {
                end--;
            }
        }
        sbuf.setLength(end); // cut \r\n or \n
        return sbuf.toString();
    }


    public int readLine(byte[] b, int off, int len) throws IOException {

        // Once the counted bytes reach the expected total, -1 is returned without reading the
        // stream.
        if (totalRead >= totalExpected) {
            return -1;
        }
        int result = 0;
        if (len > 0) {
            int c;
            // Bytes are read one at a time so nothing after the newline is taken from the stream.
            while ((c = in.read()) != -1) {
                b[off++] = (byte) c;
                result++;
                if (c == '\n' || result == len) {
                    break;
                }
            }
            if (result <= 0) {
                result = -1;
            }
        }
        if (result > 0) {
            totalRead += result;
        }
        return result;
    }
}
