package beldetia.jchem.base.persister;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts a structure to the text form it is persisted in as search structure (SMILES, or SMARTS
 * for query structures) and back. What the text cannot hold (the chiral flag) is kept in the
 * structure flags.
 */
public class MoleculePersister {

    private static final Logger LOGGER = Logger.getLogger(MoleculePersister.class.getName());

    /** Written without the molecule name: SMARTS for query structures, SMILES for the others. */
    private static final String PERSISTED_FORMAT = "smarts";

    private final String stringRepresentation;

    private final StructureFlagSet flags;

    /**
     * @param molecule the structure to persist
     */
    public MoleculePersister(Molecule molecule) {
        this.flags = StructureFlagSet.empty();
        // The text form does not hold the chiral flag, so it is kept in the flags and restored
        // when the structure is read back.
        if (molecule.isAbsStereo()) {
            flags.add(StructureFlag.CHIRAL);
        }
        String text;
        try {
            text = MolExporter.exportToFormat(molecule, PERSISTED_FORMAT);
        } catch (MolFormatException e) {
            LOGGER.log(Level.FINE, "Structure cannot be persisted as text", e);
            text = null;
        }
        this.stringRepresentation = text;
    }

    /**
     * @param stringRepresentation a persisted structure
     * @param flags the flags stored with it
     */
    public MoleculePersister(String stringRepresentation, StructureFlagSet flags) {
        this.stringRepresentation = stringRepresentation;
        // Null flags are taken as empty, so the structure is read back as not chiral.
        this.flags = flags == null ? StructureFlagSet.empty() : flags;
    }

    /**
     * @return the persisted form, or null if the structure cannot be written as text
     */
    public String getStringRepresentation() {
        return stringRepresentation;
    }

    /**
     * @return the flags to store with the persisted form
     */
    public StructureFlagSet getFlags() {
        return flags;
    }

    /**
     * Reads the persisted structure back.
     *
     * @return the structure
     * @throws MolFormatException if the persisted form cannot be read
     */
    public ChemicalStructure getChemicalStructure() throws MolFormatException {
        if (stringRepresentation == null) {
            throw new MolFormatException("No persisted structure");
        }
        Molecule molecule = MolImporter.importMol(stringRepresentation);
        // This restores the chiral flag that the text alone would lose.
        molecule.setAbsStereo(flags.isChiral());
        return new MoleculeGraphWrapper(molecule);
    }
}
