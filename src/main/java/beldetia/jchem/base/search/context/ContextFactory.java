/*
 * Creates search and result contexts for target index entries. An entry backed by a columnwise
 * store yields a columnwise context built from its cache index, and it binds that store into the
 * configuration on first use. Any other entry yields a simple context that holds the entry itself.
 * Result contexts are either copied from existing ones or built from raw values, with zero
 * dissimilarity selecting the non-similarity variant.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.index.columnwise.ColumnwiseStoreIndexEntry;
import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;

import java.util.logging.Logger;

public class ContextFactory {
    public static final MolIndexEntry POISON = new MutableMolIndexEntry(-1);
    private static final Logger LOGGER = Logger.getLogger(ContextFactory.class.getName());

    public static SearchContext createSearchContext(ConfigurationContext configContext, MolIndexEntry tIndexEntry) {
        final int columnwiseIndex = handleColumnwiseStore(configContext, tIndexEntry);
        // A non-negative cache index selects the columnwise context. A negative index, including
        // the -1 returned for non-columnwise entries, falls back to the simple context.
        if (columnwiseIndex >= 0) {
            return new ColumnwiseSearchContext(configContext, columnwiseIndex);
        }
        return new SimpleSearchContext(configContext, tIndexEntry);

    }

    public static SearchContext createSimilaritySearchContext(ConfigurationContext configContext, MolIndexEntry tIndexEntry, float dissimilarity) {
        final int columnwiseIndex = handleColumnwiseStore(configContext, tIndexEntry);
        if (columnwiseIndex >= 0) {
            return new ColumnwiseSimilaritySearchContext(configContext, columnwiseIndex, dissimilarity);
        }
        return new SimpleSimilaritySearchContext(configContext, tIndexEntry, dissimilarity);
    }

    public static ResultContext createResultContext(ResultContext context) {
        return createResultContext(context.getCdId(), context.getDissimiliraty(), context.getExtraInformation());
    }

    public static ResultContext createResultContext(int cdId, float dissimilarity, byte[] extraInformation) {
        // Only an exact 0.0f selects the default result context. Any other value, even a tiny one,
        // produces a similarity result context.
        if (dissimilarity == 0.0f) {
            return new DefaultResultContext(cdId, extraInformation);
        } else {
            return new SimilarityResultContext(cdId, dissimilarity, extraInformation);
        }
    }


    /**
     * Returns the entry's cache index for columnwise entries and -1 otherwise. As a side effect,
     * it binds the entry's store to the configuration or rejects a store that differs from the one
     * already bound.
     */
    private static int handleColumnwiseStore(ConfigurationContext configContext,
                                             MolIndexEntry entry) {
        if (entry instanceof ColumnwiseStoreIndexEntry) {
            final ColumnwiseStoreIndexEntry cwEntry = (ColumnwiseStoreIndexEntry)entry;
            final MolIndexColumnwiseStore store = cwEntry.getCorrespondingStore();
            if (configContext.getMolIndexStore() == null) {
                configContext.setMolIndexStore(store);
            } else if (configContext.getMolIndexStore() != store) {
                LOGGER.severe("The config context's store: " + configContext.getMolIndexStore());
                LOGGER.severe("The mol index entry's store: " + store);
                throw new IllegalArgumentException("Only one index store is supported at a time.");
            }
            return cwEntry.getCacheIndex();
        } else {
            return -1;
        }
    }

    public static ResultContext createResultContext(final MolIndexEntry ctx) {
        // Builds a view that reads the entry's fields on each call rather than copying them. The
        // view always reports a dissimilarity of 0.
        return new ResultContext() {
            @Override
            public byte[] getExtraInformation() {
                return ctx.getExtraInformation();
            }

            @Override
            public int getCdId() {
                return ctx.getCdId();
            }

            @Override
            public float getDissimiliraty() {
                return 0;
            }
        };
    }
}
