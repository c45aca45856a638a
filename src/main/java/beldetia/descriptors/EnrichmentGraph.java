/*
 * Reads result lines from files into one shared list, each tagged active or inactive by the
 * caller, and counts the active entries. graph ranks the list by descending Tanimoto or score and
 * writes three columns to enrichment_TANI.txt or enrichment_SCORE.txt: the percentage of the list
 * passed, a random baseline, and the percentage of actives found so far. enrichment ranks by
 * Tanimoto and reports the active percentage at the rank closest to a requested percentage.
 * readFile must be called first, because every percentage divides by the active count.
 */
package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 *
 * This is the enrichment graph generator class that implements an algorithm to grade similarity search
 * results of a molecular descriptor with a known set of correct/incorrect molecule pairs.
 */
class EnrichmentGraph {

    static final int TANIMOTO = 0;
    static final int SCORE = 1;
    /**
     * Denominator for every active percentage, so it must match the active entries in elements.
     */
    private int activeCount = 0;
    /**
     * Shared by all methods, and graph and enrichment sort it in place, so later calls see the
     * last ranking applied.
     */
    private final Vector<DataElement> elements = new Vector<DataElement>();

    EnrichmentGraph() {
        activeCount = 0;
    }

    private static class DataElement {

        int seq;
        double tanimoto;
        boolean active;
        long t;
        double score;

        public DataElement(int seq, double tanimoto, boolean active, long t, double score) {
            super();
            this.seq = seq;
            this.tanimoto = tanimoto;
            this.active = active;
            this.t = t;
            this.score = score;
        }

        public String toString() {
            return seq + " " + tanimoto + " " + score + active + " " + t;
        }
    }

    private static class DataElementComparator implements Comparator<DataElement> {

        int mode = 0;

        public DataElementComparator(int mode) {
            this.mode = mode;
        }

        @Override
        public int compare(DataElement o1, DataElement o2) {
            if (mode == TANIMOTO) {
                // The arguments are swapped so the sort runs in descending order, placing 0.9
                // before 0.4.
                return Double.compare(o2.tanimoto, o1.tanimoto);
            } else if (mode == SCORE) {
                return Double.compare(o2.score, o1.score);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private DataElement parse(String s, boolean active) {
        String[] parts = s.split(" ");
        // Only lines with exactly five space-separated fields are used, and a header whose first
        // field is "seq." is skipped. The fields are read as seq, score, Tanimoto, an unused
        // fourth field, and time.
        if (parts.length == 5 && !parts[0].equals("seq.")) {
            int seq = Integer.parseInt(parts[0]);
            double sc = Double.parseDouble(parts[1]);
            double tani = Double.parseDouble(parts[2]);

            // Skip if no score is generated.
            if (sc == -1) {
                // A score of exactly -1 drops the line, so it counts neither as an element nor as
                // an active.
                return null;
            }
            long t = Long.parseLong(parts[4]);
            return new DataElement(seq, tani, active, t, sc);
        } else {
            return null;
        }
    }

    void readFile(String s, boolean active) {
        BufferedReader in = null;
        Throwable t = null;
        try {
            in = new BufferedReader(new FileReader(s));
            String str;
            while ((str = in.readLine()) != null) {
                // A malformed number throws NumberFormatException, a subclass of
                // IllegalArgumentException, so only that line is skipped and reading continues.
                try {
                    DataElement element = parse(str, active);
                    if (element != null) {
                        elements.add(element);
                        if (element.active) {
                            activeCount++;
                        }
                    }
                } catch (IllegalArgumentException ill) {
                    ill.printStackTrace();
                }
            }
        } catch (IOException e) {
            // The I/O error is kept and printed after the reader is closed, and elements already
            // added remain in the list.
            t = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (t != null) {
            t.printStackTrace();
        }
    }

    double averageTime() {
        double av = 0;
        for (DataElement dataElement : elements) {
            av += dataElement.t;
        }
        // With no elements this is 0/0 and returns NaN.
        return av / elements.size();
    }

    /**
     * Generate XY points for the evaluation graph.
     * Also prints the line coordinate to std.err
     * 
     * @param sort sort mode, TANIMOTO or SCORE
     */
    void graph(int sort) {
        Collections.sort(elements, new DataElementComparator(sort));

        int currentActives = 0;
        String l = "SCORE";
        if (sort == TANIMOTO) {
            l = "TANI";
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter("enrichment_" + l + ".txt"));
            out.write("dbRatio unbiased " + l + "_ranked \n");
            for (int i = 0; i < elements.size(); i++) {
                DataElement current = elements.elementAt(i);
                System.err.println(current);
                // Percentage of the list ranked before this element; for 10 elements at i=3 this
                // is 30.
                double x = (((double) i) / ((double) elements.size())) * 100;
                // activeCount cancels out, so the baseline equals x; i=3 of 10 gives 30.
                double yUnbiased = (((double) (activeCount)) * ((double) i) / ((double) elements.size())) / (double) activeCount * 100;
                if (current.active) {
                    currentActives++;
                }
                // Counts actives up to and including position i; with 4 actives and 2 found, this
                // gives 50.
                double yBiased = ((double) currentActives) / ((double) activeCount) * 100;
                out.write(x + " " + yUnbiased + " " + yBiased + "\n");
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calculates and formats the enrichment at a given x position on the graph.
     * 
     * @param percent certain value on the x axis of the evaluation graph
     * @return formatted string of coordinates of enrichment value
     */
    String enrichment(double percent) {
        int sort = TANIMOTO;
        // Always ranks by Tanimoto, whatever mode graph last used.
        Collections.sort(elements, new DataElementComparator(sort));

        int currentActives = 0;
        double dist = -1;
        double enrichment = 0, xE = 0;
        for (int i = 0; i < elements.size(); i++) {
            DataElement current = elements.elementAt(i);
            double x = (((double) i) / ((double) elements.size())) * 100;
            if (current.active) {
                currentActives++;
            }
            double yBiased = ((double) currentActives) / ((double) activeCount) * 100;
            double distCurr = Math.abs(x - percent);
            // The strict comparison keeps the earliest rank on ties. For 200 elements and percent
            // 1, i=2 gives x=1.0 and distance 0.
            if (dist == -1 || dist > distCurr) {
                dist = distCurr;
                xE = x;
                enrichment = yBiased;

            }
        }
        DecimalFormat df = new DecimalFormat("0.0");
        // Both values use one decimal, for example "Enrichment at: 1.0% 50.0".
        return "Enrichment at: " + df.format(xE) + "% " + df.format(enrichment);
    }

    void writeGeneralInfo() {
        try {
            // Each enrichment call re-sorts elements by Tanimoto before scanning it.
            String s = "Average time: " + averageTime()
                    + "\n"
                    + enrichment(1) + "\n"
                    + enrichment(10) + "\n";
            System.err.println(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
