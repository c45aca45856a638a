/*
 * Builds search caches for structure collections and routes their creation through a CachePool.
 * DefaultJChemCacheFactory captures everything a cache needs, computes the fingerprint column
 * count from the collection metadata, and then builds a MarkushCache for Markush libraries or a
 * GeneralCache for every other collection type. The static createCache passes the pool the
 * collection's repository UUID, qualified name and validity timestamp, together with a supplier
 * that calls the factory. The remaining static helpers map descriptor names to descriptor table
 * names and load Markush descriptor settings from the metadata.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.search.JChemCacheFactory;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.GeneralCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cache.MarkushCache;
import beldetia.util.ConnectionHandler;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.sql.SQLException;

public class ComposingCacheFactory {

    public static class DefaultJChemCacheFactory implements JChemCacheFactory {
        
        private final CachePool cachePool;
        private final ConnectionHandler connectionHandler;
        private final TargetCollectionMetaData metaData;
        private final String[] mdDescriptors;
        /**
         * Boxed, so null can be stored; it is handed unchanged to whichever cache is built.
         */
        private final Boolean pinned;
        private final String indexedTableName;
        private final String indexedColumnName;
        private final boolean registrationNeeded;
        
        /**
         * Only stores its arguments without validating them; mdDescriptors is kept by reference,
         * so later changes to the caller's array show up here.
         */
        public DefaultJChemCacheFactory(
                CachePool cachePool, 
                ConnectionHandler connectionHandler, 
                TargetCollectionMetaData metaData, 
                String[] mdDescriptors,
                Boolean pinned,
                String indexedTableName,
                String indexedColumnName,
                boolean registrationNeeded) {
            this.cachePool = cachePool;
            this.connectionHandler = connectionHandler;
            this.metaData = metaData;
            this.mdDescriptors = mdDescriptors;
            this.pinned = pinned;
            this.indexedTableName = indexedTableName;
            this.indexedColumnName = indexedColumnName;
            this.registrationNeeded = registrationNeeded;
        }
        
        @Override
        public JChemCache createCache() throws PersistenceException {
            try {
                // Computed before the type switch so both cache kinds receive the same count; a
                // missing bit count fails here before any cache is built.
                int cfpColumnCount = getCfpColumnCount();
                int fpColumnCount = calculateTableFPColumnCount(cfpColumnCount);
                
                switch (metaData.getCollectionType()) {
                    case MARKUSH_LIBRARIES:
                        // Markush caches also need one descriptor table name per entry of
                        // mdDescriptors, derived from the qualified collection name.
                        return new MarkushCache(
                                connectionHandler,
                                metaData,
                                fpColumnCount,
                                cachePool,
                                ComposingCacheFactory.getMarkushDescriptorTables(metaData.getQualifiedCollectionName(), mdDescriptors),
                                pinned,
                                indexedTableName,
                                indexedColumnName,
                                registrationNeeded);
                    default: 
                        return new GeneralCache(
                                connectionHandler, 
                                metaData, 
                                fpColumnCount, 
                                cachePool,
                                pinned,
                                indexedTableName,
                                indexedColumnName,
                                registrationNeeded);
                }
            } catch (PersistenceException pe) {
                // Rethrown as is so a PersistenceException is not wrapped a second time by the
                // catch below.
                throw pe;
            } catch(Exception e) {
                // Wraps everything else, including SQLException and DatabaseSearchException from
                // the column counting, into the PersistenceException the interface declares.
                throw new PersistenceException(e);
            }
        }
        
        /**
         * Total columns are the int columns holding the bit fingerprint plus the structural
         * fingerprint columns; for example 16 plus 2 gives 18.
         */
        private int calculateTableFPColumnCount(int cfpColumnCount) throws SQLException, DatabaseSearchException {
            return cfpColumnCount +
                metaData.getNumberOfStructuralFPColumns();
        }

        private int getCfpColumnCount() throws SQLException, DatabaseSearchException {
            int numberOfBits = metaData.getNumberOfBits();
            // Integer.MIN_VALUE serves as the marker for absent fingerprint information, so it
            // must be checked before the bit count is translated.
            if( numberOfBits == Integer.MIN_VALUE ){
                    throw new DatabaseSearchException("No fingerprint information for "+metaData.getQualifiedCollectionName()+
                            "\n Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            int cfpColumnCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
            return cfpColumnCount;
        }
    }

    public static JChemCache createCache(
            CachePool cachePool,
            TargetCollectionMetaData metaData,
            JChemCacheFactory jchemCacheFactory) throws PersistenceException, SQLException, DatabaseSearchException {
        // The lambda is handed over uncalled; the pool decides whether the factory actually runs
        // for this UUID, name and timestamp.
        return cachePool.getOrCreateCache(
                metaData.getRepositoryMetaDataUUID(),
                metaData.getQualifiedCollectionName(),
                metaData.getValidityTimestamp(),
                () -> {
                    JChemCache jchemCache = jchemCacheFactory.createCache();
                    return jchemCache;
                });
    }

    public static String[] getMarkushDescriptorTables(
           String strucTableName, String[] mdDescriptors) {
        // Output matches the input's length and order; an empty array gives an empty result, and a
        // null array throws NullPointerException on length.
        String[] tables = new String[mdDescriptors.length];
        for (int ix = 0; ix < mdDescriptors.length; ix++) {
            tables[ix] = PersistenceUtil.getMdTableName(strucTableName, mdDescriptors[ix]);
        }

        return tables;
    }

    public static MarkushDescriptorParameters[] getMarkushDescriptorParameters(
           TargetCollectionMetaData metaData) throws MDParametersException, PersistenceException {
        // Descriptor names come from MarkushTableInfo, not from the caller, so the result has one
        // entry per known descriptor in that order.
        String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
        int descLength = markushDescriptorNames.length;
        MarkushDescriptorParameters[] markushDescriptorParameters = new MarkushDescriptorParameters[descLength];

        for (int descIndex = 0; descIndex < descLength; ++ descIndex) {
            // Looks up each descriptor's metadata by name and builds its parameters from the
            // stored settings; an invalid setting surfaces as MDParametersException.
            StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(markushDescriptorNames[descIndex]);
            markushDescriptorParameters[descIndex] = new MarkushDescriptorParameters(mdMetaData.getMDSettings());
        }

        return markushDescriptorParameters;
    }

}
