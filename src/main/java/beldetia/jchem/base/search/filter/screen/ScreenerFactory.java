/*
 * Builds the screener for a target collection, choosing by collection type, and caches the Markush
 * descriptor parameters that screener needs. Markush library collections get a MarkushScreener
 * holding one parameters object per Markush descriptor name, and every other type gets a
 * GeneralScreener. The parameters are kept in a static, size-bounded cache keyed by the descriptor
 * settings text, so collections whose settings text matches share one parsed object.
 */
package beldetia.jchem.base.search.filter.screen;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.GeneralScreener;
import beldetia.jchem.base.search.MarkushScreener;
import beldetia.jchem.base.search.Screener;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.MarkushTableInfo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class ScreenerFactory {

    static public Screener createCache(final TargetCollection targetCollection) throws PersistenceException {
        final TargetCollectionMetaData metaData = targetCollection.getMetaData();

        switch (metaData.getCollectionType()) {
            case MARKUSH_LIBRARIES:
                return new MarkushScreener(metaData.getCollectionType(),
                        metaData.getQualifiedCollectionName(),
                        1000,
                        getMarkushDescriptorParameters(metaData)
                );
            default:
                return new GeneralScreener(metaData.getCollectionType(),
                        metaData.getQualifiedCollectionName(),
                        1000
                );
        }
    }

    /**
     * Shared by all callers of createCache; Guava evicts entries once more than 512 distinct
     * settings strings are held.
     */
    private static final Cache<String, MarkushDescriptorParameters> markushDescriptorCache
            = CacheBuilder.newBuilder()
            .maximumSize(512)
            .build();

    private static MarkushDescriptorParameters[] getMarkushDescriptorParameters(final TargetCollectionMetaData metaData)
            throws MDParametersException, PersistenceException {
        final String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
        final int descLength = markushDescriptorNames.length;

        final MarkushDescriptorParameters[] markushDescriptorParameters = new MarkushDescriptorParameters[descLength];

        // The index moves only after a successful cache lookup, and a failed load throws out of
        // the method, so the loop never revisits an index.
        for (int descIndex = 0; descIndex < descLength; ) {
            final StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(markushDescriptorNames[descIndex]);
            String mdSettings = mdMetaData.getMDSettings();
            // Guava caches reject null keys, so all collections without settings map onto one key.
            if (mdSettings == null) {
                mdSettings = "";
            }
            try {
                // On a miss Guava runs the loader for the key and stores its result; on a hit the
                // loader is not called.
                markushDescriptorParameters[descIndex] = markushDescriptorCache.get(mdSettings, new MarkushDescriptorLoader(mdMetaData));
                descIndex++;
            } catch (ExecutionException e) {
                // ExecutionException wraps the exception thrown by the loader.
                throw new PersistenceException(e);
            }
        }

        return markushDescriptorParameters;
    }

    private static class MarkushDescriptorLoader implements Callable<MarkushDescriptorParameters> {

        private final StructureCollectionMdMetaData mdMetaData;

        MarkushDescriptorLoader(StructureCollectionMdMetaData mdMetaData) {
            this.mdMetaData = mdMetaData;
        }

        @Override
        public MarkushDescriptorParameters call() throws Exception {
            return new MarkushDescriptorParameters(mdMetaData.getMDSettings());
        }
    }

}
