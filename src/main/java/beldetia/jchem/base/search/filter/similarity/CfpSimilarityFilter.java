/*
 * Scores each target by the dissimilarity between the query's chemical fingerprint and the
 * fingerprint stored in the target's index entry, and reports a hit by comparing that score with
 * the configured threshold. The constructor fixes one of three scoring paths. Reaction collections
 * decode the stored data as a ReactionFingerprint. Other collections with a named metric use a
 * SimilarityCalculator built from that metric, and without a metric the query fingerprint in longs
 * goes to LongFingerprintSimilarityCalculator. Query-side state is prepared once, so accept only
 * reads the target entry.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.screen.util.BinaryDataUtil;

import java.text.ParseException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CfpSimilarityFilter implements SearchFilter {
    public static final Logger LOGGER = Logger.getLogger(CfpSimilarityFilter.class.getName());

    //for structure search
    private final SimilarityCalculator<int[]> simCalc;
    //for reaction search
    private final int metricIndex;
    private final SimilarityCalculator<Fingerprint> defaultSimilarityCalculator;

    private final boolean isReactionTable;
    /**
     * Number of ints in a fingerprint; on reaction collections it sets how many bytes of the
     * stored data are decoded.
     */
    private final int cfpCount;
    private final ReactionFingerprint reactionFingerprint;

    private final double threshold;
    private final boolean dissimilarityThresholdExcluded;


    public CfpSimilarityFilter(final ConfigurationContext configContext,
                               final MolSetSearchInitializedData initializedData) {
        final JChemSearchOptions searchOptions = configContext.getSearchOptions();

        String metricStr = searchOptions.getDissimilarityMetric();
        cfpCount = initializedData.getCfpCount();
        isReactionTable = initializedData.getTargetCollectionMetaData().getCollectionType() == StructureCollectionType.REACTIONS;
        reactionFingerprint = initializedData.getReactionFingerprint();

        // Reaction collections use the metric named in the options, or the fingerprint's default
        // metric when none is given; simCalc stays null because this path never reads it.
        if (isReactionTable) {
            metricIndex = metricStr != null ? reactionFingerprint.getMetricIndex(metricStr) :
                    reactionFingerprint.getDefaultMetricIndex();
            simCalc = null;
        } else {
            metricIndex = 0;

            // Parsing or calculator errors surface as IllegalArgumentException, so a bad metric
            // string fails at construction rather than on each target.
            if (metricStr != null) {
                try {
                    metricStr = getMetricStringWithParameters(searchOptions);

                    int cfpCount = initializedData.getCfpCount();
                    simCalc = SimilarityCalculatorFactory.create(metricStr, 0, cfpCount);

                    final int[] queryFingerprintInInts = configContext.getFingerprintInInts();

                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "cfpCount=" + cfpCount + ", query fingerprint length="
                                + queryFingerprintInInts.length + "; "
                                + InHouseDefaultParser.intArray2String(queryFingerprintInInts));
                    }

                    simCalc.setQueryFingerprint(queryFingerprintInInts);
                } catch (ParseException | SimilarityException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                simCalc = null;
            }
        }

        threshold = searchOptions.getDissimilarityThreshold();
        dissimilarityThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "threshold=" + threshold + ", dissimilarityThresholdExcluded=" + dissimilarityThresholdExcluded);
        }

        // Built on every path, though it is only used for non-reaction collections without a
        // metric.
        defaultSimilarityCalculator = new LongFingerprintSimilarityCalculator(configContext.getFingerprintInLongs());
    }

    /**
     * The returned result keeps the dissimilarity alongside the hit decision from
     * DescriptorUtil.isHit.
     */
    @Override
    public SearchFilterResult accept(final int cdId,
                                     final Supplier<ChemicalStructure> targetMolecule,
                                     final MolIndexEntry targetMolIndexEntry, final boolean isNonHitCollected) throws FilterException {
        final Fingerprint targetFp = targetMolIndexEntry.getFingerprint();

        float dissimilarity = calculateDissimilarity(targetFp);

        return new SearchFilterResult(
                DescriptorUtil.isHit(dissimilarityThresholdExcluded, dissimilarity, threshold),
                dissimilarity);
    }


    private float calculateDissimilarity(final Fingerprint targetFp)  {
        if (isReactionTable) {
            // Copy the stored fingerprint into a buffer of cfpCount ints
            final byte[] rfp = new byte[cfpCount * 4];
            // The stored data must be at least cfpCount ints long: with cfpCount 16 the buffer
            // holds 64 bytes, and arraycopy throws IndexOutOfBoundsException if fewer are
            // available, while any bytes beyond the buffer are ignored.
            final byte[] fpInBytes = BinaryDataUtil.getFingerprintInBytes(targetFp.asArray());
            System.arraycopy(fpInBytes, 0, rfp, 0, rfp.length);

            // A fresh fingerprint is made on each call and given the query's parameters, so the
            // stored bytes decode with the same layout.
            final ReactionFingerprint databaseRFP = new ReactionFingerprint();
            databaseRFP.setParameters(reactionFingerprint.getParameters());
            databaseRFP.fromData(rfp);

            return reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
        }

        // A SimilarityException here, for example from mismatched query and target data, becomes
        // an unchecked IllegalArgumentException.
        try {
            // Without a metric the comparison runs on the fingerprint's long words in
            // LongFingerprintSimilarityCalculator.
            if (simCalc == null) {
                return defaultSimilarityCalculator.getDissimilarity(targetFp);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "target: " + InHouseDefaultParser.intArray2String(targetFp.asArray()));
            }

            return simCalc.getDissimilarity(targetFp.asArray());
        } catch (SimilarityException e) {
            throw new IllegalArgumentException("Not compatible query and target fingerprint data.", e);
        }
    }

    /**
     * Appends the metric parameters to the metric name with one semicolon between them: metric M
     * with parameters p=1 gives M;p=1, and parameters ;p=1 also give M;p=1 because no second
     * separator is added. Null or empty parameters leave the name unchanged.
     */
    private String getMetricStringWithParameters(JChemSearchOptions searchOptions) {
        final String metric = searchOptions.getDissimilarityMetric();
        final String param = searchOptions.getDissimilarityMetricParameters();

        if (param != null && !param.isEmpty()) {
            final String separator = param.charAt(0) == ";".charAt(0) ? "" : ";";
            return metric + separator + param;
        }
        return metric;
    }
}
