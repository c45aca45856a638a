/*
 * Turns input molecules into UpdateHandler.RowData objects that are stored into one table with one
 * set of converter settings. Each constructor takes a template StructureRecord and builds one
 * StructureRecordMaker from the update metadata and the compression, insert or modify,
 * empty-structure, chemical-term error, chemical-term calculation and chiral flag settings.
 * getRowData clones the template for each molecule and has the maker fill the clone. It then
 * passes the record, the maker and the input to convertToRowData. That method reads some values
 * from the maker's current state, so it must run right after insertRecord for the same molecule.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerCreator;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.file.MolRecord;
import beldetia.util.ConnectionHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * RowData creator based on an input molecule.
 * All RowData objects are to be stored into the same table
 * with the same converter settings.
 */
public class RowDataCreator {

    /**
     * Pairs a RowData with the StructureRecord it was built from, so callers get both from one
     * call.
     */
    public static class RowDataWithStructureRecord {
        private UpdateHandler.RowData rowData;
        private StructureRecord structureRecord;

        public RowDataWithStructureRecord(UpdateHandler.RowData rowData, StructureRecord structureRecord) {
            this.rowData = rowData;
            setStructureRecord(structureRecord);
        }

        public UpdateHandler.RowData getRowData() {
            return rowData;
        }

        public void setRowData(UpdateHandler.RowData rowData) {
            this.rowData = rowData;
        }

        public StructureRecord getStructureRecord() {
            return structureRecord;
        }

        public void setStructureRecord(StructureRecord structureRecord) {
            this.structureRecord = structureRecord;
        }
    }

    /**
     * Template record, cloned for every input molecule being processed.
     */
    private final StructureRecord emptyStructureRecord;
    /**
     * Configured once in the constructor and reused for every molecule; after each insertRecord it
     * holds that molecule's state, which convertToRowData reads.
     */
    private final StructureRecordMaker structureRecordMaker;
    /**
     * Lazily built result of getEmptyRowData; null until the first call.
     */
    private RowDataWithStructureRecord emptyRowDataWithStructureRecord;

