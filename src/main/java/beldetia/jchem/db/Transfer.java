package beldetia.jchem.db;

/**
 * Transfers structures between files and structure tables. The file formats are given by int
 * codes: 1 mol, 2 sdf, 3 smiles, 5 rdf, 6 mrv, 7 rxn, 8 mol2, 9 inchi, 11 smarts,
 * 12 cxsmiles, 13 cxsmarts (see {@link beldetia.jchem.file.FileInfo#getFormat(String)}).
 */
public interface Transfer {
}
