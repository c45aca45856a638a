/*
 * Holds collection metadata and starts a search by producing SearchContext objects. When the
 * configuration says hash screening runs in the database, it asks the subclass for IDs whose
 * stored hash matches the query's hash. It then lets the subclass build contexts from those IDs.
 * Otherwise it wraps every index entry the subclass supplies in a context. Helpers choose the
 * stored structure field for a collection type and pick between plain and Markush structure data.
 */
package beldetia.jchem.base.storage.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * The {@code TargetCollectionBase} class implements the first steps of the search.
 * It prepares the search context of the stored records in the database
 * for further filtering and comparing steps.
 *
 *
 */
public abstract class TargetCollectionBase implements TargetCollection {

    private final TargetCollectionMetaData metaData;
    /**
     * Copied from the metadata once at construction, so later changes in the name the metadata
     * reports are not seen.
     */
    private final String structureTable;

    protected TargetCollectionBase(TargetCollectionMetaData metaData) {
        this.metaData = metaData;
        this.structureTable = metaData.getQualifiedCollectionName();

    }

    /**
     * Returns markushData only when the collection type and the record's flags are both Markush
     * and getSupergraph is set. isMarkush[cnt] is marked for every Markush record in a Markush
     * collection, whether or not the supergraph is requested, and a null array is skipped.
     * Example: a Markush record with getSupergraph false sets isMarkush[cnt] to true but still
     * returns structure.
     */
    protected byte[] getStructureValue(StructureFlagSet flagSet, byte[] markushData, byte[] structure,
            boolean[] isMarkush, int cnt, boolean getSupergraph) throws PersistenceException {
        if (getCollectionType().isMarkush() && flagSet.isMarkush()) {
            if (isMarkush != null) {
                isMarkush[cnt] = true;
            }
            if (getSupergraph) {
                return markushData;
            }
        }
        return structure;
    }

    protected StructureCollectionType getCollectionType() throws PersistenceException {
        return getMetaData().getCollectionType();
    }

    @Override
    public TargetCollectionMetaData getMetaData() {
        return metaData;
    }


    /**
     * The field name of the prepared form of the structure, which is used for search in the structure table.
     */
    protected String getPreparedStructureFieldName() throws PersistenceException {
        // REACTIONS, MOLECULES and ANY_STRUCTURES share cd_smiles; any other type throws
        // IllegalArgumentException.
        switch (getCollectionType()) {
            case REACTIONS:
            case MOLECULES:
            case ANY_STRUCTURES: {
                return "cd_smiles";
            }
            case QUERY_STRUCTURES: {
                return "cd_smarts";
            }
            case MARKUSH_LIBRARIES: {
                return "cd_markush";
            }
            default:
                throw new IllegalArgumentException("Unexpected collection type: " + getCollectionType());
        }
    }


    protected String getStructureTable() {
        return structureTable;
    }


    /**
     * Bytes to megabytes rounded to two decimals. Example: 1000000 / 1048576 = 0.9537, times 100
     * gives 95.37, which rounds to 95, then divides back to 0.95.
     */
    protected double toMB(long size) {
        return Math.round(size / (1024.0) / (1024.0) * 100.0) / 100.0;
    }

    public CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(final ConfigurationContext configContext) throws PersistenceException {
        if (configContext.getFilteringOptions().isHashScreeningDoneInDB()) {

            TargetCollection.HitIterator screenedCdIds;

            // Always 0 here and passed unchanged to screenByHash; how it is used is up to the
            // subclass.
            int maxCount = 0;
            switch (configContext.getFilteringOptions().getHashScreeningMode()) {
                case PERSIST_STD_HASH_EQUALITY:
                    // Both modes screen with the query index entry's hash and differ only in the
                    // column compared: cd_hash or the tautomer hash field.
                    screenedCdIds = screenByHash(configContext.getQueryIndexEntry().getHash(), maxCount,
                            "cd_hash");
                    break;
                case PERSIST_TAU_HASH_EQUALITY:
                    screenedCdIds = screenByHash(configContext.getQueryIndexEntry().getHash(), maxCount,
                            CdTableField.TAUTOMER_HASH_FIELD.getFieldName());
                    break;
                default:
                    // Any other screening mode is rejected.
                    throw new IllegalArgumentException("Unknown hash screening option");
            }

            // Starts empty and goes to getResultFromScreen together with the screened IDs; this
            // method does not read it afterwards.
            IntVector nonCachedIDs = new IntVector();
            CloseableExIterator <SearchContext, PersistenceException> resultFromScreen = getResultFromScreen(configContext, screenedCdIds, nonCachedIDs);
            return resultFromScreen;

        } else {
            // Without database screening, one context is created per index entry, lazily as the
            // caller iterates; close has nothing to release.
            final Iterator<MolIndexEntry> indexEntries = getIndexEntries().iterator();
            return new CloseableExIterator<SearchContext, PersistenceException>() {

                public void close() throws PersistenceException {}

                public boolean hasNext() throws PersistenceException {
                    return indexEntries.hasNext();
                }
                public SearchContext next() throws PersistenceException {
                    return ContextFactory.createSearchContext(configContext, indexEntries.next());
                }
            };
        }
    }

    /**
     * Returns a new, empty, mutable list here; the configuration is not used.
     */
    protected List<SearchContext> createSearchContextList(ConfigurationContext configContext) throws PersistenceException {
        return new ArrayList<SearchContext>();
    }


    /* locking */
    public Lock getReadLock() {
        // Each call returns a new AlwaysAllowLock, not a shared instance; the write lock below
        // does the same.
        return new AlwaysAllowLock();
    }


    public Lock getWriteLock() {
        return new AlwaysAllowLock();
    }

    /**
     * Gets all the {@link MolIndexEntry} instances in the collection.
     */
    protected abstract Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException;

    protected abstract HitIterator screenByHash(int screeningHash, int maxCount, String hashField) throws PersistenceException;

    protected abstract CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(ConfigurationContext configContext, HitIterator hitIterator, IntVector nonCachedIDs) throws PersistenceException;


}
