package beldetia.jchem.file;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Follows the progress of a long operation (import, regeneration): a text naming the
 * operation, a note on the current step, the progress between a minimum and a maximum, and
 * the errors met on the way, which are logged.
 */
public class ProgressWriter {

    private static final Logger logger = Logger.getLogger(ProgressWriter.class.getName());

    private final long minimum;
    /**
     * Volatile so other threads see the latest values. Fields are set one at a time, so a reader
     * may see a new progress with an old maximum or note.
     */
    private volatile long maximum;
    private volatile long progress;
    private volatile String text;
    private volatile String note;

    /**
     * @param text the text naming the operation
     * @param minimum the progress value at the start
     * @param maximum the progress value at the end
     */
    public ProgressWriter(String text, long minimum, long maximum) {
        this.text = text;
        this.minimum = minimum;
        this.maximum = maximum;
        this.progress = minimum;
    }

    public void setText(String text) {
        this.text = text;
        // The text is logged at FINE and the note at FINER, so they show only when the logger is
        // set that low.
        logger.log(Level.FINE, text);
    }

    public void setNote(String note) {
        this.note = note;
        logger.log(Level.FINER, note);
    }

    public String getNote() {
        return note;
    }

    /**
     * Takes an int although the field is a long, so values beyond the int range cannot be set.
     */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getProgress() {
        return progress;
    }

    /**
     * Starts again from the minimum, with no note.
     */
    public void reset() {
        // The maximum and the text stay as they were.
        progress = minimum;
        note = null;
    }

    /**
     * This program offers no way to cancel an operation followed by a progress writer.
     *
     * @return false
     */
    public boolean isCanceled() {
        return false;
    }

    /**
     * Logs an error or a warning met by the operation.
     *
     * @param level 0 for an error, 1 for a warning, anything else for a notice
     * @param message the message
     * @param e the cause, may be null
     */
    public void log(int level, String message, Throwable e) {
        // For example, level 2 or -1 is logged at INFO.
        Level l = level == 0 ? Level.SEVERE : level == 1 ? Level.WARNING : Level.INFO;
        logger.log(l, message, e);
    }

    /**
     * Ends the following of the operation: the progress is set to the maximum.
     */
    public void close() {
        progress = maximum;
        // java.util.logging fills {0} with the text when the record is formatted.
        logger.log(Level.FINE, "{0} done", text);
    }
}
