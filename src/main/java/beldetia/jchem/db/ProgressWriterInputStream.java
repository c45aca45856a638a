package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A FilterInputStream that reports the reading progress to a ProgressWriter.
 */
public class ProgressWriterInputStream extends FilterInputStream {
    /**
     * nread counts bytes passed through since construction. size is the available() value at
     * construction, and reset uses it to work out the position again.
     */
    private int              nread   = 0;
    private int              size    = 0;
    private final ProgressWriter pw;
    private FileToSQLHandler handler = null;
    private String           handlerText;

    /**
     * Creates a <code>ProgressWriterInputStream</code> that displays the
     * progress of reading the specified <code>InputStream</code>.
     * 
     * @param message
     *            The message to display before the amount read and total size.
     * @param in
     *            The input stream to use.
     * @param inputSize
     *            The size of the whole inputstream.
     */
    public ProgressWriterInputStream(String message, InputStream in, long inputSize) {
        super(in);
        try {
            // If available() fails, size is 0.
            size = in.available();
        } catch (IOException ioe) {
            size = 0;
        }
        // The progress total is the inputSize passed in, not the size measured above.
        pw = new ProgressWriter(message, 0L, inputSize);
    }
    
    /**
     * Connects the indicator to a {@link FileToSQLHandler FileToSQLHandler}.
     * 
     * @param message The message to display before the progresswriter.
     * @param handler The FileToSQLHandler to connect to.
     */
    public void connectFileToSQLHandler(String message, FileToSQLHandler handler) {
        this.handler = handler;
        this.handlerText = message;
    }
    
    /**
     * Returns the progresswriter.
     * 
     * @return The progresswriter.
     */
    public ProgressWriter getProgressWriter() { return pw; }

    /**
     * Reads a single byte.
     * 
     * @return The result of reading the byte, or -1 if EOF.
     * @throws IOException
     */
    public int read() throws IOException {
        int cr = in.read();
        if (cr >= 0) {
            nread++;
            pw.setProgress(nread);
            if (handler != null) pw.setText(composeHandlerDataString(handler));
        }
        // Cancellation is checked after every read, including one that hits end of stream.
        cancelCheck();
        return cr;
    }

    /**
     * Reads byte array data.
     * 
     * @param b
     *            The byte array to fill.
     * @return The result of reading the bytes, or -1 if EOF.
     * @throws IOException
     */
    public int read(byte[] b) throws IOException {
        int cr = in.read(b);
        // Only a positive count is added, so a -1 at end of stream leaves nread as it was.
        if (cr > 0) {
            nread += cr;
            pw.setProgress(nread);
            if (handler != null) pw.setText(composeHandlerDataString(handler));
        }
        cancelCheck();
        return cr;
    }

    /**
     * Reads a specific amount of byte array data from a specific offset.
     * 
     * @param b
     *            The byte array to fill.
     * @param off
     *            The offset to read from.
     * @param len
     *            The amount to read.
     * @return The result of reading the bytes, or -1 if EOF.
     * @throws IOException
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int cr = in.read(b, off, len);
        if (cr > 0) {
            nread += cr;
            pw.setProgress(nread);
            if (handler != null) pw.setText(composeHandlerDataString(handler));
        }
        cancelCheck();
        return cr;
    }

    /**
     * Skips a specified amount of bytes.
     * 
     * @param n
     *            The amount of bytes to skip.
     * @return The actual amount of skipped bytes.
     * @throws IOException
     */
    public long skip(long n) throws IOException {
        // Skipping updates progress but never checks for cancellation.
        long nr = in.skip(n);
        if (nr > 0) {
            nread += nr;
            pw.setProgress(nread);
            if (handler != null) pw.setText(composeHandlerDataString(handler));
        }
        return nr;
    }

    /**
     * Closes this <code>ProgressWriterInputStream</code>.
     * @throws IOException
     */
    public void close() throws IOException {
        in.close();
        pw.close();
    }

    /**
     * Resets this <code>ProgressWriterInputStream</code> to its initial state.
     * 
     * @throws IOException
     */
    public synchronized void reset() throws IOException {
        in.reset();
        // Position after reset is measured as bytes read from the start. Example: size 1000 with
        // 900 still available gives 100.
        nread = size - in.available();
        pw.setProgress(nread);
        if (handler != null) pw.setText(composeHandlerDataString(handler));
    }

    /**
     * Checks if work should be cancelled and if so: stops the connected
     * FileToSQLHandler, or throws an InterruptedIOException if none is connected.
     * 
     * @throws InterruptedIOException
     */
    private void cancelCheck() throws InterruptedIOException {
        // With a handler connected, cancelling only calls stop() and the read still returns its
        // data. Without a handler, it throws with bytesTransferred set to the bytes counted so
        // far.
        if (pw.isCanceled()) {
            if (handler == null) {
                InterruptedIOException interruptedException = new InterruptedIOException("Work has been cancelled.");
                interruptedException.bytesTransferred = nread;
                throw interruptedException;
            } else handler.stop();
        }
    }

    /**
     * Composes a text with some informative numbers
     * about the current status of a FileToSQLHandler.
     * 
     * @param handler The FileToSQLHandler to show information from.
     */
    private String composeHandlerDataString(FileToSQLHandler handler) {
        return handlerText + " processed: " + handler.getProcessed() 
                                        + ", imported: " + handler.getImported() + ", duplicates: " + handler.getDuplicates() +
                                        ", empty: "+ handler.getEmpty() + " ";
    }

}
