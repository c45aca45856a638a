/*
 * Turns one structure at a time into a StructureRecord for a collection store; the structure
 * arrives as record bytes, a Molecule, or an already-computed database row. The insert and update
 * entry points lead to createRecord or updateRecord. These either run full initialization or, for
 * row data, copy the precomputed values across. Full initialization normalizes the bytes, parses
 * and standardizes the molecule, then computes fingerprints, hashes, SMILES or SMARTS, tautomer
 * hashes, formula, weight, chemical-terms values, compression and the screen descriptor.
 * Per-record state lives in instance fields such as structure, molecule and tautomer, so each call
 * overwrites the previous record's values and calls on one instance must not overlap.
 * Chemical-terms and descriptor failures are collected rather than thrown at once, and
 * checkExceptions throws the first of them only after the record has been filled.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MFileFormat;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.search.CalculateMdData;
import beldetia.jchem.base.search.util.HashCodeUtil;
import beldetia.jchem.base.storage.AdditionalColumn;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.db.UpdateHandlerUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.marvin.calculations.ElementalAnalyserPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for safely generating StuctureRecords, that can be written to
 * a CollectionStructureStore.
 */
public class StructureRecordMaker {

    /**
     * Upper bound on how many enumerates a query structure may expand into in
     * calcEnumeratedQueryFingerprint; reaching the 501st enumerate fails the whole record.
     */
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;

    /**
     * Collection types for which setScreenDescriptor computes a descriptor; records of any other
     * type get a null screen descriptor.
     */
    public static final List<StructureCollectionType> TABLE_TYPES_WITH_SHB = List.of(
            StructureCollectionType.MOLECULES, StructureCollectionType.ANY_STRUCTURES, StructureCollectionType.REACTIONS
    );

    /**
     * Minimum digit count passed to ElementalAnalyserPlugin.getFormula when building the sortable
     * formula column.
     */
    private static final int SORTABLE_FORMULA_MIN_DIGITS = 5;

    private static final Logger LOGGER = Logger.getLogger(StructureRecordMaker.class.getName());
    /**
     * A single screen handler shared by all instances and used only to generate target
     * descriptors.
     */
    private static final CompositeScreenHandlerBytes SCREEN_HANDLER = new CompositeScreenHandlerBytes();

    /**
     * The fields from here down to tautomer hold per-record state: each insert or update
     * overwrites them, later steps of the same call read them, and the getters expose the values
     * left by the last call.
     */
    private Long id;
    private final boolean compressingAllowed;
    private byte[] structure;
    private String rowid;
    private Molecule molecule;
    private String molNameField;
    private String molName;
    /**
     * Written into every record by setValues, in list order, with each column's declared store
     * type.
     */
    private final List<AdditionalColumn> additionalColumns;
    /**
     * Filled by calculateChemTermColumnValues or copied from row data; when null, no
     * chemical-terms values are written to the record.
     */
    private Map<String, Object> chemTermColumnValues;
    private final String collectionName;
    private boolean emptyStructuresAllowed;
    private boolean setChiralFlag;
    private final UpdateHandlerMetaData updateHandlerMetaData;
    private Molecule tautomer;
    private final CombinedFingerprintGenerator combinedFpGenerator;
    private CDMarkushHandler defaultMarkushHandler;
    private ElementalAnalyserPlugin elemAnalPlugin;
    /**
     * Maps column name to expression and is built once in the constructor; null turns
     * chemical-terms calculation off entirely.
     */
    private final Map<String, String> chemTermColCfg;
    private boolean chemTermCalcNeeded;
    /**
     * Reused for every evaluation; its molecule is replaced before each expression runs.
     */
    private final MolContext molContext = new MolContext();
    private boolean ignoreCTErrors;
    private final QueryTargetStandardizer queryTargetStandardizer;
    private final List<String> insertDescriptorNames;
    private final List<String> updateDescriptorNames;
    /**
     * Errors keyed by chemical-terms column name; mdExceptions below holds the errors keyed by
     * descriptor name.
     */
    private final Map<String, Exception> ctExceptions = new HashMap<>();
    private final Map<String, Exception> mdExceptions = new HashMap<>();
    /**
     * First error collected while building the current record; checkExceptions throws it and
     * resets this field to null.
     */
    private StructureRecordMakerException firstException;


