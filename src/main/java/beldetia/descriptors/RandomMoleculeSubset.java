package beldetia.descriptors;

import beldetia.common.util.ArgumentException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;
import beldetia.util.cli.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

/**
 * Middleware for selecting a subsets of molecules. The input is split into windows and one molecule is
 * selected randomly from each window, so the selection covers the whole set.
 */
public class RandomMoleculeSubset {

    /**
     * End of line character
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Name of the program
     */
    private static final String PrgName = "RandomMS";
    /**
     * Header displayed befor the usage and any messages
     */
    private static final String PrgHeader = NL +
            PrgName + " - Select subset of molecules, " +
            "(C) 2002-" + VersionInfo.getBuildYear() + " Sample Labs Inc." + NL;
    /**
     * Usage info - displayed if program is called with no parameters
     */
    private static final String UsageInfo =
            PrgHeader +
            "Randomly selects given number of molecules from a larger set." + NL + NL +
            "Usage: " + PrgName.toLowerCase() + " <input file> <selected output file> <not selected output file> [<options>]" + NL + NL +
            "General options: " + NL +
            "  -h, --help               this help message" + NL +
            "  -v, --verbose            verbose" + NL + NL +
            "Subset options:" + NL +
            "  -p, --percentage <value> percentage of molecules to select. Default is 50%. " + NL +
            "  -n, --size <value>       number of molecules to select. Alternative to" + NL +
            "                             giving percentage." + NL + NL;


    /**
     * Indicates if the program reports on its actions or not
     */
    private static boolean verbose = false;
    /**
     * Name of the input file
     */
    private static String inFileName = null;
    /**
     * Name of the "selected" output file
     */
    private static String selectedFileName = null;
    /**
     * Name of the "not selected" output file
     */
    private static String notSelectedFileName = null;
    /**
     * Number of samples to select
     */
    private static int nSamples = 0;
    /**
     * Percentage of molecules to select. Used if nSamples is set to zero.
     */
    private static float percentage = 50.0F;

