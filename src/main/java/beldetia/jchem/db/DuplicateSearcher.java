package beldetia.jchem.db;

import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Searches for duplicates in the given colletion, either a counterpart that had the same molecules hash code and
 * randomized smiles, or without pre-calculated data, for duplicates. Returns the ID of the duplicate record,
 * if exists, {@code -1} otherwise.
 *
 */
public class DuplicateSearcher {
    private final MolSetSearch molSetSearch;
    private final CurrentTargetCollection targetCollection;
    private final boolean isUpdate;
    private final boolean usesCache;   // if the target collection uses cached data
    
    /** 
     * The searcher does an exact structure search over the given structure collection with 
     * the given molecule to find duplicates.
     * 
     * @param ch the connection handler
     * @param structureCollection the collection to search in
     * @param isUpdate if the searcher wants to search for duplicates if an update operation 
     *                 wants to change molecule 'molIdx' to 'molecule'. 
     * 
     * @throws PersistenceException 
     */
    public DuplicateSearcher(ConnectionHandler ch, StructureCollection structureCollection, boolean isUpdate) throws PersistenceException {
        this(ch, structureCollection, null, null, isUpdate);
    }
    
    /**
     * The searcher does an optimized of exact searc hover the given structure collection with the given molecule 
     * to find duplicates. If an indexed table name is given, the target collection is created on that
     * cartridge table, otherwise on the structure collection itself.
     * 
     * @param ch the connection handler
     * @param structureCollection the collection to search in
     * @param isUpdate if the searcher wants to search for duplicates if an update operation 
     *                 wants to change molecule 'molIdx' to 'molecule'. 
     * @throws PersistenceException 
     */
    public DuplicateSearcher(ConnectionHandler ch, StructureCollection structureCollection, String indexedTableName, String indexedColumn, boolean isUpdate) throws PersistenceException {
       
        this.isUpdate = isUpdate;
        // Search type 5 is documented at this call as exact search.
        JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.DUPLICATE); // exact search
       
        try {
           
            if (indexedTableName != null) {
                this.targetCollection = MolSetSearchFactory.createTargetCollectionOnCartridgeTable(ch, structureCollection, indexedTableName, indexedColumn);
            } else {
                targetCollection = MolSetSearchFactory.createTargetCollection(ch, structureCollection);
            }
           
            // The target collection is created first because the search is built on top of it.
            molSetSearch = MolSetSearchFactory.createSearch(ch, targetCollection, searchOptions, indexedTableName, indexedColumn);
            molSetSearch.setStandardizationDisabled(true);
            // For an update, the record being changed may itself be one hit, so two results are
            // enough to tell whether another record matches.
            int maxResultCount = isUpdate ? 2 : 1;  // enough to find if there are more than one records
            searchOptions.setMaxResultCount(maxResultCount);
            molSetSearch.setSearchOptions(searchOptions);
            
            // updates the target collection if needed; the result tells whether a cache is used
            usesCache = targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(molSetSearch.getSearchOptions()));
            
        } catch (Exception e) {
           throw new PersistenceException(e);
        }
    }
    
    /**
     * The searcher does an optimized of exact search over the given collection with the given molecule 
     * to find duplicates.
     * 
     * @param targetCollection the collection to search in
     * @param isUpdate if the searcher wants to search for duplicates if an update operation 
     *                 wants to change molecule 'molIdx' to 'molecule'. 
     * @throws PersistenceException 
     */
    public DuplicateSearcher(CurrentTargetCollection targetCollection, String indexedTableName, String indexedColumn,  boolean isUpdate) throws PersistenceException {
       
        this.isUpdate = isUpdate;
        
        this.targetCollection = targetCollection;
        
        JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.DUPLICATE); // exact search
       
        try {
                       
            // Built directly on the supplied collection with a timer of -1, and without the
            // factory, unlike the other constructor.
            molSetSearch = new MolSetSearch(Logger.getLogger(""));
            
            molSetSearch.setTargetCollection(targetCollection);
            molSetSearch.setTimer(new DefaultTimer(-1L));
            molSetSearch.setSearchOptions(searchOptions);
            // updates the target collection if needed; the result tells whether a cache is used
            usesCache = targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(molSetSearch.getSearchOptions()));
            
            molSetSearch.setStandardizationDisabled(true);
           
            int maxResultCount = isUpdate ? 2 : 1;  // enough to find if there are more than one records
            
            searchOptions.setMaxResultCount(maxResultCount);
            
            // The options are set again here because the maximum result count was changed after
            // the first call.
            molSetSearch.setSearchOptions(searchOptions);
          
        } catch (Exception e) {
           throw new PersistenceException(e);
        }
    }
    
    public boolean hasDuplicate(Molecule molecule, Integer hash, String smilesOrSmarts, Long id) throws PersistenceException, IOException, DatabaseSearchException, SQLException {
        return searchDuplicateID(molecule, hash, smilesOrSmarts, id) != -1;
    }
     
    public boolean hasDuplicate(Molecule molecule, Long id) throws PersistenceException, IOException, DatabaseSearchException, SQLException {
        int searchDuplicateID = searchDuplicateID(molecule, id);
        return searchDuplicateID != -1;
    }

    public int searchDuplicateID(Molecule molecule, Integer hash, String smilesOrSmarts, Long id) throws PersistenceException, IOException, DatabaseSearchException, SQLException {
           
        // A cached collection can become stale between searches, for example after inserts, so it
        // is refreshed before every query.
        if (usesCache) {
            targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(molSetSearch.getSearchOptions()));
        }
        
        molSetSearch.setQueryStructure(molecule);
        
        // A null hash or SMILES leaves the search to compute these values from the molecule.
        molSetSearch.setPreCalculatedHashCode(hash);
        
        molSetSearch.setPreCalculatedSmiles(smilesOrSmarts);
        
        // Hits from the previous query are cleared; without this step they would be returned
        // again.
        molSetSearch.cleanResults();
        
        molSetSearch.run();
        
        return checkResults(id);
    }
    
    public int searchDuplicateID(Molecule molecule, Long id) throws PersistenceException, IOException, DatabaseSearchException, SQLException {
       
        if (usesCache) {
            targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(molSetSearch.getSearchOptions()));
        }
        
        molSetSearch.setQueryStructure(molecule);
        
        molSetSearch.cleanResults();
        
        molSetSearch.run();
            
        return checkResults(id);
    }

    
    /**
     * Returns the ID of the first hit, or -1 when nothing is found. In update mode, id must be
     * non-null, and the hit equal to id is skipped because it is the record being updated.
     */
    private int checkResults(Long id) {
        List<ResultContext> hits = molSetSearch.getResults();
       
        if (isUpdate) {
            // one of the hits should be ourselves
            for (int i = 0; i < hits.size(); i++) {
                if (hits.get(i).getCdId() != id.longValue()) {
                    return hits.get(i).getCdId();
                }
            }
            return -1;
        } else {
            // any hit means duplicate
            if (hits.size() > 0) {
                return hits.get(0).getCdId();
            } else {
                return -1;
            }
        }
    }

    /**
     * @param cache the jChemCache to set
     */
    public void setJChemCache(JChemCache cache) {
        this.targetCollection.setJChemCache(cache);
    }

    public void close() throws PersistenceException {
        targetCollection.close();
    }

    public boolean usesCache() {
        return this.usesCache;
    }
}