    /**
     * Constructs a StructureRecordMaker object.
     *
     * @param compressingAllowed    whether compressing the stored structure is allowed
     * @param additionalColumns     the list of additional columns,
     * @param collectionName        the name of the collection.
     * @param updateHandlerMetaData the metadata of the target collection
     * @throws StructureRecordMakerException if the fingerprint generator cannot be created
     * @throws PersistenceException
     */
    public StructureRecordMaker(final boolean compressingAllowed,
                                final List<AdditionalColumn> additionalColumns, final String collectionName,
                                final UpdateHandlerMetaData updateHandlerMetaData) throws StructureRecordMakerException, PersistenceException {
        this.compressingAllowed = compressingAllowed;
        this.additionalColumns = additionalColumns;
        this.collectionName = collectionName;
        emptyStructuresAllowed = false;
        setChiralFlag = false;
        this.updateHandlerMetaData = updateHandlerMetaData;
        // The standardizer combines the collection type with the target standardizer. Its target
        // half is applied to stored molecules in init, while its query half goes to the
        // fingerprint generator and to each enumerated query.
        this.queryTargetStandardizer = new QueryTargetStandardizer.Builder().tableType(updateHandlerMetaData.getCollectionType()).targetStandardizer(updateHandlerMetaData.getStandardizer()).create();
        try {
            // The generator is sized from the collection metadata (structural and combined
            // fingerprint columns, edges, ones) and is reused for every record; an IOException
            // while building it aborts construction.
            combinedFpGenerator = new CombinedFingerprintGenerator(updateHandlerMetaData.getNumberOfStructuralFPColumns(), updateHandlerMetaData.getStructuralKeys(), queryTargetStandardizer.getQueryStandardizer(), updateHandlerMetaData.getNumberOfCombinedFPColumns(), updateHandlerMetaData.getNumberOfEdges(), updateHandlerMetaData.getNumberOfOnes(), updateHandlerMetaData.isReactionTable());
        } catch (IOException ioException) {
            throw new StructureRecordMakerException(ioException);
        }
        // Null here when no chemical-terms columns are configured, which makes
        // calculateChemTermColumnValues a no-op for every record.
        chemTermColCfg = StructureRecordMakerUtil.initChemTermColumns(updateHandlerMetaData, additionalColumns);
        chemTermCalcNeeded = true;
        ignoreCTErrors = false;
        // createRecord calculates descriptors from the insert list and updateRecord from the
        // update list, so the two operations can differ in which descriptors they fill.
        this.insertDescriptorNames = updateHandlerMetaData.getInsertDescriptorNames();
        this.updateDescriptorNames = updateHandlerMetaData.getUpdateDescriptorNames();
    }

    public void insertRecord(MolRecord structure, StructureRecord structureRecord) throws StructureRecordMakerException {
        createRecord(structure, null, structureRecord, false);
    }

    public void insertRecord(Molecule molecule, StructureRecord structureRecord) throws StructureRecordMakerException {
        createRecord(null, molecule, structureRecord, false);
    }

