/*
 * Runs 3D molecular similarity work from the command line. main dispatches on its first argument:
 * "g" turns a molecule file into a binary record file, "s" screens that file against a query or
 * aligns every pair, "c" merges several record files, and "e" hands two screen outputs to
 * EnrichmentGraph. The record files are Java object streams holding one byte[] per molecule and
 * ending with an EOF marker object. preProcess and concatenate write them, and every reader opens
 * them through openSer. Screening therefore needs a preprocessing run first. Screening runs also
 * write a text score table, aligned structures and an error molecule file, each under a derived
 * base name.
 */
package beldetia.descriptors;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 3D Screen application main class.
 */
public class Screen3D {

    /**
     * One shared logger; each call first checks the level so that no message work is done when
     * that level is disabled.
     */
    private static final Log log = LogFactory.getLog(Screen3D.class);

    /**
     * Builds the output prefix as query base, target base, method and current milliseconds, joined
     * with underscores. For example, "1ndw_lig.ser", "ada_ligandsF.ser" and a PairwiseSimilarity3D
     * give "1ndw_lig_ada_ligandsF_match_<millis>". The timestamp keeps repeated runs from
     * overwriting each other.
     */
    private static String fileNameFrom(String serFileTarget, String serFileQuery, PairwiseComparison pairwise) {
        String q = baseName(serFileQuery);
        String t = baseName(serFileTarget);
        String method = "shape";
        if (pairwise instanceof PairwiseSimilarity3D) {
            method = "match";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(q).append("_");
        sb.append(t).append("_");
        sb.append(method).append("_");
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }

	/**
	 * Compares one query against a range of target records and writes three outputs under a common
	 * prefix: a text table, aligned structures, and an error file that is created only when
	 * needed. from and to are inclusive sequence bounds, and -1 leaves that side open. The query
	 * must load before any target file is opened.
	 */
	public static void screen(String serFileTarget, String serFileQuery,
			final PairwiseComparison pairwise, String oformat, int from, int to, boolean writeQuery) {

        // The same header goes to stdout and to the text file. Each data row also appends the
        // target's molecule id after the rotatable bond count.
        String head = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)"; // column names
        DecimalFormat df = new DecimalFormat("0.00");

        // The prefix holds the current time, so the three output names share one timestamp only
        // because they are all derived from this single value.
        String baseName = fileNameFrom(serFileTarget, serFileQuery, pairwise);
        final String errorsFn = baseName + "_screenerrors.mrv";
        final String strucFN = baseName + "_aligned." + oformat;
		System.out.println("Similarity calculation is started");
		System.out.println("Query file : " + serFileQuery);
		System.out.println("Target file: " + serFileTarget);
		System.out.println("Will write aligned structures to: " + strucFN);

		if (from != -1) System.out.println("From: " + from);
		if (to != -1) System.out.println("To: " + to);

        System.out.println(head);
		ObjectInputStream in = null;
		OutputStream outMol = null;
		MolExporter me =  null;
        BufferedWriter out = null;
		MolExporter error = null;
        // Set only after the query record has been read and installed in pairwise. Any failure
        // while loading leaves it false and ends the method before any output file is created.
        boolean queryOK = false;

		try {
			in = openSer(serFileQuery);
			// Only the first record of the query file is used. The query is built with translate,
			// rotate and flexible freedom, whatever degree of freedom preprocessing used.
			byte[] b = (byte[]) in.readObject();
            pairwise.setQuery(AlignmentMolecule.create(b,
                    AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE));
            queryOK = true;
		} catch (IOException | ClassNotFoundException | AlignmentException ioe) {
            if(log.isFatalEnabled()){
                log.fatal("Could not load query.", ioe);
            }
		}finally{
			try{
				if(in != null){
					in.close();
				}
			} catch(IOException o){
                if(log.isFatalEnabled()){
                    log.fatal("Could not load query.", o);
                }
			}
		}
        // Without a query there is nothing to compare, so the method logs and returns. No target
        // file or output file has been opened at this point.
        if(!queryOK){
            if(log.isFatalEnabled()){
                log.fatal("Query is missing");
            }
            return;
        }

		try {
			// seq counts every record read, including those outside the range, so numbers stay
			// tied to positions in the target file.
			int seq = 0; // sequence number of the target in the input
			in = openSer(serFileTarget);
			outMol = new FileOutputStream(strucFN);
			me = new MolExporter(outMol, oformat);

			out = new BufferedWriter(new FileWriter(baseName + "_screenOut.txt"));
			out.write(head + "\n");

			Object o = null;
			AlignmentMolecule t = null;
			// Reading stops at the EOF marker. A file without the marker ends with an IOException
			// instead, which the outer catch logs as a target load failure.
			while (!((o = in.readObject()) instanceof EOF)) {
				// Once seq passes to, the loop ends early instead of reading the rest of the file.
				// With to=4, record 5 is read and the loop then breaks.
				if (to != -1 && seq > to) {
					break;
				}
				// Inclusive range test. With from=2 and to=4, only seq 2, 3 and 4 are compared,
				// while seq 0 and 1 are read and skipped.
				if ((from == -1 || seq >= from)
						&& ((to == -1) || ((to != -1) && seq <= to))) {
					try {
						t = null;
						// t is cleared first, so the catch block never reports the previous target
						// when creation of this one fails.
						t = AlignmentMolecule.create((byte[]) o, AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE);
						int id = t.getMolID();
                        long tNow = System.currentTimeMillis();
						// Only the similarity call is timed. After it, pairwise holds the shape
						// Tanimoto and the aligned structures for this target, which are read in
						// the lines below.
						double similarity = pairwise.similarity(t);
                        long dt = System.currentTimeMillis() - tNow;

						// Space-separated row: seq, similarity, shape Tanimoto (both two
						// decimals), milliseconds, exact mass of the original molecule, rotatable
						// bond count, id.
						String s = seq + " " + df.format(similarity) + " "
								+ df.format(pairwise.getShapeTanimoto()) + " " + dt + " "
								+ df.format(t.getMoleculeOrig().getExactMass()) + " " + t.getRotBondCount() + " " + id;
						out.write(s + "\n");
						System.out.println(s);

                        Molecule res;
                        // writeQuery decides whether each output record holds the query and the
                        // target as fragments, or only the aligned target.
                        if(writeQuery){
                            res = pairwise.getAlignedMoleculesAsFragments();
                        } else{
                            res = pairwise.getAlignedTarget();
                        }
                        res.setProperty("seq", "" + seq);
                        res.setProperty("similarity", df.format(similarity));
                        res.setProperty("3DTanimoto", df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", "" + dt);
                        res.setProperty("id", ""+id);
						me.write(res);
						me.flush();
					} catch (Exception e) {
                        // A placeholder with -1 scores is written, so the aligned file keeps one
                        // record for each seq in range even when a comparison fails.
                        Molecule res = new Molecule();
                        res.setProperty("seq", "" + seq);
                        res.setProperty("similarity", df.format(-1));
                        res.setProperty("3DTanimoto", df.format(-1));
                        res.setProperty("time", "-1");
                        me.write(res);

                        // When the target molecule is known, it goes to the error file with the
                        // message and stack trace. Otherwise the error is only logged.
                        if(t != null && t.getMoleculeOrig() != null){
                            error = handle(t.getMoleculeOrig(), e, error, errorsFn);
                        } else {
                            if(log.isErrorEnabled()){
                                log.error("Exception at comparison: ", e);
                            }
						}
					}
				}
				// Counted for skipped records as well as for compared ones.
				seq++; // the first sequence number is 0
			}
		} catch (IOException ioe) {
            if(log.isFatalEnabled()){
                log.fatal("Could not load target file.", ioe);
            }
		} catch (ClassNotFoundException cl) {
            if(log.isFatalEnabled()){
                log.fatal("Could not load query.", cl);
            }
		} finally{
			try{
				if(in != null){
				    in.close();
                }
                if(me != null){
                    me.close();
                }
                if(out != null){
                    out.close();
                }
                if(error != null){
                    error.close();
                }
			} catch(IOException o2){
                if(log.isFatalEnabled()){
                    log.fatal("Could not load target file.", o2);
                }
            }
		}
    }

    /**
     * Merge input files.
     * @param serFileTarget output file name
     * @param listFile a text file: each line contains a file name
     */
    public static void concatenate(String serFileTarget, String listFile){
        // Copies every byte[] record from each file named in the list into one output, dropping
        // each input's EOF marker and writing a single marker at the end. A file that cannot be
        // read is logged and skipped. A failure to write the output throws IllegalStateException.
        System.out.println("Concatenate binary files");

        ObjectOutput ser = null;
        String serFile;
        // try-with-resources closes the list file. If it cannot be opened, the output stream is
        // never created and no file is written.
        try(BufferedReader lst = new BufferedReader(new FileReader(listFile))){
            ObjectInputStream in;
            Object o = null;
            try {
                // The output is opened only after the list file has opened, and before any input
                // is read.
                ser = new ObjectOutputStream(new FileOutputStream(serFileTarget));
            } catch (IOException io) {
                throw new IllegalStateException("Cannot acces file to write"+serFileTarget, io);
            }
            while((serFile=lst.readLine())!=null){
                in = null;
                try {
                    System.out.println("Read from file: " + serFile);
                    in = openSer(serFile);
                    // The cast expects byte[] records. The stream filter from openSer already
                    // rejects any other class before a cast could fail.
                    while (!((o = in.readObject()) instanceof EOF)) {
                        byte[] b = (byte[]) o;
                        try {
                            ser.writeObject(b);
                        } catch (IOException io) {
                            throw new IllegalStateException("Cannot acces file to write"+serFileTarget, io);
                        }
                    }
                } catch (IOException | ClassCastException | ClassNotFoundException ioe) {
                    if (log.isErrorEnabled()) {
                        log.error("Cannot read file: " +serFile, ioe);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException io){
                        if (log.isErrorEnabled()) {
                            log.error("Could not load query.", io);
                        }
                    }
                }
            }
        } catch (IOException io2){
            if (log.isFatalEnabled()) {
                log.fatal("Cannot read list file: "+listFile, io2);
            }
        } finally{
            // The EOF marker is written in finally, so even a run cut short by a write error
            // leaves a sentinel after the records that were copied.
            if(ser!=null){
                try {
                    ser.writeObject(new EOF());
                    ser.close();
                } catch(IOException io){
                    if (log.isFatalEnabled()) {
                        log.fatal("Cannot access file: "+serFileTarget, io);
                    }
                }
            }
        }
    }

	/**
	 * Aligns every pair of records in one file, each pair once. For n records it makes n(n-1)/2
	 * comparisons, for example (0,1), (0,2), (1,2) when n=3. Output goes to baseName_alignedMx.mrv
	 * and baseName_screenOutMx.txt, and progress goes to stderr.
	 */
	public static void similarityMatrix(String serFileTarget, PairwiseComparison pairwise) {
        ObjectInputStream in = null; OutputStream outMol = null; MolExporter me = null;
		BufferedWriter out = null; Throwable thr = null;
		try {
			StringBuilder baseName = new StringBuilder();
			// Joins every dot-separated part except the last, as baseName does. "lib.v1.ser" gives
			// "libv1".
			String[] tmp = serFileTarget.split("[.]");
			for (int i = 0; i < tmp.length-1; i++) {
				baseName.append(tmp[i]);
			}
			outMol = new FileOutputStream(baseName + "_alignedMx.mrv");
			me = new MolExporter(outMol, "mrv");

			out = new BufferedWriter(new FileWriter(baseName + "_screenOutMx.txt"));

			DecimalFormat df = new DecimalFormat("0.00");
			// queryPos is the index of the current query record. targetPos is the index of the
			// target being compared, and starts just after the query.
			Object o = null; int queryPos = 0, targetPos = -1;
			String head = "seq. 3sim. 3DTanimoto t(ms)\n";
			out.write(head);
			System.err.print(head);
			boolean eof = false;
			// The file is reopened for each query, because object streams cannot rewind. Each pass
			// reads queryPos records before the query and then every record after it.
			while (!eof) {
				in = openSer(serFileTarget);
				// Skips the records before the query. Reaching EOF here means there are no more
				// queries.
				for (int i = 0; i < queryPos; i++) {
					o = in.readObject();
					if(o instanceof EOF){
						eof = true; break;
					}
				}
				if (eof) break;
				// Targets start right after the query, so a pair is never compared twice and a
				// record is never compared with itself.
				targetPos = queryPos+1;
				o = in.readObject();
				if(o instanceof EOF){
					eof = true; break;
				}
				// When queryPos equals the record count, the read above returns EOF and the loop
				// ends. The last record becomes a query with no targets left.
				pairwise.setQuery(AlignmentMolecule.create((byte[]) o, AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE));

				// A target that cannot be created throws outside the inner try, so it ends the
				// whole matrix run. A failed similarity call skips only that pair.
				while (!((o = in.readObject()) instanceof EOF)) {
					AlignmentMolecule t = AlignmentMolecule.create((byte[]) o, AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE);
					// Each aligned output record holds the query and target fragments, tagged with
					// both indices.
					try {
						long tNow = System.currentTimeMillis();
						double similarity = pairwise.similarity(t);
						long dt = System.currentTimeMillis() - tNow;

						String s = queryPos + " " + targetPos + " "	+ df.format(similarity) + " " + pairwise.getShapeTanimoto() + " t: " + dt + "\n";
						out.write(s);
						System.err.print(s);

                        Molecule res = pairwise.getAlignedMoleculesAsFragments();
                        res.setProperty("query", "" + queryPos);
                        res.setProperty("target", "" + targetPos);
                        res.setProperty("similarity", df.format(similarity));
                        res.setProperty("shapeTanimoto", df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", "" + dt);
                        me.write(res);
					} catch (AlignmentException ae) {
						System.err.println(targetPos + " Similarity: -1 -1 " + baseName);
					}
					targetPos++;
				}
				// Closes the stream for this pass before the next one reopens the file.
				in.close();
				queryPos++;
			}
		} catch (AlignmentException al){
			thr = al;
		} catch (IOException io){
			thr = io;
		} catch (ClassNotFoundException cl){
			thr = cl;
		}
		finally {
			try {
				if(in != null){
					in.close();
                }
                if(me != null){
                    me.close();
                }
				if(out != null){
					out.close();
                }
			} catch (IOException io2) {
				io2.printStackTrace();
			}
		}
		if(thr != null){
			thr.printStackTrace();
		}
	}

    /**
     * Marker object written after the last record, so readers can stop without waiting for an
     * end-of-stream exception.
     */
    private static class EOF implements Serializable {
    }

    /**
     * Opens a record file with a class filter installed. If installing the filter throws, the file
     * stream is closed before the exception propagates.
     */
    private static ObjectInputStream openSer(String fn) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fn));
        try {
            // The filter must be set before the first readObject, which is why it is installed
            // here, right after construction.
            in.setObjectInputFilter(Screen3D::checkSerClass);
        } catch (RuntimeException e) {
            in.close();
            throw e;
        }
        return in;
    }

    /**
     * Deserialization filter that admits only byte[] and the EOF marker, so any other class in the
     * stream fails the read.
     */
    private static ObjectInputFilter.Status checkSerClass(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // Calls that carry only stream limits have no class. UNDECIDED lets the stream's own
        // handling decide, instead of rejecting them.
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Checks use identity, so a subclass of EOF would be rejected.
        if (c == byte[].class || c == EOF.class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Logs the exception and writes the molecule to an error file with the message and stack trace
     * as properties. The exporter is created on first use and returned, so the caller must keep
     * the returned value and close it.
     */
    private static MolExporter handle(Molecule m, Exception e, MolExporter errors, String errorsFn) throws IOException {
        if(log.isErrorEnabled()){
            log.error(e.getMessage(), e);
        }
        // The file is created lazily, so a run without errors leaves no error file behind.
        if(errors == null){
            errors = new MolExporter(new FileOutputStream(errorsFn), "mrv");
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // The stack trace text is stored in the molecule itself, which lets each failed structure
        // carry its own diagnosis.
        m.setProperty("error", e.getMessage());
        m.setProperty("exception", sw.toString());
        errors.write(m);
        return errors;
    }

    /**
     * Strips the last extension by dropping the final dot-separated part and joining the rest
     * without dots. "ada_ligandsF.ser" gives "ada_ligandsF". A name without a dot gives the empty
     * string.
     */
    private static String baseName(String fn){
        StringBuilder baseName = new StringBuilder();
        String[] tmp = fn.split("[.]");
        for (int i = 0; i < tmp.length-1; i++) {
            baseName.append(tmp[i]);
        }
        return baseName.toString();
    }


    /**
     * Returns the fragment with the most atoms. If there is a single fragment, the input molecule
     * itself is returned.
     */
    private static Molecule keepLargestFragment(Molecule m) {
        Molecule[] mols = MolGeom.breakMol(m);
        if(mols.length==1){
            return m;
        }
        int pos = -1;
        int maxAtomCount = Integer.MIN_VALUE;
        // The strict comparison keeps the first fragment on a tie. Fragments of 5, 7 and 7 atoms
        // select index 1.
        for(int i=0;i<mols.length;i++){
            if(maxAtomCount < mols[i].getAtomCount()){
                pos = i;
                maxAtomCount = mols[i].getAtomCount();
            }
        }
        return mols[pos];
    }

    /**
     * Parses the named property as an int. The result is 0 when the name is null or empty, the
     * property is absent, or its value is not an integer: "42" gives 42, while "abc" gives 0 and
     * is logged.
     */
    private static int getCDID(Molecule m, String cdid) {
        int ret = 0;
        String s = null;
        if (cdid != null && !cdid.equals("")) {
            s = MPropHandler.getPropertyString(m, cdid);
        }
        if (s != null) {
            try {
                ret = Integer.parseInt(s);
            } catch (Exception e) {
                if(log.isErrorEnabled()){
                    log.error(e.getMessage(), e);
                }
            }
        }
        return ret;
    }

    /**
     * Input data preparation step: keep the largest fragment,
     * generate 3D coordinates if missing.
     *
     *
     * @param fn input file name
     * @param flexible marks the output file names with an "F" suffix
     * @param generateDistanceRanges distance range for MATCH
     * @param extendedATT atome coloring scheme: extended or pharmacophoric
     * @param center recenter molecule before calculation
     * @param oFormat output file format
     * @param from start of molecule range to consider
     * @param to end of molecule range
     * @param cdid molecular property holding the molecule id
     */
    private static void preProcess(String fn,
            boolean flexible,
            boolean generateDistanceRanges,
            boolean extendedATT,
            boolean center,
            String oFormat,
            int from, int to, String cdid) {
        System.out.println("Preprocessing input structures : " + fn);
        if (from != -1) {
            System.out.println("From: " + from);
        }
        if (to != -1) {
            System.out.println("To: " + to);
        }
        // flexible only adds the "F" suffix to output names, so "ada_ligands.mol2" becomes
        // "ada_ligandsF".
        String baseName = baseName(fn);
        if(flexible){
            baseName += "F";
        }

        // molCount is the input position of the current molecule, counting skipped ones. okCount
        // and errorCount count only molecules in range.
        int molCount = 0, okCount = 0, errorCount=0; ObjectOutputStream ser = null;
        MolImporter molImport = null;
        Molecule m = null;
        MolExporter molExport = null; MolExporter error=null;
        String errorsFn = baseName + "_errors.mrv";
        try {
            // Three outputs: base.ser holds the records for screening, base_res.<fmt> holds the
            // processed structures, and base_errors.mrv is created only on the first failure.
            ser = new ObjectOutputStream(new FileOutputStream(baseName+".ser"));
            molImport = new MolImporter(fn);
            molExport = new MolExporter(new FileOutputStream(baseName + "_res."+oFormat), oFormat);
            // Reading stops at end of input or once molCount passes to. The molecule after the
            // range is still read before the loop ends.
            while (((m = molImport.read()) != null) && !(to != -1 && molCount > to)) {
                // Molecules before from are counted but not processed, so molCount keeps matching
                // input positions. With from=3, molecules 0 to 2 are skipped.
                if (from != -1 && molCount < from || (to != -1 && molCount > to)) {
                    molCount++; continue;
                }
                long t = System.currentTimeMillis();
                try{
                    // Only the largest fragment is kept before 3D work, so multifragment inputs
                    // are reduced to one piece.
                    m = keepLargestFragment(m);
                    // Coordinates are generated only when the molecule is not already 3D. A second
                    // check afterwards turns a failed generation into an error for this molecule.
                    if (m.getDim() != 3) {
                        Cleaner.clean(m, 3, "");
                    }
                    if (m.getDim() != 3) { // could not generate 3D structure
                        throw new IllegalStateException("Generating 3D structure is failed for this molecule.");
                    }
                    // Optional recentering shifts the coordinates with MolGeom.center before the
                    // alignment data is built.
                    if(center){
                        double[][] crd = MolGeom.getCoordniates(m);
                        crd = MolGeom.center(crd);
                        MolGeom.putCoordinates(m, crd);
                    }

                    getCDID(m, cdid);

                    // A new factory is made for each molecule, because getResultMolecule below
                    // reads the result of this molecule's create call.
                    AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
                    AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
                    if(extendedATT){c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;}
                    amf.setColor(c);

                    amf.setGenerateDistanceRanges(generateDistanceRanges);

                    AlignmentMolecule am;
                    // Stored with FIXED freedom. Screening rebuilds each record with translate,
                    // rotate and flexible freedom when it reads it.
                    am = amf.create(m, AlignmentProperties.DegreeOfFreedomType.FIXED);
                    ser.writeObject(am.toData());
                    // Every tenth input position, the stream is flushed and reset. The reset
                    // clears the stream's table of written objects, so the serialized arrays are
                    // not held in memory for the whole run.
                    if(molCount % 10 == 0){
                        ser.flush(); ser.reset(); // no memory leak
                    }

                    long dt = System.currentTimeMillis()-t;

                    // Unnamed results are named base name plus input position, for example
                    // "ada_ligandsF12".
                    Molecule res = amf.getResultMolecule();
                    res.setProperty("t", ""+dt);
                    res.setProperty("library", baseName);
                    if(res.getName().equals("")){
                        res.setName(baseName+molCount);
                    }
                    molExport.write(res); molExport.flush();

                    System.out.println(molCount + ". t: " + dt + " ms");
                    okCount++;
                }catch(Exception e){
                    error = handle(m, e, error, errorsFn);
                    errorCount++;
                }
                molCount++;
            }
        } catch (IOException io) {
            if(log.isFatalEnabled()){
                log.fatal(io);
            }
        } finally {
            try {
                if (molImport != null) {
                    molImport.close();
                }
                // The EOF marker is written even after an IOException during the loop, so the .ser
                // file always ends with the sentinel that readers expect.
                if (ser != null) {
                    ser.writeObject(new EOF());
                    ser.close();
                }
                if(molExport != null){
                    molExport.close();
                }
                if(error != null){
                    error.close();
                }
            } catch (IOException io2) {
                if(log.isFatalEnabled()){
                    log.fatal("could not close files: ", io2);
                }
            }
        }
        System.out.println("Successful import count: "+okCount);
        if(errorCount > 0){
            System.out.println("Problematic structure count:" + errorCount);
            System.out.println("The molecules that could not have been preprocessed is written to file: "+errorsFn );
            System.out.println("The error message is written to a molecular property field. ");
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Software information is set only if absent. The license check comes after the
        // empty-argument test, so a bare call prints help without checking.
        if(!LicenseHandler.getInstance().isSoftwareInformationSet()){
            LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "3D Screen CLI (screen3d)");
        }
        if(args.length == 0){
            System.err.println(help()); return;
        }
        LicenseHandler.getInstance().checkLicense("3D Screen", "");

        // Option values are trimmed. A missing -lst or -out leaves null, which goes into
        // concatenate as is.
        if (args[0].equalsIgnoreCase("c")) { // concatenate
            String lst = null;
            String out = null;
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-lst")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    lst = args[i].trim();
                }
                if (args[i].equalsIgnoreCase("-out")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    out = args[i].trim();
                }
            }
            concatenate(out, lst);
            return;
        }

		// The input file is always args[1], whatever it contains. Options may appear anywhere
		// after it, and unknown arguments are ignored.
		if (args[0].equalsIgnoreCase("g")) {
            boolean flexible = false, match = false, extATT = true, center = false;
            String cdid=null, oformat = "mrv";
            int from = -1, to = -1;
			// Each option is tested in a separate if. After a value is consumed, that value is
			// still compared with the option names that follow in the same pass.
			for (int i = 1; i < args.length; i++) {
				if(args[i].equalsIgnoreCase("-f")){
					flexible = true;
				}
				if(args[i].equalsIgnoreCase("-match")){
					match = true;
				}
				if(args[i].equalsIgnoreCase("-center")){
					center = true;
				}
				if(args[i].equalsIgnoreCase("-pharm")){
					extATT = false;
				}
                if(args[i].equalsIgnoreCase("-oformat")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }
                if(args[i].equalsIgnoreCase("-id")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    cdid = args[i].trim();
                }
                if(args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }
                if(args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }
			}
			// Checked after the loop, and the loop does nothing when there is only one argument.
			// So "g" on its own ends here with the help text.
			if(args.length < 2){
				throw new IllegalArgumentException(help());
			}
			preProcess(args[1], flexible, match, extATT, center, oformat, from, to, cdid);
			return;
		}

		// Builds the comparison object from the options, then screens against a query when -q is
		// given, or builds the all-pairs matrix when it is not. -t is required.
		if (args[0].equalsIgnoreCase("s")) {
            PairwiseComparison pairwise = new PairwiseAlignment();
            String t = null; String q = null;
            String oformat = "mrv"; int conf =-1, from = -1, to = -1;
            boolean forceQueryRigid = false, writeQuery = false;
            AlignmentAccuracyMode acc = AlignmentAccuracyMode.NORMAL;
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-frq")) {
                    forceQueryRigid = true;
                }
                if (args[i].equalsIgnoreCase("-writeQuery")) {
                    writeQuery = true;
                }
                if(args[i].equalsIgnoreCase("-oformat")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }
                // -match replaces the default alignment with PairwiseSimilarity3D. The accuracy
                // mode is then not applied, because it is set only on a PairwiseAlignment.
                if(args[i].equalsIgnoreCase("-match")){
                    pairwise = new PairwiseSimilarity3D();
                }
                if(args[i].equalsIgnoreCase("-t")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    t = args[i];
                }
                if(args[i].equalsIgnoreCase("-q")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    q = args[i];
                }
                if(args[i].equalsIgnoreCase("-conf")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    conf = Integer.parseInt(args[i]);
                }
                if(args[i].equalsIgnoreCase("-from")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }
                if(args[i].equalsIgnoreCase("-to")){
                    i++;
                    if(args.length == i){
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }
                if(args[i].equalsIgnoreCase("-accurate")){
                    acc = AlignmentAccuracyMode.ACCURATE;
                }
                if(args[i].equalsIgnoreCase("-fast")){
                    acc = AlignmentAccuracyMode.FAST;
                }
            }

            // setting options
            if(pairwise instanceof PairwiseAlignment){
                ((PairwiseAlignment)pairwise).setMode(acc);
            }
            // Applied after the loop, so the order of -frq, -conf and -match on the command line
            // does not matter.
            pairwise.setQueryRigidForced(forceQueryRigid);
            // -1 means no -conf was given, and the comparison keeps its own count.
            if(conf != -1) {
                pairwise.setCount(conf);
            }
            if(t==null){
                throw new IllegalArgumentException(help());
            }
            // With a query file, run a screen. Without one, the target file is aligned against
            // itself pairwise.
            if(q!=null){ // scan for query
                screen(t, q, pairwise, oformat, from, to, writeQuery);
            } else { // matrix
                similarityMatrix(t, pairwise);
            }
			return;
        }

        // Needs exactly two files. The first is read with the flag true and the second with false,
        // which the help text describes as screen output for actives and for inactives.
        if (args[0].equalsIgnoreCase("e")) { // -graph
            if(args.length != 3){
                throw new IllegalArgumentException(help());
            }
            EnrichmentGraph m = new EnrichmentGraph();
            m.readFile(args[1], true);
            m.readFile(args[2], false);
            m.graph(0);
            m.writeGeneralInfo();
            return;
        }

        System.err.println(help());
    }

    /**
     * Builds the usage text. The same text is printed for a bare or unknown command and is the
     * message of each IllegalArgumentException for bad options.
     */
    private static String help(){
        String s = "3D Screen - (C) 2008-" + VersionInfo.getBuildYear() + " Beldetia Ltd.\n";
        s += "3D similarity comparison between pairs of molecules in batch mode.\n";
        s += "\nGENERAL INFO\n";
        s += "============\n";
        s += " Input structures need not to be in 3D. If other found 3D structure is generated automatically.\n";
        s += " Use only single fragment molecule for flexible align. Multifragment molecules are excluded.\n";
        s += " Both the query and the target can be treated rigid or conformationally flexible.\n";
        s += " The calculation results in a similarity score and an orientation and conformation of the best alignment.\n";
        s += " The similarity calculation requires an input data generation step at the first time for each molecule.\n";
        s += " \nTwo types of 3D similarity algorithms are available:\n";
        s += " #1 SHAPE: uses molecular shape Tanimoto. The shape itself is colored by different atomic types: ";
        s += "  extended atomtypes (ForceField types) or pharmacophore types.\n";
        s += " #2 MATCH: Systematic matching of atoms to align\n";
        s += " The generation step is faster for #1 but the similarity calculation itself is faster for #2.\n";
        s += " Suggestion to improve enrichment at the \"MATCH\" mode:\n Keep targets and query flexible during the preprocessing step. If you wish to freeze the input conformation of the query during the similarity calculation use the -frq switch. \n";
        s += "\nINPUT DATA GENERATION:\n=====================";
        s += " screen3d g [molecule file name] [-F] [-match] [-pharm] \n";
        s += " Generates two files: a binary file for later use a molecule file to view 3D structures\n";
        s+=" -F     : Optional. Treat molecule flexible if possible. Default is treat molecule rigid.\n";
        s+=" -match : Optional. Generate input data for #2 algorithm. From this data #1 can also be started\n";
        s+=" -pharm : Optional. Atom coloring by pharmacophoric properties. Default is extended atomtypes.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";

        s += "\nSCREEN:\n=======\n";
        s += " screen3d s -t [target molecules binary file] -q [query molecule binary file] [-a shape or match] [-c comment]\n";
        s+=" -match : Similarity algorithm to use. Optional. The default is shape. If -match exists systematic atomic pairing is used\n";
        s+=" -c comment : Optional. User comment of a single screen run.\n";
        s+=" -conf      : Optional. Number of initial conformers to generate for #1. (default is 2). Or numeber of conformers to remember for #2.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";
        s += "#1 specific options:\n";
        s += " -accurate  : Optional. Alignment accuracy default is normal.\n";
        s += " -fast      : Optional. Alignment accuracy default is normal. Use only accurate OR fast at the same time.\n";
        s += " -frq       : Optional. Force query molecule rigid.\n";
        s += " -writeQuery: Optional. Save query for each target structure into the output.\n";

        s+="\nPROCESSING SCREEN OUTPUT:\n=========================\n";
        s += " enrichment graph: screen3d e [text output of screen for actives] [text output of screen for inactives] \n";

        s+="\nALIGNMENT MATRIX:\n=================\n";
        s+="\nAll possible pairs of molecules in the file are aligned.\n";
        s += " screen3d s -t [molecules binary file] -a [shape or match]\n";

        s+="\nGENERAL UTILITIES:\n=================\n";
        s+="\nConcatenate binary screen input files.\n";
        s += " screen3d c -out [output molecules binary file] -lst [text file: single column file name list]\n";

        s+="\nEXAMPLES:\n==========\n";
        s+=" screen3d g ada_ligands.mol2 -F -match\n";
        s+=" screen3d g 1ndw_lig.mrv -match\n";
        s+=" screen3d s -t ada_ligandsF.ser -q 1ndw_lig.ser -match -oformat mol2 \n";
        s+=" screen3d e ada_ligandsF_screenOut.txt ada_decoysF_screenOut.txt\n";
        return s;
    }
}
