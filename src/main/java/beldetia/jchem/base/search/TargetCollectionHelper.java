/*
 * Turns a stored index entry into a searchable ChemicalStructure, with one path for each storage
 * form. Markush collections parse the stored bytes through a static shared handler cache into a
 * supergraph. Other collections rebuild the structure from its persisted form; when that form is
 * empty, they import the original structure and standardize it as a target. The helper can also
 * collect all IDs of a collection into an IntVector.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SupergraphWrapper;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum TargetCollectionHelper {

    INSTANCE;
    
    private static final Logger logger = Logger.getLogger(TargetCollectionHelper.class.getName());

    /**
     * The cache is created with SYNCHRONIZED thread safety and CACHEFIRST behaviour, and every
     * getMolecule call on a Markush collection uses it.
     */
    private static final CDMarkushHandlerCache markushHandlerCache = new CDMarkushHandlerCache(
            CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    public ChemicalStructure getMolecule(final TargetCollection targetCollection, final MolIndexEntry idxEntry,
            final QueryTargetStandardizer qtStandardizer) throws PersistenceException {

        if (targetCollection.getMetaData().getCollectionType().isMarkush()) {
            byte[] markush = idxEntry.getSearchStructure();
            if (markush != null) {
                if (markushHandlerCache == null) {
                    throw new IllegalStateException("Internal error in markush table handling"); // this should never happen
                } else {
                    CDMarkushFromDB markushFromDB = markushHandlerCache.parseWithCompatibleHandler(markush);
                    // A Markush structure that cannot be searched is logged and then rejected with
                    // an unchecked IllegalArgumentException rather than a PersistenceException.
                    if (markushFromDB.isSearchable()) {
                        return new SupergraphWrapper(markushFromDB.getSupergraph());
                    } else {
                        if(logger.isLoggable(Level.WARNING)){
                            logger.warning("Structure with ID " + idxEntry.getCdId() + " is not searchable.");
                        }
                        throw new IllegalArgumentException(
                                "Structure with ID " + idxEntry.getCdId() + " is not searchable.");
                    }
                }
            } else {
                // Missing Markush bytes count as a storage problem and are reported with the
                // structure ID.
                throw new PersistenceException("cd_markush is null in Markush table, structure with ID "
                        + idxEntry.getCdId());
            }
        } else {
            byte[] dbMolString = idxEntry.getSearchStructure();
            // Null or zero-length persisted data falls through to loading the original structure
            // by its ID.
            if (dbMolString != null && dbMolString.length > 0) {
                try {
                    // Any failure while decoding the persisted form, including unchecked
                    // exceptions, is wrapped in a PersistenceException that lists the raw bytes.
                    return new MoleculePersister(new String(dbMolString), idxEntry.getFlags()).getChemicalStructure();
                } catch (Exception e) {
                    throw new PersistenceException(
                            ("Failed to read back target from persisted format:" + Arrays.toString(dbMolString)), e);
                }
            } else {
                try {
                    final OriginalStructure origStruct;
                    origStruct = targetCollection.getOriginalStructureInBytes(idxEntry.getCdId());
                    if (origStruct == null || origStruct.getStructure() == null) {
                        throw new PersistenceException("Original structure not found for id " + idxEntry.getCdId() + ".");
                    }
                    final Molecule dbMol = MolImporter.importMol(origStruct.getStructure());
                    final Boolean chiralFlag = origStruct.getChiralFlag();
                    // A null chiral flag leaves the absolute stereo setting as the importer
                    // produced it.
                    if (chiralFlag != null) {
                        dbMol.setAbsStereo(chiralFlag);
                    }
                    // Standardization runs under the standardizer's monitor, so calls that share
                    // the same instance do not overlap.
                    synchronized (qtStandardizer) {
                        qtStandardizer.standardizeTarget(dbMol);
                    }
                    return new MoleculeGraphWrapper(dbMol);
                } catch (MolFormatException e) {
                    throw new PersistenceException(e);
                }
            }
        }
    }

    public IntVector getAllIDsAsVector(TargetCollection targetCollection) throws PersistenceException {
        final IntVector ivector = new IntVector();
        final TargetCollection.HitIterator hiter = targetCollection.getAllIDs();
        try {
            while (hiter.hasNext()) {
                ivector.add(hiter.next());
            }
        } finally {
            hiter.close();
        }
        return ivector;
    }
}
