package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MutableMolIndexEntry;

import java.io.UnsupportedEncodingException;

/**
 * Cache store of molecule, reaction and query collections. The search structure is the persisted
 * SMILES (cd_smiles), or for query collections the persisted SMARTS (cd_smarts).
 */
public class GeneralCacheMolIndexStore extends CacheMolIndexStore {

    private final StructureCollectionType collectionType;

    /**
     * @param fpIntCount number of ints of the fingerprints
     * @param screenDescriptorLength byte count of the screen descriptors
     * @param collectionType type of the cached collection
     * @param secondaryStructureColumnName the column holding the original structure in
     *        cartridge mode, or null
     * @param allDataStoredInCache whether the original structures are kept too
     * @param rowidCached whether the row ids are kept
     */
    public GeneralCacheMolIndexStore(int fpIntCount, int screenDescriptorLength,
            StructureCollectionType collectionType, String secondaryStructureColumnName,
            boolean allDataStoredInCache, boolean rowidCached) {
        super(fpIntCount, screenDescriptorLength, secondaryStructureColumnName, allDataStoredInCache,
                rowidCached);
        this.collectionType = collectionType;
    }

    @Override
    void fillTypeSpecificData(StructureRecord structureRecord, MutableMolIndexEntry entry)
            throws UnsupportedEncodingException {
        // This must match GeneralCache.isSmartsCached: query collections use cd_smarts and every
        // other type uses cd_smiles.
        String searchStructure = collectionType == StructureCollectionType.QUERY_STRUCTURES
                ? structureRecord.getSmarts() : structureRecord.getSmiles();
        // When the record has no search structure, nothing is set, rather than an empty array.
        if (searchStructure != null) {
            // An UnsupportedEncodingException from the conversion is passed on to the caller.
            entry.setSearchStructure(ByteArrayConverterUtil.convertToByteArray(searchStructure));
        }
    }
}
