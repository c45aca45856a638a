/*
 * Derives fingerprint sizes for one structure table from its metadata once, in the constructor. It
 * also builds the combined fingerprint generator and the reaction fingerprint lazily, caching each
 * after the first request. The boolean flags mark that a build was attempted, so neither object is
 * built twice even when the result is null.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is intended to be a general collection of the FPs of the table
 * such that the caches can use these in their implementations
 */
public class FingerprintDataContainer {

    private static final Logger LOG = Logger.getLogger(FingerprintDataContainer.class.getName());

    private final TargetCollectionMetaData targetCollectionMetaData;

    /**
     * the total number of 32 bit integer
     */
    private final int cfpCount;
    /**
     * Number of structural fingerprint columns in the table.
     */
    private final int structuralFPCount;
    /**
     * Total column count: chemical hashed ints plus structural columns.
     */
    private final int fpCount;
    private final Boolean reactionTable;

    private final int numberOfBits;
    private final int numberOfOnes;
    private final int numberOfEdges;
    private final String keys;
    /**
     * Int length handed to the combined generator.
     */
    private final int fpInts;

    // The generation of these FP's are a bit costly so it is important that they are not created more than once if not needed!
    private CombinedFingerprintGenerator combinedFp = null;
    private boolean combinedFingerprintCalculated = false;

    private ReactionFingerprint reactionFingerprint = null;
    private boolean reactionFingerprintCalculated = false;

    FingerprintDataContainer(TargetCollectionMetaData targetCollectionMetaData) {
        this.targetCollectionMetaData = targetCollectionMetaData;
        this.reactionTable = targetCollectionMetaData.getCollectionType() == StructureCollectionType.REACTIONS;

        this.numberOfBits = targetCollectionMetaData.getNumberOfBits();
        this.numberOfOnes = targetCollectionMetaData.getNumberOfOnes();
        this.numberOfEdges = targetCollectionMetaData.getNumberOfEdges();
        // a chemical fp will have 32 bit integers assosiated with the number of bits
        this.cfpCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);

        this.structuralFPCount = targetCollectionMetaData.getNumberOfStructuralFPColumns();
        this.fpCount = cfpCount + structuralFPCount;
        // Requires the derived int count to equal the table's chemical hashed column count.
        assert fpCount == targetCollectionMetaData.getNumberOfChemicalHashedFPColumns()
                + targetCollectionMetaData.getNumberOfStructuralFPColumns();

        this.keys = targetCollectionMetaData.getStructuralKeys();
        // Reaction tables pass a quarter of the int count, using integer division: 16 ints give 4,
        // and 18 ints also give 4.
        this.fpInts = reactionTable ? cfpCount / 4 : cfpCount;
    }

    /**
     * On IOException the generator is left null but still marked as calculated, so the failure is
     * logged once and later calls return null without retrying.
     */
    private void calcCombinedFingerPrint(Standardizer queryStandardizer, JChemSearchOptions searchOptions) {
        try {
            combinedFp = new CombinedFingerprintGenerator(structuralFPCount, keys, queryStandardizer, fpInts, numberOfEdges, numberOfOnes, searchOptions);

        } catch (IOException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            combinedFp = null;
        }
        combinedFingerprintCalculated = true;
    }

    /**
     * Length, set bits per pattern and bond count come straight from the table metadata.
     */
    private void calcReactionFingerprint() {
        RFParameters params = new RFParameters();
        params.setBitCount(targetCollectionMetaData.getNumberOfOnes());
        params.setBondCount(targetCollectionMetaData.getNumberOfEdges());
        params.setLength(targetCollectionMetaData.getNumberOfBits());
        reactionFingerprint = new ReactionFingerprint(params);
        reactionFingerprintCalculated = true;
    }

    /*
     * returns the same object for later calls
     */
    public CombinedFingerprintGenerator getCombinedFp(Standardizer queryStandardizer, JChemSearchOptions searchOptions) {
        if (!combinedFingerprintCalculated) {
            calcCombinedFingerPrint(queryStandardizer, searchOptions);
        }
        return combinedFp;
    }


    public int getFpCount() {
        return fpCount;
    }

    public int getCfpCount() {
        return cfpCount;
    }

    public int getStructuralFPCount() {
        return structuralFPCount;
    }

    private boolean isReactionTable() {
        return reactionTable;
    }

    /*
     * return the same object for later calls
     */
    public ReactionFingerprint getReactionFingerprint() {
        if (!reactionFingerprintCalculated && isReactionTable()) {
            calcReactionFingerprint();
        }
        return reactionFingerprint;
    }


}
