/*
 * Part of the stand-in for the chemistry toolkit's import and export (not part of this
 * program): splits records and hands the parsing and writing of each format to CDK; MRV, a small
 * CML-like XML document, is read and written here, and so is a POV-Ray scene (written only).
 */
package beldetia.formats;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.Mol2Reader;
import org.openscience.cdk.io.Mol2Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Record splitting, parsing and writing by format name.
 * <p>
 * MRV here is a CML-like document: {@code <cml>} holds one {@code <MDocument>} per structure, with
 * {@code <MChemicalStruct>} holding a {@code <molecule>} (title, {@code <propertyList>},
 * {@code <atomArray>}, {@code <bondArray>}) or a {@code <reaction>} with reactant, agent and
 * product lists of molecules. A query structure, which has no plain atoms, is kept as the SMARTS
 * in the {@code smarts} attribute of its molecule. The colours of atom and bond sets are the
 * {@code atomSetRGB} and {@code bondSetRGB} attributes of the document ({@code set:#RRGGBB}, comma
 * separated), the set of an atom or bond its {@code mrvSetSeq} attribute (none for set 0).
 */
final class MolCodec {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    /** The rest of a line of MRV after the element last read, by reader. */
    private static final Map<BufferedReader, String> MRV_LEFTOVER =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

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
        switch (fmt) {
            case "sdf":
            case "mol":
            case "rxn": {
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
            case "rdf":
                return readUntilNextStart(reader, "$RFMT", "$MFMT");
            case "mol2":
                return readUntilNextStart(reader, "@<TRIPOS>MOLECULE");
            case "mrv":
                return readMrvRecord(reader);
            default:
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        return line.trim();
                    }
                }
                return null;
        }
    }

    /**
     * Reads a record that begins with a line starting with one of the markers and ends before the
     * next such line; lines before the first marker (a file header) are skipped.
     */
    private static String readUntilNextStart(BufferedReader reader, String... markers) throws IOException {
        StringBuilder sb = null;
        String line;
        while (true) {
            reader.mark(1 << 16);
            line = reader.readLine();
            if (line == null) {
                break;
            }
            boolean start = false;
            for (String m : markers) {
                start |= line.startsWith(m);
            }
            if (start && sb != null) {
                reader.reset();
                break;
            }
            if (start) {
                sb = new StringBuilder();
            }
            if (sb != null) {
                sb.append(line).append('\n');
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Reads one {@code <MDocument>} element; a document without such elements is one record.
     * What follows the element on its last line is kept for the next record.
     */
    private static String readMrvRecord(BufferedReader reader) throws IOException {
        StringBuilder all = new StringBuilder();
        StringBuilder doc = null;
        String line = MRV_LEFTOVER.remove(reader);
        if (line == null) {
            line = reader.readLine();
        }
        for (; line != null; line = reader.readLine()) {
            all.append(line).append('\n');
            if (doc == null && line.contains("<MDocument")) {
                doc = new StringBuilder();
                line = line.substring(line.indexOf("<MDocument"));
            }
            if (doc != null) {
                int end = line.indexOf("</MDocument>") + "</MDocument>".length();
                if (end >= "</MDocument>".length()) {
                    if (line.indexOf("<MDocument", end) >= 0) {
                        MRV_LEFTOVER.put(reader, line.substring(end));
                    }
                    return doc.append(line, 0, end).append('\n').toString();
                }
                doc.append(line).append('\n');
            }
        }
        String text = all.toString();
        return doc == null && text.contains("<molecule") ? text : null;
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
                case "rxn":
                    m = parseRxn(record);
                    break;
                case "rdf":
                    m = parseRdfRecord(record);
                    break;
                case "smarts": {
                    IAtomContainer c = new QueryAtomContainer(BUILDER);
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
                case "smiles": {
                    SmilesParser sp = new SmilesParser(BUILDER);
                    String smiles = record.split("\\s+", 2)[0];
                    m = smiles.indexOf('>') >= 0 ? new RxnMolecule(sp.parseReactionSmiles(record))
                            : new Molecule(sp.parseSmiles(record));
                    break;
                }
                case "mol2":
                    m = new Molecule(new Mol2Reader(new StringReader(record)).read(BUILDER.newAtomContainer()));
                    break;
                case "inchi":
                    m = parseInchi(record);
                    break;
                case "mrv":
                    m = parseMrv(record);
                    break;
                // Formats with no case here, pdb and xyz among them, fail with MolFormatException
                // in this stub, although the toolkit's importer reads PDB and XYZ files.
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
        Molecule m = new Molecule(readMolblock(molblock));
        String title = molblock.substring(0, Math.max(0, molblock.indexOf('\n'))).trim();
        m.setName(title);
        if (eol >= 0) {
            readData(record.substring(eol + 1), m);
        }
        return m;
    }

    private static IAtomContainer readMolblock(String molblock) throws CDKException {
        IAtomContainer c = molblock.contains("V3000")
                ? new MDLV3000Reader(new StringReader(molblock)).read(BUILDER.newAtomContainer())
                : new MDLV2000Reader(new StringReader(molblock), IChemObjectReader.Mode.RELAXED)
                        .read(BUILDER.newAtomContainer());
        // a query molfile (query bonds, atom lists) is a query throughout: a plain atom stands for its
        // element, aromatic or not, a plain bond for its order, or for an aromatic bond
        if (Molecule.isQuery(c)) {
            return QueryAtomContainer.create(c, Expr.Type.ELEMENT, Expr.Type.FORMAL_CHARGE,
                    Expr.Type.ISOTOPE, Expr.Type.SINGLE_OR_AROMATIC);
        }
        // the readers leave the hydrogens of the atoms on aromatic (type 4) bonds unset
        List<IAtom> unknownH = new ArrayList<>();
        for (IAtom a : c.atoms()) {
            if (a.getImplicitHydrogenCount() == null) {
                unknownH.add(a);
            }
        }
        return completeHydrogens(c, unknownH);
    }

    /**
     * Gives the atoms of unknown hydrogen count the hydrogens of their atom type, then the aromatic
     * bonds of unset order the orders of a Kekule form.
     *
     * @throws CDKException if the aromatic bonds have no Kekule form
     */
    private static IAtomContainer completeHydrogens(IAtomContainer c, List<IAtom> unknownH) throws CDKException {
        if (!unknownH.isEmpty()) {
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(c);
            CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(BUILDER);
            for (IAtom a : unknownH) {
                try {
                    adder.addImplicitHydrogens(c, a);
                } catch (CDKException ex) {
                    a.setImplicitHydrogenCount(0);
                }
            }
        }
        for (IBond b : c.bonds()) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                org.openscience.cdk.aromaticity.Kekulization.kekulize(c);
                break;
            }
        }
        return c;
    }

    private static Molecule parseRxn(String record) throws CDKException {
        IReaction r = record.contains("V3000")
                ? new MDLRXNV3000Reader(new StringReader(record)).read(BUILDER.newReaction())
                : new MDLRXNV2000Reader(new StringReader(record), IChemObjectReader.Mode.RELAXED).read(BUILDER.newReaction());
        RxnMolecule m = new RxnMolecule(r);
        String[] lines = record.split("\r?\n", 3);
        m.setName(lines.length > 1 ? lines[1].trim() : "");
        return m;
    }

    /** Parses "$RFMT" + rxn or "$MFMT" + molfile, followed by "$DTYPE"/"$DATUM" data. */
    private static Molecule parseRdfRecord(String record) throws CDKException, MolFormatException {
        int data = record.indexOf("\n$DTYPE");
        String body = record.substring(record.indexOf('\n') + 1, data < 0 ? record.length() : data + 1);
        Molecule m = record.startsWith("$RFMT") ? parseRxn(body) : parseMolfile(body);
        if (data >= 0) {
            String key = null;
            StringBuilder value = null;
            for (String line : record.substring(data + 1).split("\r?\n")) {
                if (line.startsWith("$DTYPE")) {
                    if (key != null) {
                        m.setProperty(key, value.toString());
                    }
                    key = line.substring(6).trim();
                    value = null;
                } else if (line.startsWith("$DATUM") && key != null) {
                    value = new StringBuilder(line.substring(6).trim());
                } else if (value != null) {
                    value.append('\n').append(line);
                }
            }
            if (key != null && value != null) {
                m.setProperty(key, value.toString());
            }
        }
        return m;
    }

    private static Molecule parseInchi(String record) throws CDKException, MolFormatException {
        String[] parts = record.split("\\s+", 2);
        try {
            InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(parts[0], BUILDER);
            if (its.getStatus() == io.github.dan2097.jnainchi.InchiStatus.ERROR) {
                throw new MolFormatException("Cannot parse InChI: " + its.getMessage());
            }
            Molecule m = new Molecule(its.getAtomContainer());
            if (parts.length > 1) {
                m.setName(parts[1]);
            }
            return m;
        } catch (LinkageError e) {
            throw new MolFormatException("The InChI library does not load: " + e.getMessage(), new IOException(e));
        }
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
     * @return what a file of the format holds before its first record ("" for most formats)
     */
    static String header(String format, String encoding) {
        switch (canonical(MFileFormatUtil.splitFormatAndOptions(format)[0])) {
            case "mrv":
                return "<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"?>\n<cml>\n";
            case "rdf":
                return "$RDFILE 1\n$DATM    " + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ROOT).format(new Date()) + "\n";
            case "pov":
                return "camera { location <0, 0, -25> look_at <0, 0, 0> }\nlight_source { <0, 0, -25> color rgb 1 }\n";
            default:
                return "";
        }
    }

    /** @return what a file of the format holds after its last record ("" for most formats) */
    static String footer(String format) {
        return canonical(MFileFormatUtil.splitFormatAndOptions(format)[0]).equals("mrv") ? "</cml>\n" : "";
    }

    /** @return true for the formats that hold one record a line */
    static boolean isLineFormat(String format) {
        String fmt = canonical(MFileFormatUtil.splitFormatAndOptions(format)[0]);
        return fmt.equals("smiles") || fmt.equals("smarts") || fmt.equals("inchi");
    }

    /** @return true for the formats that carry coordinates */
    static boolean hasCoordinates(String format) {
        return !isLineFormat(format);
    }

    /**
     * Writes one structure as a whole document of the format.
     *
     * @param format a format name, optionally with ":options"
     * @throws MolFormatException if the structure cannot be written in the format
     */
    static String write(Molecule m, String format) throws MolFormatException {
        return header(format, null) + writeRecord(m, format) + footer(format);
    }

    /**
     * Writes one structure as a record of a file of the format, without the file's header and
     * footer, and without the line end of line formats.
     *
     * @param format a format name, optionally with ":options"
     * @throws MolFormatException if the structure cannot be written in the format
     */
    static String writeRecord(Molecule m, String format) throws MolFormatException {
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(format);
        String name = fmtopts[0].toLowerCase(Locale.ROOT);
        String fmt = canonical(name);
        String opts = fmtopts[1] == null ? "" : fmtopts[1];
        boolean cx = name.startsWith("cx");
        IAtomContainer c = m.getContainer();
        try {
            if ((fmt.equals("mol") || fmt.equals("sdf")) && opts.startsWith("b")) {
                m = scaled(m, Double.parseDouble(opts.substring(1)));
            }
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
                case "rxn":
                    return rxnblock(reaction(m));
                case "rdf": {
                    StringBuilder sb = new StringBuilder();
                    if (m.isReaction()) {
                        sb.append("$RFMT\n").append(rxnblock(reaction(m)));
                    } else {
                        sb.append("$MFMT\n").append(molblock(m));
                    }
                    for (String key : m.properties().getKeys()) {
                        sb.append("$DTYPE ").append(key).append("\n$DATUM ").append(m.getProperty(key)).append('\n');
                    }
                    return sb.toString();
                }
                case "smarts":
                    if (Molecule.isQuery(c)) {
                        return Smarts.generate(c);
                    }
                    return withName(smiles(m, cx ? SmiFlavor.CxSmiles : 0), m, false);
                case "smiles": {
                    if (opts.startsWith("T")) {
                        // "T<tag1>:<tag2>...": the SMILES, then the tags' values, tab-separated
                        StringBuilder sb = new StringBuilder(smiles(m, cx ? SmiFlavor.CxSmiles : 0));
                        for (String tag : opts.substring(1).split(":")) {
                            Object value = m.getProperty(tag);
                            sb.append('\t').append(value == null ? "" : value);
                        }
                        return sb.toString();
                    }
                    if (Molecule.isQuery(c)) {
                        // a query structure (read as SMARTS) is written as its SMARTS
                        return withName(Smarts.generate(c), m, true);
                    }
                    if (opts.contains("0")) {
                        // no stereo
                        m = m.clone();
                        m.getContainer().setStereoElements(new ArrayList<>());
                    }
                    // The "u" option gives CDK's canonical SMILES here, so a unique SMILES need
                    // not be the same string that the toolkit writes for that option.
                    int flavor = (opts.contains("u") ? SmiFlavor.Unique : 0) | (cx ? SmiFlavor.CxSmiles : 0);
                    return withName(smiles(m, flavor), m, true);
                }
                case "mol2": {
                    StringWriter sw = new StringWriter();
                    IAtomContainer copy = c.clone();
                    copy.setTitle(m.getName().isEmpty() ? "CDKMolecule" : m.getName());
                    try (Mol2Writer w = new Mol2Writer(sw)) {
                        w.write(copy);
                    }
                    return sw.toString();
                }
                case "inchi":
                    return inchi(c);
                case "mrv":
                    return opts.contains("A") ? toArrays(mrvDocument(m)) : mrvDocument(m);
                case "pdb":
                case "xyz": {
                    StringWriter sw = new StringWriter();
                    try (org.openscience.cdk.io.IChemObjectWriter w = fmt.equals("pdb")
                            ? new org.openscience.cdk.io.PDBWriter(sw) : new org.openscience.cdk.io.XYZWriter(sw)) {
                        w.write(in3d(c, m.getName()));
                    }
                    return sw.toString();
                }
                case "pov":
                    return pov(in3d(c, m.getName()));
                default:
                    throw new MolFormatException("Cannot write " + format + " format");
            }
        } catch (CDKException | IOException | CloneNotSupportedException | IllegalArgumentException e) {
            throw new MolFormatException("Cannot write " + fmt + " format: " + e.getMessage(), e);
        }
    }

    private static String withName(String smiles, Molecule m, boolean named) {
        return !named || m.getName().isEmpty() ? smiles : smiles + " " + m.getName();
    }

    private static IReaction reaction(Molecule m) throws MolFormatException {
        if (!(m instanceof RxnMolecule)) {
            throw new MolFormatException("Not a reaction");
        }
        return ((RxnMolecule) m).getReaction();
    }

    private static String smiles(Molecule m, int flavor) throws CDKException {
        SmilesGenerator gen = new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols | flavor);
        return m instanceof RxnMolecule ? gen.create(((RxnMolecule) m).getReaction()) : gen.create(m.getContainer());
    }

    private static String molblock(Molecule m) throws CDKException, IOException {
        StringWriter sw = new StringWriter();
        IAtomContainer c = m.getContainer();
        if (Molecule.isQuery(c)) {
            // CDK writes a query's bond expressions as query bond types and an OR of elements as an
            // atom list, from query atoms and bonds of its own; each atom carries what its expression
            // names of element, charge and mass number, "A" (any atom) where it names no element
            c = new QueryAtomContainer(BUILDER);
            Smarts.parse(c, Smarts.generate(m.getContainer()));
            for (IAtom a : c.atoms()) {
                a.setSymbol("A");
                describe(a, ((QueryAtom) a).getExpression());
            }
            for (IBond b : c.bonds()) {
                // a double or aromatic bond, read from SMARTS as an OR, is its own query bond type (7)
                Expr e = ((QueryBond) b).getExpression();
                if (e.equals(new Expr(Expr.Type.ALIPHATIC_ORDER, 2).or(new Expr(Expr.Type.IS_AROMATIC)))) {
                    e.setPrimitive(Expr.Type.DOUBLE_OR_AROMATIC);
                } else if (e.type() == Expr.Type.SINGLE_OR_AROMATIC) {
                    // an unwritten SMARTS bond: aromatic between aromatic atoms, single at an aliphatic one
                    Boolean begin = isAromatic(((QueryAtom) b.getBegin()).getExpression());
                    Boolean end = isAromatic(((QueryAtom) b.getEnd()).getExpression());
                    if (Boolean.FALSE.equals(begin) || Boolean.FALSE.equals(end)) {
                        e.setPrimitive(Expr.Type.ALIPHATIC_ORDER, 1);
                    } else if (Boolean.TRUE.equals(begin) && Boolean.TRUE.equals(end)) {
                        e.setPrimitive(Expr.Type.IS_AROMATIC);
                    }
                }
            }
        }
        c.setProperty(CDKConstants.TITLE, m.getName());
        // Every molfile and SDfile record is written in V2000 form here. A structure that V2000
        // cannot hold fails with MolFormatException, whereas the toolkit's molfile export switches
        // to V3000 for such a structure.
        try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
            w.write(c);
        }
        return sw.toString();
    }

    /** Gives a query atom the element, charge and mass number that its expression names. */
    private static void describe(IAtom a, Expr e) {
        switch (e.type()) {
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                a.setSymbol(Elements.ofNumber(e.value()).symbol());
                break;
            case FORMAL_CHARGE:
                a.setFormalCharge(e.value());
                break;
            case ISOTOPE:
                a.setMassNumber(e.value());
                break;
            case AND:
                describe(a, e.left());
                describe(a, e.right());
                break;
            default:
        }
    }

    /** @return true for an aromatic query atom, false for an aliphatic one, null where its expression says neither */
    private static Boolean isAromatic(Expr e) {
        switch (e.type()) {
            case AROMATIC_ELEMENT:
            case IS_AROMATIC:
                return true;
            case ALIPHATIC_ELEMENT:
            case IS_ALIPHATIC:
                return false;
            case AND:
                return isAromatic(e.left()) != null ? isAromatic(e.left()) : isAromatic(e.right());
            default:
                return null;
        }
    }

    private static String rxnblock(IReaction r) throws CDKException, IOException {
        StringWriter sw = new StringWriter();
        try (MDLRXNWriter w = new MDLRXNWriter(sw)) {
            w.write(r);
        }
        return sw.toString();
    }

    private static String inchi(IAtomContainer c) throws CDKException, MolFormatException {
        try {
            InChIGenerator gen = InChIGeneratorFactory.getInstance().getInChIGenerator(c);
            if (gen.getStatus() == io.github.dan2097.jnainchi.InchiStatus.ERROR) {
                throw new MolFormatException("Cannot generate InChI: " + gen.getMessage());
            }
            return gen.getInchi();
        } catch (LinkageError e) {
            throw new MolFormatException("The InChI library does not load: " + e.getMessage(), new IOException(e));
        }
    }

    /**
     * @return a copy of the structure scaled so that its mean C-C bond, or its mean bond where it
     *         has no C-C bond, is the length long
     */
    private static Molecule scaled(Molecule m, double length) throws CloneNotSupportedException {
        Molecule copy = m.clone();
        double cc = 0;
        double all = 0;
        int ncc = 0;
        for (IBond b : in3d(m.getContainer(), "").bonds()) {
            double d = b.getBegin().getPoint3d().distance(b.getEnd().getPoint3d());
            all += d;
            if ("C".equals(b.getBegin().getSymbol()) && "C".equals(b.getEnd().getSymbol())) {
                cc += d;
                ++ncc;
            }
        }
        double f = length / (ncc > 0 ? cc / ncc : all / m.getContainer().getBondCount());
        for (IAtom a : copy.getContainer().atoms()) {
            if (a.getPoint2d() != null && Double.isFinite(f)) {
                a.getPoint2d().scale(f);
            }
            if (a.getPoint3d() != null && Double.isFinite(f)) {
                a.getPoint3d().scale(f);
            }
        }
        return copy;
    }

    /**
     * @return a copy of the structure with the title, its atoms without 3D points put at their 2D
     *         points (or the origin) with z 0, as in a molfile
     */
    private static IAtomContainer in3d(IAtomContainer c, String title) throws CloneNotSupportedException {
        IAtomContainer copy = c.clone();
        for (IAtom a : copy.atoms()) {
            if (a.getPoint3d() == null) {
                Point2d p = a.getPoint2d() == null ? new Point2d() : a.getPoint2d();
                a.setPoint3d(new Point3d(p.x, p.y, 0));
            }
        }
        copy.setTitle(title);
        return copy;
    }

    /** @return the POV-Ray objects of a structure: a sphere per atom, a cylinder per bond */
    private static String pov(IAtomContainer c) {
        StringBuilder sb = new StringBuilder("// ").append(c.getTitle()).append('\n');
        org.openscience.cdk.renderer.color.JmolColors colors = new org.openscience.cdk.renderer.color.JmolColors();
        for (IAtom a : c.atoms()) {
            java.awt.Color rgb = colors.getAtomColor(a);
            sb.append(String.format(Locale.ROOT, "sphere { %s, 0.4 pigment { color rgb <%.3f, %.3f, %.3f> } }\n",
                    povVector(a), rgb.getRed() / 255.0, rgb.getGreen() / 255.0, rgb.getBlue() / 255.0));
        }
        for (IBond b : c.bonds()) {
            sb.append("cylinder { ").append(povVector(b.getBegin())).append(", ").append(povVector(b.getEnd()))
                    .append(", 0.15 pigment { color rgb <0.7, 0.7, 0.7> } }\n");
        }
        return sb.toString();
    }

    private static String povVector(IAtom a) {
        Point3d p = a.getPoint3d();
        return String.format(Locale.ROOT, "<%.4f, %.4f, %.4f>", p.x, p.y, p.z);
    }

    /**
     * Writes the atoms and bonds of MRV elements as attribute lists of their {@code <atomArray>}
     * and {@code <bondArray>}: {@code atomID}, {@code bondID}, {@code atomRef1} and
     * {@code atomRef2} lists for the ids and bond ends, a list of each other attribute ("0" where
     * an atom or bond has none).
     */
    private static String toArrays(String mrv) {
        java.util.regex.Matcher array = java.util.regex.Pattern.compile("<(atom|bond)Array>\n((?:<\\1 [^>]*/>\n)*)</\\1Array>")
                .matcher(mrv);
        StringBuffer sb = new StringBuffer();
        while (array.find()) {
            String tag = array.group(1);
            List<Map<String, String>> elements = new ArrayList<>();
            java.util.Set<String> keys = new java.util.LinkedHashSet<>();
            java.util.regex.Matcher attr = java.util.regex.Pattern.compile("(<)|(\\w+)=\"([^\"]*)\"").matcher(array.group(2));
            while (attr.find()) {
                if (attr.group(1) != null) {
                    elements.add(new java.util.LinkedHashMap<>());
                } else if (attr.group(2).equals("atomRefs2")) {
                    elements.get(elements.size() - 1).put("atomRef1", attr.group(3).split(" ")[0]);
                    elements.get(elements.size() - 1).put("atomRef2", attr.group(3).split(" ")[1]);
                } else {
                    elements.get(elements.size() - 1).put(attr.group(2).equals("id") ? tag + "ID" : attr.group(2), attr.group(3));
                }
                keys.addAll(elements.get(elements.size() - 1).keySet());
            }
            StringBuilder lists = new StringBuilder("<" + tag + "Array");
            for (String key : keys) {
                lists.append(' ').append(key).append("=\"").append(elements.stream().map(e -> e.getOrDefault(key, "0"))
                        .collect(java.util.stream.Collectors.joining(" "))).append('"');
            }
            array.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(lists.append("/>").toString()));
        }
        return array.appendTail(sb).toString();
    }

    /**
     * Turns the attribute lists of {@code <atomArray>} and {@code <bondArray>} elements (see
     * {@link #toArrays}) into {@code <atom>} and {@code <bond>} elements; a "0" isotope is none.
     */
    private static void expandArrays(Element root) {
        for (String tag : new String[] {"atom", "bond"}) {
            NodeList arrays = root.getElementsByTagName(tag + "Array");
            for (int i = 0; i < arrays.getLength(); ++i) {
                Element array = (Element) arrays.item(i);
                org.w3c.dom.NamedNodeMap attrs = array.getAttributes();
                String[] ids = array.getAttribute(tag + "ID").trim().split("\\s+");
                for (int j = 0; j < ids.length && !ids[0].isEmpty(); ++j) {
                    Element e = root.getOwnerDocument().createElement(tag);
                    for (int k = 0; k < attrs.getLength(); ++k) {
                        String key = attrs.item(k).getNodeName();
                        String value = attrs.item(k).getNodeValue().trim().split("\\s+")[j];
                        if (key.equals("atomRef1")) {
                            value += " " + array.getAttribute("atomRef2").trim().split("\\s+")[j];
                        }
                        if (!key.equals("atomRef2") && !(key.equals("isotope") && value.equals("0"))) {
                            e.setAttribute(key.equals(tag + "ID") ? "id" : key.equals("atomRef1") ? "atomRefs2" : key, value);
                        }
                    }
                    array.appendChild(e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- MRV

    /**
     * @return the {@code <MDocument>} element of a structure, on lines of its own
     */
    private static String mrvDocument(Molecule m) throws CDKException {
        MDocument doc = new MDocument(m);
        StringBuilder sb = new StringBuilder("<MDocument");
        appendSetColors(sb, "atomSetRGB", doc.getAtomSetRGBs());
        appendSetColors(sb, "bondSetRGB", doc.getBondSetRGBs());
        sb.append(">\n<MChemicalStruct>\n");
        if (m instanceof RxnMolecule) {
            IReaction r = ((RxnMolecule) m).getReaction();
            sb.append("<reaction").append(titleAttr(m.getName())).append(">\n");
            appendProperties(sb, m);
            appendMoleculeList(sb, "reactantList", r.getReactants());
            appendMoleculeList(sb, "agentList", r.getAgents());
            appendMoleculeList(sb, "productList", r.getProducts());
            sb.append("</reaction>\n");
        } else {
            appendMolecule(sb, m.getContainer(), m.getName(), m, "m1");
        }
        return appendObjects(sb, doc.getObjects()).append("</MDocument>\n").toString();
    }

    /**
     * Appends the structures drawn beside the molecule as molecules of their own, closes the
     * {@code <MChemicalStruct>} and appends the rectangles and text boxes as {@code <MRectangle>} and
     * {@code <MTextBox>} (text in its {@code <Field name="text">}), each with its four corners as
     * {@code <MPoint>}s. The reader skips them: it reads the first molecule.
     */
    private static StringBuilder appendObjects(StringBuilder sb, List<Object> objects) throws CDKException {
        int id = 1;
        for (Object o : objects) {
            if (o instanceof Molecule) {
                appendMolecule(sb, ((Molecule) o).getContainer(), ((Molecule) o).getName(), (Molecule) o, "m" + ++id);
            }
        }
        sb.append("</MChemicalStruct>\n");
        for (Object o : objects) {
            if (o instanceof MDocument.Rectangle) {
                MDocument.Rectangle r = (MDocument.Rectangle) o;
                String tag = r.text == null ? "MRectangle" : "MTextBox";
                sb.append('<').append(tag).append(" id=\"o").append(++id).append("\">\n");
                if (r.text != null) {
                    sb.append("<Field name=\"text\">").append(xml(r.text)).append("</Field>\n");
                }
                for (double[] p : new double[][] {{r.x1, r.y1}, {r.x2, r.y1}, {r.x2, r.y2}, {r.x1, r.y2}}) {
                    sb.append("<MPoint x=\"").append(p[0]).append("\" y=\"").append(p[1]).append("\"/>\n");
                }
                sb.append("</").append(tag).append(">\n");
            }
        }
        return sb;
    }

    private static void appendSetColors(StringBuilder sb, String attribute, Map<Integer, Integer> colors) {
        String separator = " " + attribute + "=\"";
        for (Map.Entry<Integer, Integer> e : colors.entrySet()) {
            sb.append(separator).append(e.getKey()).append(String.format(":#%06X", e.getValue() & 0xFFFFFF));
            separator = ",";
        }
        if (!colors.isEmpty()) {
            sb.append('"');
        }
    }

    private static void appendMoleculeList(StringBuilder sb, String tag, IAtomContainerSet set) throws CDKException {
        if (set.getAtomContainerCount() == 0) {
            return;
        }
        sb.append('<').append(tag).append(">\n");
        int i = 0;
        for (IAtomContainer c : set.atomContainers()) {
            appendMolecule(sb, c, "", null, tag.substring(0, 1) + (++i));
        }
        sb.append("</").append(tag).append(">\n");
    }

    private static String titleAttr(String name) {
        return name == null || name.isEmpty() ? "" : " title=\"" + xml(name) + "\"";
    }

    private static void appendProperties(StringBuilder sb, Molecule m) {
        String[] keys = m.properties().getKeys();
        if (keys.length == 0) {
            return;
        }
        sb.append("<propertyList>\n");
        for (String key : keys) {
            sb.append("<property dictRef=\"").append(xml(key)).append("\" title=\"").append(xml(key))
                    .append("\"><scalar>").append(xml(m.getProperty(key))).append("</scalar></property>\n");
        }
        sb.append("</propertyList>\n");
    }

    private static void appendMolecule(StringBuilder sb, IAtomContainer c, String name, Molecule props, String id)
            throws CDKException {
        sb.append("<molecule molID=\"").append(id).append('"').append(titleAttr(name));
        if (Molecule.isQuery(c)) {
            sb.append(" smarts=\"").append(xml(Smarts.generate(c))).append("\">\n");
            if (props != null) {
                appendProperties(sb, props);
            }
            sb.append("</molecule>\n");
            return;
        }
        sb.append(">\n");
        if (props != null) {
            appendProperties(sb, props);
        }
        boolean threeD = c.getAtomCount() > 0;
        boolean twoD = c.getAtomCount() > 0;
        for (IAtom a : c.atoms()) {
            threeD &= a.getPoint3d() != null;
            twoD &= a.getPoint2d() != null;
        }
        if (twoD && !threeD && c.stereoElements().iterator().hasNext()) {
            new StructureDiagramGenerator().generateWedges(c);
        }
        sb.append("<atomArray>\n");
        for (int i = 0; i < c.getAtomCount(); ++i) {
            IAtom a = c.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(xml(a.getSymbol())).append('"');
            if (a.getFormalCharge() != null && a.getFormalCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getFormalCharge()).append('"');
            }
            if (a.getMassNumber() != null && a.getMassNumber() != 0) {
                sb.append(" isotope=\"").append(a.getMassNumber()).append('"');
            }
            if (a.getImplicitHydrogenCount() != null) {
                int h = a.getImplicitHydrogenCount();
                for (IAtom nb : c.getConnectedAtomsList(a)) {
                    h += nb.getAtomicNumber() != null && nb.getAtomicNumber() == 1 ? 1 : 0;
                }
                sb.append(" hydrogenCount=\"").append(h).append('"');
            }
            if (threeD) {
                Point3d p = a.getPoint3d();
                sb.append(" x3=\"").append(p.x).append("\" y3=\"").append(p.y).append("\" z3=\"").append(p.z).append('"');
            } else if (twoD) {
                Point2d p = a.getPoint2d();
                sb.append(" x2=\"").append(p.x).append("\" y2=\"").append(p.y).append('"');
            }
            appendSetSeq(sb, props == null ? 0 : props.getAtom(i).getSetSeq());
            endWithStereo(sb, c, a, "atom", twoD || threeD);
        }
        sb.append("</atomArray>\n");
        if (c.getBondCount() > 0) {
            sb.append("<bondArray>\n");
            for (int i = 0; i < c.getBondCount(); ++i) {
                IBond b = c.getBond(i);
                String order = b.isAromatic() ? "A"
                        : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? "1" : Integer.toString(b.getOrder().numeric());
                sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(c.indexOf(b.getBegin()) + 1)
                        .append(" a").append(c.indexOf(b.getEnd()) + 1).append("\" order=\"").append(order).append('"');
                appendSetSeq(sb, props == null ? 0 : props.getBond(i).getSetSeq());
                endWithStereo(sb, c, b, "bond", twoD || threeD);
            }
            sb.append("</bondArray>\n");
        }
        sb.append("</molecule>\n");
    }

    /**
     * Ends an atom or bond element with its stereo as CML carries it: a wedge bond as {@code bondStereo}
     * W or H, and, in a structure without coordinates, a stereo centre as {@code atomParity} and a
     * double bond as {@code bondStereo} C or T, both over {@code atomRefs4}.
     */
    private static void endWithStereo(StringBuilder sb, IAtomContainer c, IChemObject o, String tag,
            boolean coordinates) {
        IBond.Stereo wedge = o instanceof IBond && coordinates ? ((IBond) o).getStereo() : null;
        String stereo = wedge == IBond.Stereo.UP ? "<bondStereo>W</bondStereo>\n"
                : wedge == IBond.Stereo.DOWN ? "<bondStereo>H</bondStereo>\n" : "";
        for (IStereoElement se : c.stereoElements()) {
            if (coordinates || se.getFocus() != o) {
                continue;
            }
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                stereo = "<atomParity" + atomRefs4(c, tc.getLigands()) + ">"
                        + (tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE ? "1" : "-1") + "</atomParity>\n";
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond[] nb = db.getBonds();
                IBond b = db.getStereoBond();
                IAtom begin = nb[0].contains(b.getBegin()) ? b.getBegin() : b.getEnd();
                IAtom end = b.getOther(begin);
                stereo = "<bondStereo" + atomRefs4(c, nb[0].getOther(begin), begin, end, nb[1].getOther(end)) + ">"
                        + (db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? "C" : "T")
                        + "</bondStereo>\n";
            }
        }
        sb.append(stereo.isEmpty() ? "/>\n" : ">\n" + stereo + "</" + tag + ">\n");
    }

    private static String atomRefs4(IAtomContainer c, IAtom... atoms) {
        StringBuilder sb = new StringBuilder();
        for (IAtom a : atoms) {
            sb.append(" a").append(c.indexOf(a) + 1);
        }
        return " atomRefs4=\"" + sb.substring(1) + '"';
    }

    private static void appendSetSeq(StringBuilder sb, int setSeq) {
        if (setSeq != 0) {
            sb.append(" mrvSetSeq=\"").append(setSeq).append('"');
        }
    }

    private static String xml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static Molecule parseMrv(String record) throws CDKException, MolFormatException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(record.getBytes(StandardCharsets.UTF_8)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new MolFormatException("Cannot parse MRV: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        expandArrays(root);
        Element reaction = first(root, "reaction");
        Molecule m;
        Element propsOf;
        if (reaction != null) {
            IReaction r = BUILDER.newReaction();
            for (Element mol : children(first(reaction, "reactantList"), "molecule")) {
                r.addReactant(readMolecule(mol));
            }
            for (Element mol : children(first(reaction, "agentList"), "molecule")) {
                r.addAgent(readMolecule(mol));
            }
            for (Element mol : children(first(reaction, "productList"), "molecule")) {
                r.addProduct(readMolecule(mol));
            }
            m = new RxnMolecule(r);
            m.setName(reaction.getAttribute("title"));
            propsOf = reaction;
        } else {
            Element mol = first(root, "molecule");
            if (mol == null) {
                throw new MolFormatException("No molecule in the MRV document");
            }
            m = new Molecule(readMolecule(mol));
            m.setName(mol.getAttribute("title"));
            propsOf = mol;
        }
        for (Element list : children(propsOf, "propertyList")) {
            for (Element p : children(list, "property")) {
                Element scalar = first(p, "scalar");
                String key = p.getAttribute("title").isEmpty() ? p.getAttribute("dictRef") : p.getAttribute("title");
                m.setProperty(key, scalar == null ? "" : scalar.getTextContent());
            }
        }
        return m;
    }

    private static IAtomContainer readMolecule(Element mol) throws CDKException, MolFormatException {
        IAtomContainer c = BUILDER.newAtomContainer();
        if (!mol.getAttribute("smarts").isEmpty()) {
            if (!Smarts.parse(c, mol.getAttribute("smarts"))) {
                throw new MolFormatException("Cannot parse SMARTS: " + Smarts.getLastErrorMesg());
            }
            return c;
        }
        Map<String, IAtom> byId = new HashMap<>();
        List<IAtom> unknownH = new ArrayList<>();
        Map<IAtom, Integer> totalH = new HashMap<>();
        for (Element e : children(first(mol, "atomArray"), "atom")) {
            String symbol = e.getAttribute("elementType");
            IAtom a = BUILDER.newAtom();
            a.setSymbol(symbol);
            org.openscience.cdk.config.Elements el = org.openscience.cdk.config.Elements.ofString(symbol);
            a.setAtomicNumber(el == org.openscience.cdk.config.Elements.Unknown ? 0 : el.number());
            if (a.getAtomicNumber() == 0) {
                a = BUILDER.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, symbol);
            }
            a.setFormalCharge(intAttr(e, "formalCharge", 0));
            if (!e.getAttribute("isotope").isEmpty()) {
                a.setMassNumber(intAttr(e, "isotope", 0));
            }
            if (!e.getAttribute("x3").isEmpty()) {
                a.setPoint3d(new Point3d(dblAttr(e, "x3"), dblAttr(e, "y3"), dblAttr(e, "z3")));
            } else if (!e.getAttribute("x2").isEmpty()) {
                a.setPoint2d(new Point2d(dblAttr(e, "x2"), dblAttr(e, "y2")));
            }
            if (e.getAttribute("hydrogenCount").isEmpty()) {
                unknownH.add(a);
            } else {
                totalH.put(a, intAttr(e, "hydrogenCount", 0));
            }
            c.addAtom(a);
            byId.put(e.getAttribute("id"), c.getAtom(c.getAtomCount() - 1));
        }
        for (Element e : children(first(mol, "bondArray"), "bond")) {
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            IAtom a1 = byId.get(refs[0]);
            IAtom a2 = refs.length > 1 ? byId.get(refs[1]) : null;
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Bond with unknown atoms: " + e.getAttribute("atomRefs2"));
            }
            String order = e.getAttribute("order");
            IBond b = BUILDER.newInstance(IBond.class, a1, a2);
            if (order.equalsIgnoreCase("A")) {
                b.setOrder(IBond.Order.UNSET);
                b.setIsAromatic(true);
                b.setFlag(CDKConstants.SINGLE_OR_DOUBLE, true);
                a1.setIsAromatic(true);
                a2.setIsAromatic(true);
            } else {
                b.setOrder(order.equals("3") ? IBond.Order.TRIPLE : order.equals("2") ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
            }
            c.addBond(b);
        }
        for (Map.Entry<IAtom, Integer> e : totalH.entrySet()) {
            int h = e.getValue();
            for (IAtom nb : c.getConnectedAtomsList(e.getKey())) {
                h -= nb.getAtomicNumber() != null && nb.getAtomicNumber() == 1 ? 1 : 0;
            }
            e.getKey().setImplicitHydrogenCount(Math.max(0, h));
        }
        return readStereo(mol, completeHydrogens(c, unknownH), byId);
    }

    /**
     * Gives a structure the stereo of its MRV molecule: perceived from its coordinates, with the wedge
     * bonds of 2D, or, without coordinates, the parities of its atoms and double bonds.
     */
    private static IAtomContainer readStereo(Element mol, IAtomContainer c, Map<String, IAtom> byId)
            throws MolFormatException {
        List<IStereoElement> parities = new ArrayList<>();
        NodeList nl = mol.getElementsByTagName("bondStereo");
        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);
            IAtom[] ends = refs(byId, ((Element) e.getParentNode()).getAttribute("atomRefs2"));
            IBond b = c.getBond(ends[0], ends[1]);
            String value = e.getTextContent().trim();
            if (e.hasAttribute("atomRefs4")) {
                IAtom[] r = refs(byId, e.getAttribute("atomRefs4"));
                parities.add(new DoubleBondStereochemistry(b, new IBond[] {c.getBond(r[0], r[1]), c.getBond(r[2], r[3])},
                        value.equals("C") ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                : IDoubleBondStereochemistry.Conformation.OPPOSITE));
            } else if (value.equals("W") || value.equals("H")) {
                b.setStereo(value.equals("W") ? IBond.Stereo.UP : IBond.Stereo.DOWN);
            }
        }
        nl = mol.getElementsByTagName("atomParity");
        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);
            parities.add(new TetrahedralChirality(byId.get(((Element) e.getParentNode()).getAttribute("id")),
                    refs(byId, e.getAttribute("atomRefs4")), Double.parseDouble(e.getTextContent().trim()) > 0
                            ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
        }
        c.setStereoElements(GeometryUtil.has3DCoordinates(c) ? StereoElementFactory.using3DCoordinates(c).createAll()
                : GeometryUtil.has2DCoordinates(c) ? StereoElementFactory.using2DCoordinates(c).createAll() : parities);
        return c;
    }

    /** @return the atoms of the ids, separated by white space */
    private static IAtom[] refs(Map<String, IAtom> byId, String ids) throws MolFormatException {
        IAtom[] atoms = java.util.Arrays.stream(ids.trim().split("\\s+")).map(byId::get).toArray(IAtom[]::new);
        if (java.util.Arrays.asList(atoms).contains(null)) {
            throw new MolFormatException("Stereo with unknown atoms: " + ids);
        }
        return atoms;
    }

    private static int intAttr(Element e, String name, int dflt) throws MolFormatException {
        String v = e.getAttribute(name);
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Bad " + name + " value: " + v);
        }
    }

    private static double dblAttr(Element e, String name) throws MolFormatException {
        String v = e.getAttribute(name);
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Bad " + name + " value: " + v);
        }
    }

    /** @return the first element of the name at or below the element, or null */
    private static Element first(Element e, String name) {
        if (e == null) {
            return null;
        }
        if (e.getTagName().equals(name)) {
            return e;
        }
        NodeList nl = e.getElementsByTagName(name);
        return nl.getLength() == 0 ? null : (Element) nl.item(0);
    }

    /** @return the child elements of the name; none for a null element */
    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        if (e != null) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }
}
