package beldetia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What the command-line programs print, for their tests.
 */
public final class ConsoleOutput {

    private ConsoleOutput() {
    }

    /** Runs the code and returns what it printed to stdout and stderr. */
    public static String capture(Runnable code) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // stdout and stderr share one buffer, so their text stays in the order it was printed.
        PrintStream ps = new PrintStream(buf, true);
        System.setOut(ps);
        System.setErr(ps);
        try {
            code.run();
        } finally {
            // Restored even when the code throws; the exception then propagates and the captured
            // text is lost.
            System.setOut(out);
            System.setErr(err);
        }
        // Decoded with the platform default charset, the same one the PrintStream encoded with.
        return buf.toString();
    }
}