    public void insertRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord structureRecord) throws StructureRecordMakerException {
        // The true flag selects the insert path; updateRecordFromRowData passes false to reuse the
        // same copying logic for updates.
        setRecordFromRowData(rowData, structureRecord, true);
    }

    public void updateRecord(MolRecord structure, StructureRecord structureRecord) throws StructureRecordMakerException {
        updateRecord(structure, null, structureRecord);
    }

    public void updateRecord(Molecule molecule, StructureRecord structureRecord) throws StructureRecordMakerException {
        updateRecord(null, molecule, structureRecord);
    }

    public void updateRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord structureRecord) throws StructureRecordMakerException {
        setRecordFromRowData(rowData, structureRecord, false);
    }

    /**
     * Copies precomputed row values into the record without recalculating any of them, then runs
     * createRecord or updateRecord in initialized mode so only id, structure bytes, column values
     * and error checks are applied.
     */
    private void setRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord structureRecord, boolean inserting) throws StructureRecordMakerException {
        // This is an identity comparison: only the exact shared array from TableInfo is mapped to
        // null, and any other byte array, even one with equal content, is kept as the structure.
        if (rowData.molString == TableInfo.EMPTY_STRUCTURE_AS_BYTES) {
            structure = null;
        } else {
            structure = rowData.molString;
        }
        setSmartsOrSmiles(structureRecord, rowData.smiles);
        // Each setter that rejects a row value with IllegalArgumentException leaves that field
        // null instead of failing the whole row.
        try{
            structureRecord.setFormula(rowData.formula);
        } catch(IllegalArgumentException e) {
            structureRecord.setFormula(null);
        }
        try{
            structureRecord.setSortableFormula(rowData.sortableFormula);
        } catch(IllegalArgumentException e) {
            structureRecord.setSortableFormula(null);
        }
        structureRecord.setMolWeight(rowData.molWeight);
        structureRecord.setHash(rowData.hashCode);
        structureRecord.setFingerPrints(rowData.fingerprint);
        // Flags are parsed from the stored string, then the two boolean row markers add their
        // flags, so a flag present in either source ends up set.
        StructureFlagSet structureFlags = StructureFlagSet.fromString(rowData.flags);
        if (rowData.reactionMappingIncomplete) structureFlags.add(StructureFlag.REACTION_MAPPING_INCOMPLETE);
        if (rowData.noRingInfoInFP) structureFlags.add(StructureFlag.NO_RING_INFO_IN_FP);
        structureRecord.setFlags(structureFlags);
        structureRecord.setMarkushData(rowData.getMarkushData());
        structureRecord.setTautomerHash(rowData.getTautomerHashCode());
        setTautomerFragmentHash(structureRecord, rowData.getTautomerFragmentHashCode());
        structureRecord.setScreenDescriptor(rowData.getScreenDescriptor());
        // Descriptor slots are filled by index in the row's order; a row without descriptor data
        // leaves them untouched.
        if (rowData.getDescriptorData() != null) {
            for (int i = 0; i < rowData.getDescriptorData().length; i++) {
                structureRecord.setMarkushDescriptor(i, rowData.getDescriptorData()[i]);
            }
        }

        // These fields feed setValues and the getters; because the row path skips init, the row's
        // own molecule, tautomer and chemical-terms values are what callers see afterwards.
        molecule = rowData.molecule;
        chemTermColumnValues = rowData.chemTermColValues;
        tautomer = rowData.tautomer;
        molName = rowData.molName;

        // The bytes are wrapped back into a MolRecord so initStructureAndMolecule can read them
        // through getMolFile; passing true skips initRecord and descriptor calculation.
        MolRecord rd = new MolRecord(new InputData(structure), null);
        if (inserting) {
            createRecord(rd, molecule, structureRecord, true);
        } else {
            updateRecord(rd, molecule, structureRecord, true);
        }
    }

    public void insertRecord(MolRecord structure, Molecule molecule, StructureRecord structureRecord) throws StructureRecordMakerException {
        createRecord(structure, molecule, structureRecord, false);
    }

    /**
     * Order matters: the structure must be initialized first, because init may replace the bytes
     * with compressed ones and computes the chemical-terms values that setValues writes
     * afterwards.
     */
    private void createRecord(MolRecord structure, Molecule molecule, StructureRecord structureRecord, boolean recordInitialized) throws StructureRecordMakerException {
        initStructureAndMolecule(structure, molecule, structureRecord, recordInitialized);
        // Without an id supplied through setId, the record's id is marked unchanged; updateRecord,
        // by contrast, always calls setId, even with null.
        if (id == null) {
            structureRecord.setIdUnchanged();
        } else {
            structureRecord.setId(id);
        }
        // Runs after initialization, so the stored bytes are the possibly compressed result of
        // compressCdStructure, not the caller's input.
        setStructureRecordAsByteArray(structureRecord);
        if (rowid != null) {
            structureRecord.setRowid(rowid);
        }
        structureRecord.setPreCalculated(0);
        setValues(structureRecord);
        if (!recordInitialized) {
            // Only freshly initialized records get descriptors calculated here; the row path has
            // already copied the row's descriptor data.
            setMarkushDescriptor(structureRecord, insertDescriptorNames);
        }
        // Called last so the thrown exception carries the fully populated record along with every
        // collected error.
        checkExceptions(structureRecord);
    }

    /**
     * Throws the first collected error with both error maps and the record attached; the exception
     * is taken out of the field before throwing so the next record starts without it.
     */
    private void checkExceptions(StructureRecord structureRecord) throws StructureRecordMakerException {
        if (firstException != null) {
            firstException.setCtErrors(ctExceptions);
            firstException.setMdErrors(mdExceptions);
            firstException.setStructureRecord(structureRecord);
            StructureRecordMakerException structureRecordMakerException = firstException;
            firstException = null;
            throw structureRecordMakerException;
        }
    }

    private void initStructureAndMolecule(MolRecord structure, Molecule molecule, StructureRecord structureRecord, boolean recordInitialized) throws StructureRecordMakerException {
        // Uninitialized input goes through full parsing and calculation; initialized input is
        // taken as is, with the molecule possibly null.
        if (!recordInitialized) {
            initRecord(structure, molecule, structureRecord);
        } else {
            this.structure = structure.getMolFile();
            this.molecule = molecule;
        }
    }

    private void setMarkushDescriptor(StructureRecord structureRecord, List<String> descriptorNames) throws StructureRecordMakerException {
        try {
            // getDescriptorData already records per-name failures in mdExceptions; anything that
            // escapes it, such as a parse failure of the fallback structure, is wrapped and thrown
            // at once.
            byte[][] descriptorData = getDescriptorData(descriptorNames, structureRecord);
            if (descriptorData != null) {
                for (int i = 0; i < descriptorData.length; i++) {
                    structureRecord.setMarkushDescriptor(i, descriptorData[i]);
                }
            }
        } catch (Exception e) {
            throw new StructureRecordMakerException(e);
        }
    }

    public void updateRecord(MolRecord structure, Molecule molecule, StructureRecord structureRecord) throws StructureRecordMakerException {
        updateRecord(structure, molecule, structureRecord, false);
    }

    /**
     * Mirrors createRecord except that the id is always set, the rowid is not applied, and
     * descriptors come from the update list.
     */
    private void updateRecord(MolRecord structure, Molecule molecule, StructureRecord structureRecord, boolean recordInitialized) throws StructureRecordMakerException {
        initStructureAndMolecule(structure, molecule, structureRecord, recordInitialized);
        structureRecord.setId(id);
        setStructureRecordAsByteArray(structureRecord);
        structureRecord.setPreCalculated(0);
        setValues(structureRecord);
        if (!recordInitialized) {
            setMarkushDescriptor(structureRecord, updateDescriptorNames);
        }
        checkExceptions(structureRecord);

    }

    private void setValues(StructureRecord structureRecord) {
        // The name column is written only after setMolNameField has named it; the value may still
        // be null if setMolName was never called.
        if (molNameField != null) {
            structureRecord.setValue(molNameField, molName, true);
        }
        for (int i = 0; i < additionalColumns.size(); i++) {
            AdditionalColumn addCol = additionalColumns.get(i);
            structureRecord.setValue(addCol.getCollectionFieldType().getName(), addCol.getValue(), addCol.getCollectionFieldType().getStoreType(), true);
        }
        if (chemTermColumnValues != null) {
            // Every configured column gets a value, including null entries stored when
            // ignoreCTErrors is on.
            for (String chemTerms : chemTermColumnValues.keySet()) {
                structureRecord.setValue(chemTerms, chemTermColumnValues.get(chemTerms), true);
            }
        }
    }

    /**
     * Sets the structure bytes on the record, or null if they are rejected.
     *
     * @param structureRecord
     */
    private void setStructureRecordAsByteArray(StructureRecord structureRecord) {
        // A structure the record rejects is stored as null rather than failing the record.
        try {
            structureRecord.setStructureAsByteArray(structure);
        } catch (IllegalArgumentException e) {
            structureRecord.setStructureAsByteArray(null);
        }
    }

    /**
     * Initializes the handler with the given molecule.
     * <p>
     * Calculates all properties of this molecule as well.
     *
     * @param originalStructure the structure as a record
     * @param originalMolecule  the molecule
     * @throws StructureRecordMakerException if there is any problem with the molecule
     */
    private void initRecord(MolRecord originalStructure, Molecule originalMolecule, StructureRecord structureRecord) throws StructureRecordMakerException {
        // The structure bytes come from the first source available: the record's mol file, then
        // the molecule's persisted string, then an MRV export of the molecule; with neither a
        // record nor a molecule, the structure starts as null.
        try {
            // 'normalize' column values
            if (originalStructure == null) {
                if (originalMolecule == null) {
                    structure = null;
                } else {
                    String stringRepresentation = new MoleculePersister(originalMolecule).getStringRepresentation();
                    if (stringRepresentation != null) {
                        structure = ByteArrayConverterUtil.convertToByteArray(stringRepresentation);
                    } else {
                        structure = ByteArrayConverterUtil.convertToByteArray(
                                MolExporter.exportToFormat(originalMolecule, MFileFormat.MRV.getName()));
                    }
                }
            } else {
                structure = originalStructure.getMolFile();
            }

            // Null or zero-length bytes become the shared empty-structure marker, so later steps
            // always have bytes to parse or store.
            if ((structure == null) || (structure.length == 0)) {
                structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
            }

            if (originalMolecule == null) {
                // With no molecule supplied, it is parsed from the normalized bytes, and query
                // tables are parsed in query mode.
                molecule = new MolHandler(
                        structure,
                        updateHandlerMetaData.isQueryTable()
                ).getMolecule();
            } else {
                molecule = originalMolecule;
            }
            // init works on the molecule field, so it must run after the field has been assigned
            // above.
            init(structureRecord);
        } catch (IOException e) {
            throw new StructureRecordMakerException(e);
        }
    }

    /**
     * Validates the molecule, then fills the record in a fixed order. Standardization mutates the
     * molecule before Markush data, fingerprints, SMILES or SMARTS, hashes, tautomers and formula
     * are computed, so every one of these reflects the standardized form.
     */
    private void init(StructureRecord structureRecord) throws MolFormatException, StructureRecordMakerException {
        final StructureCollectionType collectionType = updateHandlerMetaData.getCollectionType();
        final String inputFormat = molecule.getInputFormat();
        // checks if the molecule can be put into the database
        final String errorMsg = UpdateHandlerUtil.testIfInsertable(
                molecule,
                collectionType.getTableTypeConstant(),
                collectionName,
                emptyStructuresAllowed
        );
        // A non-null message from the insertability test rejects the structure before any
        // calculation.
        if (errorMsg != null) {
            throw new StructureRecordMakerException(errorMsg);
        }

        checkIfSearchable(molecule);

        setChiralFlagIfNeeded();

        StructureFlagSet structureFlagSet = getStructureFlags();


        // Enumeration applies only to query tables. It works on a clone taken before
        // standardization, and its AND-combined fingerprint then replaces the regular fingerprint
        // calculation below.
        final int enumeratedFeatures = SearchUtil.DEFAULT_ENUMERATION;
        final boolean isEnumerable = updateHandlerMetaData.isQueryTable() && SearchEnumerator.isEnumerable(molecule, enumeratedFeatures);
        boolean fingerprintCalculated = false;
        if (isEnumerable) {
            structureFlagSet = calcEnumeratedQueryFingerprint(structureRecord, molecule.clone(), enumeratedFeatures, structureFlagSet);
            fingerprintCalculated = true;
        }

        // Standardizing
        queryTargetStandardizer.standardizeTarget(molecule);

        // Markush data is computed from the standardized molecule and handed to setFingerprints;
        // it is null for non-Markush tables.
        final CDMarkushToDB markushToDB = setMarkushToDB(structureRecord);

        if (!fingerprintCalculated) {
            structureFlagSet = setFingerprints(structureRecord, structureFlagSet, markushToDB);
        }

        // no string representation is stored for Markush tables
        String smiles = null;
        // Markush tables store no SMILES or SMARTS and gain no persister flags; smiles stays null
        // and is also used in the screen-descriptor log message.
        if (!updateHandlerMetaData.isMarkushTable()) {
            MoleculePersister mp = new MoleculePersister(molecule);
            smiles = mp.getStringRepresentation();
            structureFlagSet.add(mp.getFlags());
        }
        setSmartsOrSmiles(structureRecord, smiles);
        // The plain hash must be set before setTautHashValues, which copies it for Markush library
        // collections.
        setHash(structureRecord);

        setTautHashValues(structureRecord, collectionType, updateHandlerMetaData.getTautomerEqualityMode().getTautomerTransformationMode());

        // The isEnumerable flag decides, together with the Markush setting, whether formula and
        // weight are calculated at all.
        setMolweightAndFormula(structureRecord, isEnumerable);
        calculateChemTermColumnValues();
        // Compression rewrites the structure field only after the molecule has been parsed from
        // it, and the record receives the bytes afterwards in setStructureRecordAsByteArray.
        compressCdStructure(inputFormat);

        // Flags are stored only now, after the fingerprint and persister steps have added theirs.
        structureRecord.setFlags(structureFlagSet);
        setScreenDescriptor(structureRecord, collectionType, smiles);
    }

    private static void checkIfSearchable(final Molecule molecule) throws StructureRecordMakerException {
        checkEmptyMolAtomList(molecule);
    }

    private static void checkEmptyMolAtomList(final Molecule molecule) throws StructureRecordMakerException {
        // Atoms with atomic number 128 or 129 must carry a list; the reported number is the
        // zero-based atom index, so a list-less third atom yields "atom number 2".
        for (int i = 0, il = molecule.getAtomCount(); i < il; i++) {
            final MolAtom molAtom = molecule.getAtom(i);
            final int atno = molAtom.getAtno();
            if ((atno == 128 || atno == 129) && molAtom.getList() == null) {
                throw new StructureRecordMakerException("Empty atom list found at atom number " + i);
            }
        }
    }

    private void setScreenDescriptor(StructureRecord structureRecord, StructureCollectionType collectionType, String smiles) {
        if (TABLE_TYPES_WITH_SHB.contains(collectionType)) {
            try {
                // The descriptor is generated from the general representation of the polymer
                // matcher; any failure is logged at FINER and leaves the descriptor null instead
                // of failing the record.
                final Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(molecule, true);
                final byte[] descriptor = SCREEN_HANDLER.generateTargetDescriptor(generalRepresentation);
                structureRecord.setScreenDescriptor(descriptor);
            } catch (Exception e) {
                LOGGER.log(
                        Level.FINER,
                        "Can't generate screen descriptor for structure with cd_id: " + id + " structure '" + smiles + "'"
                );
                structureRecord.setScreenDescriptor(null);
            }
        } else {
            structureRecord.setScreenDescriptor(null);
        }
    }

    private void setChiralFlagIfNeeded() {
        // Forces absolute stereo on the molecule before flags and fingerprints are computed;
        // getStructureFlags adds the matching CHIRAL flag.
        if (setChiralFlag) {
            molecule.setAbsStereo(true);
        }
    }

    private StructureFlagSet getStructureFlags() {
        // Starts from an empty set each time, so no flags carry over from an earlier record.
        StructureFlagSet structureFlagSet = StructureFlagSet.empty();
        if (updateHandlerMetaData.isMarkushTable()) {
            structureFlagSet.add(StructureFlag.MARKUSH);
        }
        if (setChiralFlag) {
            structureFlagSet.add(StructureFlag.CHIRAL);
        }
        return structureFlagSet;
    }

    private void setSmartsOrSmiles(StructureRecord structureRecord, String smiles) {
        // Query tables store the string as SMARTS and other tables as SMILES; a value the record
        // rejects is stored as null.
        if (updateHandlerMetaData.isQueryTable()) {
            try {
                structureRecord.setSmarts(smiles);
            } catch (IllegalArgumentException e) {
                structureRecord.setSmarts(null);
            }
        } else {
            try {
                structureRecord.setSmiles(smiles);
            } catch (IllegalArgumentException e) {
                structureRecord.setSmiles(null);
            }
        }
    }

    /**
     * A fragment hash the record rejects is stored as null rather than failing the record.
     */
    private void setTautomerFragmentHash(StructureRecord structureRecord, int[] tautomerFragmentHash) {
        try {
            structureRecord.setTautomerFragmentHash(tautomerFragmentHash);
        } catch (IllegalArgumentException e) {
            structureRecord.setTautomerFragmentHash(null);
        }
    }

    private CDMarkushToDB setMarkushToDB(StructureRecord structureRecord) throws ServiceConfigurationError, StructureRecordMakerException, MolFormatException {
        CDMarkushToDB markushToDB = null;
        try {
            // A Markush handler failure reported as IllegalArgumentException is printed and
            // rethrown as MolFormatException.
            markushToDB = calculateMarkushData(updateHandlerMetaData, molecule);
            if (markushToDB == null) {
                structureRecord.setMarkushData(null);
            } else {
                structureRecord.setMarkushData(markushToDB.getData());
            }
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            throw new MolFormatException("Could not calculate cd_markush field.", e);
        }
        return markushToDB;
    }

    private StructureFlagSet setFingerprints(StructureRecord structureRecord, StructureFlagSet structureFlags, CDMarkushToDB markushToDB) {
        // calculate the fingerprints of this (non-enumerable) molecule
        CombinedFingerprint fingerprints = FingerprintHandler.getFingerprints(
                molecule,
                combinedFpGenerator,
                updateHandlerMetaData.getTableType(),
                true,
                markushToDB);

        boolean noRingInfoInFP = fingerprints.isRingInfoIncomplete();
        if (noRingInfoInFP) {
            structureFlags.add(StructureFlag.NO_RING_INFO_IN_FP);
        }
        if (fingerprints.isReactionMappingIncomplete()) {
            structureFlags.add(StructureFlag.REACTION_MAPPING_INCOMPLETE);
        }
        // When ring info is incomplete, the plain fingerprint is stored and NO_RING_INFO_IN_FP
        // marks it; otherwise the ring-aware variant is stored.
        structureRecord.setFingerPrints(noRingInfoInFP ? fingerprints.getFingerprint() : fingerprints.getFingerprintWithRingInfo());
        return structureFlags;
    }

    /**
     * Compression runs only when compressingAllowed is true and the compressed field is
     * supported, and only for input formats 1, 7 and 2. A failed conversion is printed and the
     * uncompressed bytes are kept.
     */
    private void compressCdStructure(String inputFormat) {
        // A null input format maps to -1, so molecules of unknown format are never compressed;
        // only format codes 1, 7 and 2 are converted.
        if (this.compressingAllowed && this.updateHandlerMetaData.isCompressedStructureFieldSupported()) {
            int format = -1;
            if (inputFormat != null) {
                format = FileInfo.getFormat(inputFormat);
            }
            if ((format == 1) ||
                    (format == 7) ||
                    (format == 2)) {
                try {
                    // On an IOException the stack trace is printed and the structure field keeps
                    // its uncompressed bytes.
                    structure = MdlCompressor.convert(structure, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setMolweightAndFormula(StructureRecord structureRecord, boolean isEnumerable) {
        String formula = null;
        String sortableFormula = null;
        Double mass = null;
        if ( StructureRecordMakerUtil.isWeightAndFormulaNeeded(isEnumerable, updateHandlerMetaData.isMarkushTable())) {
            // The plugin is created once per instance with formula recognition enabled and reused
            // for later records.
            if (elemAnalPlugin == null) {
                elemAnalPlugin = new ElementalAnalyserPlugin();
                elemAnalPlugin.setFormulaRecognition(true);
            }
            try {
                // Any PluginException from checking or running the plugin leaves formula, sortable
                // formula and mass all null, so the three stay consistent.
                elemAnalPlugin.checkMolecule(molecule);
                elemAnalPlugin.setMolecule(molecule);
                elemAnalPlugin.run();
                formula = elemAnalPlugin.getFormula();
                sortableFormula = elemAnalPlugin.getFormula(SORTABLE_FORMULA_MIN_DIGITS);
                mass = elemAnalPlugin.getMass();
            } catch (PluginException pluginException) {
                formula = null;
                sortableFormula = null;
                mass = null;
            }
        }

        // When calculation is not needed, nulls are written here, which clears values left by an
        // earlier record.
        try {
            structureRecord.setFormula(formula);
        } catch(IllegalArgumentException e) {
            structureRecord.setFormula(null);
        }
        try {
            structureRecord.setSortableFormula(sortableFormula);
        } catch(IllegalArgumentException e) {
            structureRecord.setSortableFormula(null);
        }
        structureRecord.setMolWeight(mass);
    }

    private void setTautHashValues(StructureRecord structureRecord, StructureCollectionType collectionType, TautomerTransformationMode tautomerEqualityMode) throws StructureRecordMakerException {
        try {
            // Markush libraries skip tautomer generation. The molecule itself serves as the
            // tautomer, and its plain hash doubles as the tautomer hash and as the single fragment
            // hash.
            if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
                tautomer = molecule;
                final Integer hash = structureRecord.getHash();
                structureRecord.setTautomerHash(hash);
                LOGGER.finer("Tautomer's hash code: " + structureRecord.getTautomerHash());
                setTautomerFragmentHash(structureRecord, new int[]{hash});
            } else {
                // Other collections generate a tautomer with the configured equality mode and hash
                // both the whole tautomer and each fragment.
                tautomer = TautomerUtil.createTautomer(molecule, 4, tautomerEqualityMode);
                structureRecord.setTautomerHash(HashCodeUtil.getHashCode(tautomer, collectionType));
                LOGGER.finer("Tautomer's hash code: " + structureRecord.getTautomerHash());
                final int[] fragmentsTautomerHash = HashCodeUtil.getFragmentWiseHash(tautomer, collectionType);
                setTautomerFragmentHash(structureRecord, fragmentsTautomerHash);
                LOGGER.finer("Fragment's tautomer hash code: " + Arrays.toString(fragmentsTautomerHash));
            }
            
        } catch (Exception e) {
            throw new StructureRecordMakerException(e);
        }
    }

    private void setHash(StructureRecord structureRecord) {
        structureRecord.setHash(HashCodeUtil.getHashCode(molecule, updateHandlerMetaData.getCollectionType()));
        LOGGER.finer("Hash code: " + structureRecord.getHash());
    }

    /**
     * Combines the fingerprints of all enumerates of a query with a bitwise AND, so a bit stays
     * set only if every enumerate sets it.
     */
    private StructureFlagSet calcEnumeratedQueryFingerprint(StructureRecord structureRecord, Molecule molToEnumerate, int enumeratedFeatures, StructureFlagSet structureFlags) throws StructureRecordMakerException {
        boolean allEnumeratesHaveRingInfo = true;
        SearchEnumerator enumerator = new SearchEnumerator(enumeratedFeatures, molToEnumerate);
        ArrayList<CombinedFingerprint> fingerprints = new ArrayList<>();
        boolean withRings = true;
        int count = 0;
        while (enumerator.hasMoreElements()) {
            // The count is checked before each element is taken, so up to 500 enumerates pass and
            // the 501st throws.
            if (++count > QUERY_TABLE_ENUMERATION_LIMIT) {
                throw new StructureRecordMakerException("The number of enumerations for the " +
                        "input structure exceed the allowed limit (" +
                        QUERY_TABLE_ENUMERATION_LIMIT + ")."
                );
            }
            Molecule enumeratedQuery = enumerator.nextElement();
            // Each enumerate is standardized as a query before fingerprinting, and no Markush data
            // is supplied.
            queryTargetStandardizer.standardizeQuery(enumeratedQuery);
            CombinedFingerprint fp =  FingerprintHandler.getFingerprints(
                    enumeratedQuery,
                    combinedFpGenerator,
                    updateHandlerMetaData.getTableType(),
                    withRings,
                    null);
            fingerprints.add(fp);
            // once an enumerate lacks ring info, the rest are computed without it
            if (fp.isRingInfoIncomplete()) {
                // From this point on, the fingerprints of the remaining enumerates are computed
                // without ring info, and the combined result switches to plain fingerprints.
                allEnumeratesHaveRingInfo = false;
                withRings = false;
            }
        }
        // the stored fingerprint is the bitwise AND of all enumerated fingerprints
        int[] enumFp = new int[
                updateHandlerMetaData.getNumberOfStructuralFPColumns() +
                        updateHandlerMetaData.getNumberOfCombinedFPColumns()];
        // Starting every word at -1 (all bits set) makes it the identity for AND; for example,
        // words 0b1101 and 0b0111 combine to 0b0101.
        Arrays.fill(enumFp, -1);
        for (Iterator<CombinedFingerprint> itr = fingerprints.iterator(); itr.hasNext(); ) {
            CombinedFingerprint fps = itr.next();
            // Earlier fingerprints that were computed with ring info still contribute their plain
            // variant once any enumerate lacked it, so all enumerates are combined in the same
            // form.
            int[] fp = allEnumeratesHaveRingInfo ? fps.getFingerprintWithRingInfo() : fps.getFingerprint();
            for (int y = 0; y < fp.length; y++) {
                enumFp[y] = enumFp[y] & fp[y];
            }
        }

        structureRecord.setFingerPrints(enumFp);
        final StructureFlagSet newStructureFlags = structureFlags;
        // The flag set passed in is modified in place and returned.
        if (!allEnumeratesHaveRingInfo) {
            newStructureFlags.add(StructureFlag.NO_RING_INFO_IN_FP);
        }
        return newStructureFlags;
    }

    private CDMarkushToDB calculateMarkushData(UpdateHandlerMetaData updateHandlerMetaData, Molecule mol) throws ServiceConfigurationError, IllegalArgumentException, StructureRecordMakerException {
        if (updateHandlerMetaData.isMarkushTable()) {
            // The default Markush handler is looked up lazily on first use and then reused for
            // every later record.
            if (this.defaultMarkushHandler == null) {
                this.defaultMarkushHandler = CDMarkushUtil.getDefaultHandler();
            }
            return this.defaultMarkushHandler.createData(mol);
        } else {
            return null;
        }
    }

    private void calculateChemTermColumnValues() throws ChemicalTermsCalculationException {
        // Skipped when no columns are configured or the caller turned calculation off; in that
        // case chemTermColumnValues keeps whatever it held before.
        if (chemTermColCfg == null || !chemTermCalcNeeded) {
            return;
        }
        Object ctValue;
        // A fresh map per record, so values from an earlier structure are not carried over.
        chemTermColumnValues = new HashMap<>();
        for (Iterator<String> iterator = chemTermColCfg.keySet().iterator(); iterator.hasNext(); ) {
            Exception chemTermError = null;
            String ctColumnName = null;
            String expression = null;
            try {
                ctColumnName = iterator.next();
                expression = chemTermColCfg.get(ctColumnName);
                // Evaluators come from a shared cache keyed by expression and go back to it after
                // a successful evaluation; on an exception the evaluator is not recycled.
                ChemJEP<MolContext> chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                molContext.setMolecule(molecule);
                ctValue = chemJep.evaluate(molContext);
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                // The raw result passes through UpdateHandler.checkChemTermColValue before it is
                // stored.
                chemTermColumnValues.put(ctColumnName, UpdateHandler.checkChemTermColValue(ctValue));
            } catch (ParseException | IllegalArgumentException parseException) {
                chemTermError = parseException;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            if (chemTermError != null) {
                String errorString =
                        "Error for column " + ctColumnName +
                        " with structure " + structRef() +
                        ": " + chemTermError.getMessage() +
                        ", expression: " + expression;


                // With ignoreCTErrors, the failing column is logged and stored as null. Otherwise
                // the error is recorded and later thrown by checkExceptions, and the column stays
                // absent from the map.
                if (this.ignoreCTErrors) {
                    LOGGER.severe(errorString);
                    chemTermColumnValues.put(ctColumnName, null);
                } else {
                    // Only the first failure becomes the thrown exception; every failure is kept
                    // in ctExceptions under its column name.
                    if (firstException == null) {
                        firstException = new StructureRecordMakerException(errorString, chemTermError);
                    }
                    this.ctExceptions.put(ctColumnName, chemTermError);
                }
            }
        }
    }

    private String structRef() {
        // Identifies the structure in error messages: the id if one is set, else the raw bytes
        // decoded with the platform charset, else an export of the molecule; null if none of these
        // exist.
        String structRef = null;
        if (id != null) {
            structRef = "cd_id=" + id;
        } else if (structure != null) {
            structRef = "structure=" + new String(structure);
        } else if (molecule != null) {
            try {
                structRef = MolExporter.exportToFormat(molecule, molecule.getInputFormat());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return structRef;
    }

    public byte[][] getDescriptorData(List<String> mdNames, StructureRecord structureRecord) throws Exception {
        // Null or empty name lists return null, which callers treat as "no descriptors to set".
        if ((mdNames == null) || mdNames.isEmpty()) {
            return null;
        }
        // Without a parsed molecule, one is built from the record's Markush data, else its
        // structure bytes, else the empty-structure marker.
        if (this.molecule == null) {
            byte[] structure = structureRecord.getMarkushData();
            if (structure == null) {
                structure = structureRecord.getStructureAsByteArray();
            }
            if (structure == null) {
                structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
            }
            this.molecule = new MolHandler(structure).getMolecule();
        }

        // One slot per name, in list order; a null name, or a name whose calculation fails, leaves
        // its slot null.
        byte[][] data = new byte[mdNames.size()][];
        for (int i = 0; i < mdNames.size(); i++) {
            String mdName = mdNames.get(i);
            try {
                if (mdName == null) {
                    data[i] = null;
                } else {
                    // Type and settings are looked up by name in the collection metadata and
                    // passed to CalculateMdData together with the current molecule.
                    String type = this.updateHandlerMetaData.getDescriptorTypes().get(mdName);
                    String settings = this.updateHandlerMetaData.getDescriptorSettings().get(mdName);
                    data[i] = CalculateMdData.calculate(type, settings, this.molecule);
                }

                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("data[" + i + "]=" + new String(data[i]));
                }
            } catch (Exception mdE) {
                // A per-descriptor failure does not stop the loop: it is stored under its name,
                // and the first one becomes the exception checkExceptions throws.
                if (firstException == null) {
                    firstException = new StructureRecordMakerException(mdE.getMessage(), mdE);
                }
                this.mdExceptions.put(mdName, mdE);
            }
        }
        return data;
    }

    /**
     * Turning this off makes init keep the current chemical-terms values instead of recomputing
     * them.
     */
    public void setChemTermCalcNeeded(boolean chemTermCalcNeeded) {
        this.chemTermCalcNeeded = chemTermCalcNeeded;
    }


    /**
     * When true, chemical-terms errors are logged and yield null values instead of failing the
     * record.
     */
    public void setIgnoreCTErrors(boolean ignoreCTErrors) {
        this.ignoreCTErrors = ignoreCTErrors;
    }

    /**
     * Returns the molecule of the last processed record, in standardized form after full
     * initialization.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    public AdditionalColumn getAdditionalColumn(int index) {
        return additionalColumns.get(index);
    }

    /**
     * Passed to UpdateHandlerUtil.testIfInsertable; when false, empty structures may be rejected
     * there.
     */
    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    public boolean isSetChiralFlag() {
        return setChiralFlag;
    }

    /**
     * Affects later records only: init then sets absolute stereo and adds the CHIRAL flag.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * Tautomer of the last record; for Markush libraries it is the molecule itself.
     */
    public Molecule getTautomer() {
        return tautomer;
    }

    public Map<String, Object> getChemTermColValues() {
        return chemTermColumnValues;
    }

    /**
     * Kept across records until changed. createRecord marks the id unchanged when it is null,
     * while updateRecord sets it as given.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Applied only by createRecord, and only when non-null.
     */
    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    /**
     * Names the column that setValues fills with molName; null means no name column is written.
     */
    public void setMolNameField(String molNameField) {
        this.molNameField = molNameField;
    }

    public String getMolNameField() {
        return molNameField;
    }

    public void setMolName(String molName) {
        this.molName = molName;
    }

    public String getMolName() {
        return molName;
    }
}
