/*
 * Prints results as tab-separated text lines to a PrintStream. A row is built value by value with
 * setInt and setFloat and ended by writeln, which resets the column count. Floats are printed with
 * four decimals unless formatting is turned off.
 */
package beldetia.stat;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.PrintStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * ResultPrintStream is a base class for result
 * processors.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class ResultPrintStream implements ResultProcessor {

    protected PrintStream ps = null;

    protected int index = 0;

    protected int col = 0;

    /**
     * Always four decimals and at least one integer digit, e.g. 0.5 prints as "0.5000".
     */
    protected NumberFormat nf = new DecimalFormat("#0.0000");

    protected boolean isFormating = true;

    protected long start=System.currentTimeMillis();

    ResultPrintStream(PrintStream ps) {
        this.ps = ps;
    }

    public void setFormating(boolean isFormating) {
        this.isFormating = isFormating;
    }

    // inherit JavaDoc
    public void printHeader(boolean printCentroid) {
        ps.println("id\tclid" + (printCentroid?"\tcentr":""));
    }

    // inherit JavaDoc
    public void process(int id, int clusterid, int clustersize,
                        boolean centroid, int numofneighbours) throws SQLException
    {
        // A centroid gets "@" in the third column; other rows end with an empty trailing column
        // after the tab.
        ps.println(id + "\t" + clusterid + "\t" + (centroid?"@":""));
    }

    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
        ps.println(id + "\t" + clusterid);
    }

    // inherit JavaDoc
    public void setInt(int value) throws SQLException {
        // A tab goes before every value except the first of a row, so values 3, 0.5 print as
        // "3\t0.5000".
        if (col++ > 0) {
            ps.print("\t");
        }
        ps.print(value);
    }

    // inherit JavaDoc
    public void setFloat(float value) throws SQLException {
        if (col++ > 0) {
            ps.print("\t");
        }
        if (isFormating) {
            ps.print(nf.format(value));
        } else {
            ps.print(value);
        }
    }

    // inherit JavaDoc
    public void writeln() throws SQLException {
        ps.println();
        // Reset so the first value of the next row gets no leading tab.
        col=0;
    }

    // inherit JavaDoc
    public void writeHeader(String line) {
        ps.println(line);
    }
}
