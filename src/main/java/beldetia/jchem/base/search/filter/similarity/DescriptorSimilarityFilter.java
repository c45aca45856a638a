/*
 * Scores targets by the dissimilarity between a molecular descriptor generated from the query
 * molecule and the descriptor data stored in each target's index entry. The constructor only reads
 * the descriptor type, settings, configuration, metric and threshold from the options and
 * collection metadata; the descriptors themselves are built lazily on the first accept call. After
 * that, each call reloads one reused target descriptor from the entry's data and compares it with
 * the query descriptor.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DescriptorSimilarityFilter implements SearchFilter {
    private static final Logger LOG = Logger.getLogger(DescriptorSimilarityFilter.class.getName());

    private final Molecule queryMol;
    private final String descriptorConfig;
    private final String type;
    private final String settings;
    private final boolean isDissimThresholdExcluded;
    private final float dissimilarityThreshold;
    private final String dissimilarityMetric;

    /**
     * Both descriptors are null until the first accept call builds them; the instance then keeps
     * targetDesc and overwrites its contents on every call.
     */
    private MolecularDescriptor queryDesc = null;
    private MolecularDescriptor targetDesc = null;
    /**
     * Set during initialization and read by accept; it is 0 when no metric is named.
     */
    private int metricIndex;

    public DescriptorSimilarityFilter(final ConfigurationContext configContext,
                                      final MolSetSearchInitializedData initializedData,
                                      final Molecule query
                                      ) throws PersistenceException {
        final JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        this.queryMol = query;

        final StructureCollectionMdMetaData mdMetaData
                = initializedData.getTargetCollectionMetaData().getMdMetaData(searchOptions.getDescriptorName());
        type = mdMetaData.getMDType();

        // A null type means the collection has no descriptor under the requested name, so
        // construction fails at once.
        if (type == null) {
            //not found
            throw new IllegalArgumentException("The descriptor \"" + searchOptions.getDescriptorName()
                    + "\" is not defined.");
        }
        settings = mdMetaData.getMDSettings();
        descriptorConfig = searchOptions.getDescriptorConfig();

        isDissimThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();

        dissimilarityThreshold = searchOptions.getDissimilarityThreshold();
        dissimilarityMetric = searchOptions.getDissimilarityMetric();
    }


    @Override
    public SearchFilterResult accept(final int cdId,
                                     final Supplier<ChemicalStructure> targetMoleculeSupplier,
                                     final MolIndexEntry targetMolIndexEntry,
                                     final boolean isNonHitCollected) throws FilterException {
        initDescriptors(targetMolIndexEntry);
        float dissim = queryDesc.getDissimilarity(targetDesc, metricIndex);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "dissim= " + dissim);
        }

        return new SearchFilterResult(
                DescriptorUtil.isHit(isDissimThresholdExcluded, dissim, dissimilarityThreshold),
                dissim);
    }

    private void initDescriptors(final MolIndexEntry targetMolIndexEntry) throws FilterException {
        // Initialization repeats until both fields are set; since targetDesc is assigned last, an
        // exception partway through leaves it null and the next call tries again.
        if (queryDesc == null || targetDesc == null) {
            //first initialization
            try {
                final MolecularDescriptor newQueryDesc = createMD(descriptorConfig, type, settings);
                // Cloned before the query is generated into the original, so the copy is taken
                // from the configured descriptor only.
                final MolecularDescriptor newTargetDesc = newQueryDesc.clone();

                newQueryDesc.generate(queryMol);
                // queryDesc must be assigned before getMetrixIndex, which reads it to look up the
                // metric.
                queryDesc = newQueryDesc;

                // Setting metric index
                metricIndex = getMetrixIndex();
                targetDesc = newTargetDesc;
            } catch (final Exception e) {
                throw new FilterException(e);
            }

            if (LOG.isLoggable(Level.FINER)) {
                String s = queryDesc.toString();
                LOG.log(Level.FINER, "query " + s + "...");
            }
        }

        // Runs on every call, replacing the target descriptor's contents with this entry's stored
        // data before the comparison.
        targetDesc.fromData(targetMolIndexEntry.getMdData());
    }


    private int getMetrixIndex() {
        if (dissimilarityMetric == null) {
            return 0;
        } else {
            return queryDesc.getDissimilarityMetricIndex(dissimilarityMetric);
        }
    }

    /**
     * Builds a descriptor of the given type with the given settings, and applies the screening
     * configuration only when one is given; being public and static, it needs no filter instance.
     */
    public static MolecularDescriptor createMD(String descriptorConfig, String mdType, String mdSettings)
            throws PersistenceException {
        final MolecularDescriptor descriptor = MolecularDescriptor.newInstance(mdType);
        descriptor.setParameters(mdSettings);

        if (descriptorConfig != null) {
            descriptor.setScreeningConfiguration(descriptorConfig);
        }

        return descriptor;
    }
}