    /**
     * Runs the middleware
     *
     * @param args Commandline arguments
     */
    public static void main(final String[] args) {
        // State is static, so it is reset so that repeated calls to main in one JVM start clean.
        verbose = false;
        inFileName = null;
        selectedFileName = null;
        notSelectedFileName = null;
        nSamples = 0;
        percentage = 50.0F;

        try {
            if (processCmdLine(args)) {
                int nMolecules = 0;
                verboseMsg(("Reading input file " + inFileName + NL));
                BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(inFileName));
                MolImporter molImp = new MolImporter(new MolInputStream(inFile));
                try {
                    // The first pass only counts molecules, because the window size depends on the
                    // total.
                    while (molImp.read() != null) {
                        ++nMolecules;
                    }
                } finally {
                    molImp.close();
                }

                if (nSamples == 0) {
                    // The percentage rounds up. For example, 50% of 7 molecules gives ceil(3.5) =
                    // 4 samples.
                    nSamples = (int)Math.ceil(percentage/100*nMolecules);
                }

                inFile.close();

                verboseMsg(("Initializing output file " + selectedFileName + NL));
                final PrintStream selectedFile = new PrintStream(new FileOutputStream(selectedFileName));
                verboseMsg(("Initializing output file " + notSelectedFileName + NL));
                final PrintStream notSelectedFile = new PrintStream(new FileOutputStream(notSelectedFileName));

                // A request for more samples than there are molecules is capped at the molecule
                // count.
                if (nSamples > nMolecules) {
                    nSamples = nMolecules;
                }
                // With an even split, every window holds nMolecules / nSamples molecules.
                // Otherwise nSamples-1 equal windows are used and the rest go to the last window.
                // For example, 10 molecules and 4 samples gives windowSize 3, leaving 1 for the
                // last window.
                final int windowSize = (Math.IEEEremainder(nMolecules, nSamples) == 0) ? (nMolecules / nSamples) : ((Math.IEEEremainder(nMolecules, nSamples - 1) != 0) ? (nMolecules / (nSamples - 1)) : (nMolecules / (nSamples - 1) - 1));
                final Random r = new Random();

                // The input is reopened, because the counting pass consumed the importer.
                inFile = new BufferedInputStream(new FileInputStream(inFileName));
                molImp = new MolImporter(new MolInputStream(inFile));
                String inFormat = molImp.getFormat();
                inFormat = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "smiles" : inFormat;
                // Molfile input is written as SDF so that many records fit in one file. Daylight
                // formats need a newline between records.
                final String outFormat = (inFormat.equals("mol")) ? "sdf" : inFormat;
                final String sep = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "\n" : "";
                Molecule cm;
                int n, l, nRemaining;
                for (int w = 0; w < (nSamples - 1); ++w) {
                    // Picks an offset from 0 to windowSize-1 within the current window.
                    n = r.nextInt(windowSize);
                    //not selected molecules at the beginning of the window (if any)
                    for (l = 0; l < n; ++l) {
                        cm = molImp.read();
                        notSelectedFile.print(MolExporter.exportToFormat(cm, outFormat) + sep);
                    }
                    //select molecule in the window randomly
                    verboseMsg("      Selecting molecule nr." + (w * windowSize + n + 1) + NL);
                    selectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                    for (l = n + 1; l < windowSize; ++l) {
                        notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                    }
                }
                // The last window takes every molecule not yet read, so the output accounts for
                // each input molecule exactly once.
                nRemaining = nMolecules - windowSize * (nSamples - 1);
                // nextInt requires a positive bound, so an empty last window makes this throw.
                n = r.nextInt(nRemaining);
                //not selected molecules at the beginning of the window (if any)
                for (l = 0; l < n; ++l) {
                    notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                }
                //select molecule in the window randomly
                verboseMsg("      Selecting molecule nr." + ((nSamples - 1) * windowSize + n + 1) + NL);
                selectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);

                for (l = n + 1; l < nRemaining; ++l) {
                    notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                }

                inFile.close();
                selectedFile.close();
                notSelectedFile.close();
                verboseDone();
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Process the command line
     *
     * @param args String array of command line arguments
     * @return Flag. Is it safe to continue program execution?
     */
    private static boolean processCmdLine(final String[] args) throws ArgumentException {
        // Without arguments, usage is printed and nothing runs.
        if (args.length == 0) {
            System.out.println(UsageInfo);
            return false;
        }

        final CmdLine cmdLine = new CmdLine(args);

        if (cmdLine.exists('h', "help")) {
            System.out.println(UsageInfo);
            return false;
        }

        inFileName = cmdLine.getFileName(0);
        if (inFileName == null) {
            throw new ArgumentException("Missing input file name");
        }

        selectedFileName = cmdLine.getFileName(1);
        if (selectedFileName == null) {
            throw new ArgumentException("Missing 'selected' output file name");
        }

        notSelectedFileName = cmdLine.getFileName(2);
        if (notSelectedFileName == null) {
            throw new ArgumentException("Missing 'not selected' output file name");
        }

        verbose = cmdLine.exists('v', "verbose");
        verboseMsg(PrgHeader + NL);

        // An explicit size wins, because the percentage is used only when nSamples stays zero.
        final int nPos = cmdLine.find('n', "size", 1);
        if (nPos != -1) {
            nSamples = cmdLine.getInt(nPos + 1);
        }

        final int pPos = cmdLine.find('p', "percentage", 1);
        if (pPos != -1) {
            percentage = cmdLine.getFloat(pPos + 1);
        }

        return true;
    }

    /**
     * Reports on the actual action in case of the "verbose" option being switched on.
     *
     * @param msg Message to be displayed if the "verbose" option is switched on.
     */
    private static void verboseMsg(String msg) {
        if (verbose) {
            System.out.print(msg);
            System.out.flush();
        }
    }

    /**
     * Shall be called when an action is finished. No message will be displayed, only finishing a message from
     * an <code>verboseMsg</code> call.
     */
    private static void verboseDone() {
        if (verbose) {
            // Completes the line started by the last verbose message.
            System.out.println(" done");
        }
    }
}
