/*
 * Stand-in for the chemistry toolkit's file format descriptor (not part of this program).
 */
package beldetia.formats;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A structure file format: its name, other names and file extensions.
 */
public final class MFileFormat {

    private static final MFileFormat SMILES = new MFileFormat("smiles", "smi", "smiles", "cxsmiles", "cxsmi", "csmiles");
    private static final MFileFormat SMARTS = new MFileFormat("smarts", "sma", "smarts", "cxsmarts");
    private static final MFileFormat SDF = new MFileFormat("sdf", "sdf", "sd", "cssdf");
    private static final MFileFormat MOL = new MFileFormat("mol", "mol", "mdl", "molfile", "csmol", "rgf", "csrgf");
    public static final MFileFormat MRV = new MFileFormat("mrv", "mrv", "cml");
    private static final MFileFormat RXN = new MFileFormat("rxn", "rxn", "csrxn");
    private static final MFileFormat RDF = new MFileFormat("rdf", "rdf", "csrdf");
    private static final MFileFormat MOL2 = new MFileFormat("mol2", "mol2", "sybyl");
    private static final MFileFormat INCHI = new MFileFormat("inchi", "inchi");
    private static final MFileFormat PDB = new MFileFormat("pdb", "pdb");
    private static final MFileFormat XYZ = new MFileFormat("xyz", "xyz");
    private static final MFileFormat POV = new MFileFormat("pov", "pov");
    private static final MFileFormat GZIP = new MFileFormat("gzip", "gz", "gzip");

    static final List<MFileFormat> ALL = Arrays.asList(SMILES, SMARTS, SDF, MOL, MRV, RXN, RDF, MOL2, INCHI, PDB, XYZ, POV, GZIP);

    private final String name;
    private final List<String> aliases;

    private MFileFormat(String name, String... aliases) {
        this.name = name;
        this.aliases = Arrays.asList(aliases);
    }

    /** @return the format's name */
    public String getName() {
        return name;
    }

    /**
     * @param name a format name or file extension, any case
     * @return the format, or null if unknown
     */
    static MFileFormat of(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (MFileFormat f : ALL) {
            if (f.aliases.contains(n)) {
                return f;
            }
        }
        return null;
    }
}
