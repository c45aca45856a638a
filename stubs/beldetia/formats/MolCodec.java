/*
 * Part of the stand-in for the chemistry toolkit's import and export (not part of this
 * program): splits records and hands the parsing and writing of each format to CDK.
 */
package beldetia.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.struc.Molecule;

/**
 * Record splitting, parsing and writing by format name.
 */
final class MolCodec {

    private MolCodec() {
    }

    /** @return the canonical name of a format name or alias, "" for an unknown one */
    static String canonical(String format) {
        MFileFormat f = MFileFormatUtil.getFormat(format);
        return f == null ? "" : f.getName();
    }

    /**
     * Reads the text of the next record.
     *
     * @return the record, or null at the end of the input
     */
    static String readRecord(BufferedReader reader, String format) throws IOException {
        String fmt = canonical(format);
        String line;
        if (fmt.equals("sdf") || fmt.equals("mol")) {
            StringBuilder sb = new StringBuilder();
            boolean content = false;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("$$$$")) {
                    if (content) {
                        break;
                    }
                    continue;
                }
                content |= !line.trim().isEmpty();
                sb.append(line).append('\n');
            }
            return content ? sb.toString() : null;
        }
        if (fmt.equals("mrv")) {
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString().trim().isEmpty() ? null : sb.toString();
        }
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                return line.trim();
            }
        }
        return null;
    }

    /**
     * Parses one record.
     *
     * @throws MolFormatException if the record cannot be parsed
     */
    static Molecule parse(String record, String format) throws MolFormatException {
        String fmt = canonical(format);
        Molecule m;
        try {
            switch (fmt) {
                case "sdf":
                case "mol":
                    m = parseMolfile(record);
                    break;
                case "smarts": {
                    IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
                    String[] parts = record.split("\\s+", 2);
                    if (!Smarts.parse(c, parts[0])) {
                        throw new MolFormatException("Cannot parse SMARTS: " + Smarts.getLastErrorMesg());
                    }
                    m = new Molecule(c);
                    if (parts.length > 1) {
                        m.setName(parts[1]);
                    }
                    break;
                }
                case "smiles":
                    m = new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(record));
                    break;
                default:
                    throw new MolFormatException("Cannot read " + (fmt.isEmpty() ? format : fmt) + " format");
            }
        } catch (CDKException | IllegalArgumentException e) {
            throw new MolFormatException("Cannot parse " + fmt + " record: " + e.getMessage(), e);
        }
        m.setInputFormat(fmt);
        return m;
    }

    private static Molecule parseMolfile(String record) throws CDKException, MolFormatException {
        int end = record.indexOf("M  END");
        if (end < 0) {
            throw new MolFormatException("Missing M  END line in molfile");
        }
        int eol = record.indexOf('\n', end);
        String molblock = eol < 0 ? record : record.substring(0, eol + 1);
        IAtomContainer c;
        try {
            if (molblock.contains("V3000")) {
                c = new MDLV3000Reader(new StringReader(molblock)).read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            } else {
                c = new MDLV2000Reader(new StringReader(molblock), IChemObjectReader.Mode.RELAXED)
                        .read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            }
        } finally {
            // the readers hold no resources beyond the string
        }
        Molecule m = new Molecule(c);
        String title = molblock.substring(0, Math.max(0, molblock.indexOf('\n'))).trim();
        m.setName(title);
        if (eol >= 0) {
            readData(record.substring(eol + 1), m);
        }
        return m;
    }

    /** Reads the SD data items "> &lt;name&gt;" with their value lines. */
    private static void readData(String data, Molecule m) {
        String[] lines = data.split("\r?\n", -1);
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (!line.startsWith(">")) {
                continue;
            }
            int open = line.indexOf('<');
            int close = line.indexOf('>', open + 1);
            if (open < 0 || close < 0) {
                continue;
            }
            String key = line.substring(open + 1, close);
            StringBuilder value = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].isEmpty()) {
                if (value.length() > 0) {
                    value.append('\n');
                }
                value.append(lines[++i]);
            }
            m.setProperty(key, value.toString());
        }
    }

    /**
     * Writes a structure.
     *
     * @param format a format name, optionally with ":options"
     * @throws MolFormatException if the structure cannot be written in the format
     */
    static String write(Molecule m, String format) throws MolFormatException {
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(format);
        String fmt = canonical(fmtopts[0]);
        String opts = fmtopts[1] == null ? "" : fmtopts[1];
        IAtomContainer c = m.getContainer();
        try {
            switch (fmt) {
                case "mol":
                    return molblock(m);
                case "sdf": {
                    StringBuilder sb = new StringBuilder(molblock(m));
                    for (String key : m.properties().getKeys()) {
                        sb.append("> <").append(key).append(">\n").append(m.getProperty(key)).append("\n\n");
                    }
                    return sb.append("$$$$\n").toString();
                }
                case "smarts":
                    return isQuery(c) ? Smarts.generate(c) : smiles(c, 0);
                case "smiles": {
                    boolean unique = opts.contains("u");
                    String smiles = smiles(c, unique ? SmiFlavor.Unique : 0);
                    return m.getName().isEmpty() ? smiles : smiles + " " + m.getName();
                }
                default:
                    throw new MolFormatException("Cannot write " + format + " format");
            }
        } catch (CDKException | IOException | IllegalArgumentException e) {
            throw new MolFormatException("Cannot write " + fmt + " format: " + e.getMessage(), e);
        }
    }

    private static boolean isQuery(IAtomContainer c) {
        for (org.openscience.cdk.interfaces.IAtom a : c.atoms()) {
            if (a instanceof IQueryAtom) {
                return true;
            }
        }
        return false;
    }

    private static String smiles(IAtomContainer c, int flavor) throws CDKException {
        return new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols | flavor).create(c);
    }

    private static String molblock(Molecule m) throws CDKException, IOException {
        StringWriter sw = new StringWriter();
        IAtomContainer c = m.getContainer();
        c.setProperty(CDKConstants.TITLE, m.getName());
        try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
            w.write(c);
        }
        return sw.toString();
    }
}