    /**
     * Input molecules are interpreted according to the structure collection of the given table.
     *
     * @param inserting is it inserting or modifying input molecule
     */
    public RowDataCreator(ConnectionHandler ch, String tableName, boolean compressingAllowed,
                          boolean inserting, boolean emptyStructuresAllowed,
                          boolean ignoreCTErrors, boolean chemTermCalcNeeded,
                          boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        // The table's structure collection supplies both the template record and the descriptor
        // names, types and settings that go into the update metadata.
        StructureCollection sc = PersistenceObjectFactory.createStructureCollection(ch, tableName);
        StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
        emptyStructureRecord = sc.getEmptyStructureRecord();
        UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(
                scmd,
                inserting,
                sc.getDescriptorNames(true),
                sc.getDescriptorNames(false),
                sc.getDescriptorTypes(),
                sc.getDescriptorSettings());

        // The maker is built from the metadata first, then the four behaviour flags are copied
        // onto it; later constructors repeat the same sequence.
        structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(compressingAllowed, updateHandlerMetaData, tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag( chiralFlag );
    }

    /**
     * Same as the constructor above, except the structure collection is resolved with the indexed
     * table and column names as well.
     */
    public RowDataCreator(ConnectionHandler ch, String tableName, boolean compressingAllowed,
                          boolean inserting, String indexedTableName, String indexedColumnName,
                          boolean emptyStructuresAllowed, boolean ignoreCTErrors, boolean chemTermCalcNeeded,
                          boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        StructureCollection sc = PersistenceObjectFactory.createStructureCollection(
                ch, tableName, indexedTableName, indexedColumnName);
        StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
        emptyStructureRecord = sc.getEmptyStructureRecord();
        UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(
                scmd,
                inserting,
                sc.getDescriptorNames(true),
                sc.getDescriptorNames(false),
                sc.getDescriptorTypes(),
                sc.getDescriptorSettings());

        structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(compressingAllowed, updateHandlerMetaData, tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag( chiralFlag );
    }

    /**
     * Input molecules are interpreted according to the given metadata.
     *
     * @param inserting is it inserting or modifying input molecule
     */
    public RowDataCreator(UpdateHandlerMetaData updateHandlerMetaData, String tableName,
                          StructureRecord emptyStructureRecord, boolean compressingAllowed,
                          boolean inserting, boolean emptyStructuresAllowed, boolean ignoreCTErrors,
                          boolean chemTermCalcNeeded, boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {

        // No database access here: the caller supplies the metadata and the template, and
        // getRowData clones the template rather than filling it.
        this.emptyStructureRecord = emptyStructureRecord;
        structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(compressingAllowed, updateHandlerMetaData, tableName);
        structureRecordMaker.setEmptyStructuresAllowed(emptyStructuresAllowed);
        structureRecordMaker.setIgnoreCTErrors(ignoreCTErrors);
        structureRecordMaker.setChemTermCalcNeeded(chemTermCalcNeeded);
        structureRecordMaker.setSetChiralFlag( chiralFlag );
    }

    /**
     * Builds the row for one molecule; the MolRecord wraps the raw input with a null second
     * argument.
     */
    public RowDataWithStructureRecord getRowData(InputData molData) throws StructureRecordMakerException {
        MolRecord mr = new MolRecord(molData, null);
        // Cloning keeps the template empty, so values filled in for one molecule don't carry over
        // into the next.
        StructureRecord sr = emptyStructureRecord.clone();

        // Fills the clone from the molecule and may throw StructureRecordMakerException; the
        // maker's per-molecule state is updated here too.
        structureRecordMaker.insertRecord(mr, sr);

        try {
            UpdateHandler.RowData rd = convertToRowData(sr, structureRecordMaker, molData);
            return new RowDataWithStructureRecord(rd, sr);
        } catch (UnsupportedEncodingException e) {
            // Encoding failures are rewrapped, so callers handle only
            // StructureRecordMakerException.
            throw new StructureRecordMakerException(e);
        }
    }

    /**
     * Built once from EMPTY_STRUCTURE_AS_BYTES and returned as the same instance on every later
     * call, so a caller that changes it through its setters changes what later callers get.
     */
    public RowDataWithStructureRecord getEmptyRowData() throws StructureRecordMakerException {
        if (emptyRowDataWithStructureRecord == null) {
            emptyRowDataWithStructureRecord = getRowData(new InputData(TableInfo.EMPTY_STRUCTURE_AS_BYTES));
        }
        return emptyRowDataWithStructureRecord;
    }

    /**
     * Copies data from a filled record, and from the maker's state for the most recent
     * insertRecord call, into a new RowData; a null record yields null.
     */
    public static UpdateHandler.RowData convertToRowData(StructureRecord structureRecord,
                                            StructureRecordMaker structureRecordMaker,
                                            InputData molData)
            throws UnsupportedEncodingException {

        if (structureRecord == null) {
            return null;
        }
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        rd.molString = molData.getAsByteArray();

        // ensure a default value when no structure bytes are available
        if (rd.molString == null || rd.molString.length == 0) {
            // A null or zero-length input is stored as the empty-structure bytes, so the structure
            // column always gets a value.
            rd.molString = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }

        rd.fingerprint = structureRecord.getFingerPrints();
        rd.hashCode = structureRecord.getHash();
        rd.molWeight = structureRecord.getMolWeight();

        rd.formula = structureRecord.getFormula();
        rd.sortableFormula = structureRecord.getSortableFormula();
        rd.smiles = structureRecord.getSmiles();
        // for Markush query
        if (rd.smiles == null)
            rd.smiles = structureRecord.getSmarts();
        // When the record has no flag set, both booleans are false and rd.flags is null.
        StructureFlagSet flags = structureRecord.getFlags();
        if (flags == null) {
            rd.noRingInfoInFP = false;
            rd.reactionMappingIncomplete = false;
        } else {
            rd.noRingInfoInFP = flags.isNoRingInfoInFp();
            rd.reactionMappingIncomplete = flags.isReactionMappingIncomplete();
        }

        rd.setMarkushData(structureRecord.getMarkushData());
        // Molecule, chemical-term values and tautomer come from the maker, not the record, so they
        // describe whatever molecule it processed last.
        rd.molecule = structureRecordMaker.getMolecule();
        rd.chemTermColValues = structureRecordMaker.getChemTermColValues();
        rd.tautomer = structureRecordMaker.getTautomer();

        rd.flags = flags == null ? null : flags.toString();
        // for exact tautomer search and tautomer fragment search
        rd.setTautomerHashCode(structureRecord.getTautomerHash());
        rd.setTautomerFragmentHashCode(structureRecord.getTautomerFragmentHash());
        // for tautomer similarity search
        rd.setScreenDescriptor(structureRecord.getScreenDescriptor());
        // molecule name field value
        Object value = structureRecord.getValue(structureRecordMaker.getMolNameField());
        // The name column value is stored as its toString form, or null when the record has no
        // value for that field.
        rd.molName = value == null ? null : value.toString();

        // for Markush structures
        int descriptorCount = structureRecord.getMarkushDescriptorCount();
        // The outer array has one slot per Markush descriptor, so a count of zero gives an empty
        // array; slot i holds the record's i-th descriptor bytes.
        rd.setDescriptorData(new byte[descriptorCount][]);
        for (int i = 0; i < descriptorCount; i++) {
            rd.getDescriptorData()[i] = structureRecord.getMarkushDescriptor(i);
        }

        return rd;
    }

    /**
     * Exposes the shared maker, whose state changes with every getRowData call.
     */
    public StructureRecordMaker getStructureRecordMaker() {
        return structureRecordMaker;
    }
}
